/*
 * Bottom sheet that batch-renames files in one of three modes: find and replace, insert text
 * before or after the name, or replace the name with text plus a sequence number. It shows a live
 * old-to-new preview. Every toggle change and text edit calls refreshPreview, which sets a new
 * adapter so each row runs buildNewName with its own index. applyRenames calls buildNewName for
 * the same indexes, keeps only the changed names, and renames them in a background task through a
 * FileClient for serverInfo. serverInfo and files must be set before the sheet is shown, since the
 * preview reads files as soon as the view exists.
 */
package app.explorer.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Utils;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.promo.PurchaseHelper;
import app.client.FileClient;
import app.client.MetadataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenameDialogFragment extends BottomSheetDialogFragment {

    /**
     * Set by the caller. files must be non-null and its order fixes the numbering. host may be
     * null, in which case the folder is not reloaded after renaming.
     */
    public ServerInfo serverInfo;
    public List<Metadata> files;
    public FolderListFragment host;

    /**
     * Returns "" when the field is missing or its text is null, so callers always get a string.
     */
    private String readText(@IdRes int idRes) {
        EditText edt = getView().findViewById(idRes);
        if (edt != null && edt.getText() != null) return edt.getText().toString();
        return "";
    }

    /**
     * Any edit in the watched field rebuilds the whole preview; only afterTextChanged acts.
     */
    private void addTextWatcher(View view, int idRes) {

        EditText edt = view.findViewById(idRes);

        edt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                refreshPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* ignore event */
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* ignore event */
            }
        });
    }

    /**
     * Derives the name for the file at position from the current state of the controls, so the
     * preview and the real rename agree for the same settings. The result is trimmed, so leading
     * and trailing spaces never survive.
     */
    private String buildNewName(String name, int position) {

        String newName = name;
        MaterialButtonToggleGroup group = getView().findViewById(ViewIds2.modeGroup);
        int modeId = group.getCheckedButtonId();

        // Every literal occurrence is replaced. Both the pattern and the replacement are quoted,
        // so "." or "$" are not read as regex syntax: "a.b.c" with find "." and replace "_"
        // becomes "a_b_c". An empty find leaves the name as it is.
        if (modeId == ViewIds2.replaceMode) {
            String find = readText(ViewIds2.findText);
            String replace = readText(ViewIds2.replaceText);
            if (Utils.isNotEmpty(find)) {
                newName = name.replaceAll(Pattern.quote(find), Matcher.quoteReplacement(replace));
            }
        } else if (modeId == ViewIds2.insertMode) {
            // The text goes around the name without its extension, and the extension is added
            // back. "report.pdf" with "_v2" after the name becomes "report_v2.pdf"; before the
            // name it becomes "_v2report.pdf".
            String textIns = readText(ViewIds2.insertText);
            if (Utils.isNotEmpty(textIns)) {
                String nameWithoutExt = Utils.removeExtension(name);
                String ext = Utils.getExtension(name);
                MaterialButtonToggleGroup grpPosition = getView().findViewById(ViewIds2.positionGroup);
                int positionId = grpPosition.getCheckedButtonId();
                if (positionId == ViewIds2.textAfterName) {
                    newName = nameWithoutExt + textIns;
                } else if (positionId == ViewIds2.textBeforeName) {
                    newName = textIns + nameWithoutExt;
                }
                if (Utils.isNotEmpty(ext)) {
                    newName += "." + ext;
                }
            }
        } else if (modeId == ViewIds2.numberMode) {
            // Number mode drops the old base name: the startText text plus a number replaces it,
            // and only the extension is kept. Empty text leaves the name unchanged.
            String textIns = readText(ViewIds2.startText);
            if (Utils.isNullOrEmpty(textIns)) {
                return newName;
            }

            // An empty, non-numeric or negative step becomes 1. Zero is kept, so numbering then
            // starts at 0.
            EditText edtStep = getView().findViewById(ViewIds2.stepText);
            int step = 1;
            if (!Utils.isNullOrEmpty(edtStep.getText().toString())) {
                try {
                    step = Integer.parseInt(edtStep.getText().toString());
                } catch (Exception ignore) { step = 1; }
            }

            if (step < 0) {
                step = 1;
            }

            // The number is the file's index plus step, so step acts as the first number. With
            // step 1 the files get 1, 2, 3; with step 5 they get 5, 6, 7.
            int posWithStep = position + step;
            String strNum = "";
            int fmtId;
            int posId;

            MaterialButtonToggleGroup grpFmt = getView().findViewById(ViewIds2.formatGroup);
            MaterialButtonToggleGroup grpPos = getView().findViewById(ViewIds2.orderGroup);

            fmtId = grpFmt.getCheckedButtonId();
            posId = grpPos.getCheckedButtonId();

            // If neither format button is checked, the number is empty.
            if (fmtId == ViewIds2.plainFormat) {
                strNum = Integer.toString(posWithStep);
            } else if (fmtId == ViewIds2.paddedFormat) {
                // pad to the digit count of the largest number
                String lastNumStr = String.format(Locale.getDefault(), "%d", step + files.size() - 1);
                // The width comes from step + files.size() - 1. With step 1 and 12 files that value
                // is "12", so the format is "%02d" and numbers print as "01" to "12".
                String fmtNum = "%0" + Integer.toString(lastNumStr.length());
                fmtNum += "d";
                strNum = String.format(Locale.getDefault(), fmtNum, posWithStep);
            }

            String ext = Utils.getExtension(name);

            // "photo.jpg" at index 0 with text "img", step 1 and plain format gives "img1.jpg"
            // when text comes first and "1img.jpg" when the number comes first.
            if (posId == ViewIds2.textFirst) {
                newName = textIns + strNum;
            } else if (posId == ViewIds2.numberFirst) {
                newName = strNum + textIns;
            }

            if (Utils.isNotEmpty(ext)) {
                newName += "." + ext;
            }
        }

        return newName.trim();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.renameSheet, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = requireContext();
        // In landscape, the sheet is set fully expanded on every resume instead of staying in its
        // default collapsed state.
        if (AppHelper.isLandscape(context)) {
            Dialog dlg = getDialog();
            if (dlg != null) {
                View view = dlg.findViewById(ViewIds2.bottomSheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(view);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // ADJUST_RESIZE makes the dialog window shrink when the soft keyboard opens instead of
            // being covered by it.
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        Button btnApply = (Button) view.findViewById(ViewIds2.applyButton);

        btnApply.setOnClickListener(v -> onApplyClicked(v));

        //
        // option toggle groups
        //

        MaterialButtonToggleGroup grpPos = view.findViewById(ViewIds2.positionGroup);
        // Each group allows only one checked button. The default is set with check() after the
        // listener is attached, so the listener also runs for the initial selection.
        grpPos.setSingleSelection(true);
        grpPos.addOnButtonCheckedListener((group, checkedId, isChecked) -> onPositionChecked(group, checkedId, isChecked));
        showModePanel(ViewIds2.textAfterName);
        grpPos.check(ViewIds2.textAfterName);

        MaterialButtonToggleGroup grpCase = view.findViewById(ViewIds2.formatGroup);
        grpCase.setSingleSelection(true);
        grpCase.addOnButtonCheckedListener((group, checkedId, isChecked) -> onCaseChecked(group, checkedId, isChecked));
        showModePanel(ViewIds2.plainFormat);
        grpCase.check(ViewIds2.plainFormat);

        MaterialButtonToggleGroup grpSep = view.findViewById(ViewIds2.orderGroup);
        grpSep.setSingleSelection(true);
        grpSep.addOnButtonCheckedListener((group, checkedId, isChecked) -> onSeparatorChecked(group, checkedId, isChecked));
        showModePanel(ViewIds2.textFirst);
        grpSep.check(ViewIds2.textFirst);

        MaterialButtonToggleGroup grpMode = view.findViewById(ViewIds2.modeGroup);
        grpMode.setSingleSelection(true);
        grpMode.addOnButtonCheckedListener((group, checkedId, isChecked) -> onModeChecked(group, checkedId, isChecked));
        showModePanel(ViewIds2.replaceMode);
        grpMode.check(ViewIds2.replaceMode);

        //
        // refresh the preview on text edits
        //

        addTextWatcher(view, ViewIds2.findText);
        addTextWatcher(view, ViewIds2.replaceText);
        addTextWatcher(view, ViewIds2.insertText);
        addTextWatcher(view, ViewIds2.startText);
        addTextWatcher(view, ViewIds2.stepText);

        // Draws the preview once for the default settings, before any edit.
        refreshPreview();
    }

    private void onApplyClicked(View view) {
        applyRenames();
    }

    private void onPositionChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        refreshPreview();
    }

    private void onCaseChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        refreshPreview();
    }

    private void onSeparatorChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        refreshPreview();
    }

    private void onModeChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The toggle group reports the button that was unchecked as well as the one that was
        // checked. Acting only on isChecked shows the panel of the newly chosen mode.
        if (isChecked) {
            showModePanel(checkedId);
        }
    }

    /**
     * A new adapter is set on every call, so all rows redraw with names recomputed from the
     * current controls. Each row is inflated fresh; convertView is not reused.
     */
    private void refreshPreview() {

        Utils.logDebug("refresh preview");

        ListView lvResult = getView().findViewById(ViewIds2.previewList);
        lvResult.setAdapter(new BaseAdapter() {

                            @Override
                            public int getCount() {
                                return files.size();
                            }

                            @Override
                            public Object getItem(int i) {
                                if (i >= 0 && i < files.size()) {
                                    return files.get(i);
                                }
                                return null;
                            }

                            @Override
                            public long getItemId(int i) {
                                return i;
                            }

                            @Override
                            public View getView(int i, View convertView, ViewGroup parent) {

                                Metadata item = files.get(i);
                                Context ctx = requireContext();

                                View view = LayoutInflater.from(ctx).inflate(StringIds.renamePreviewItem, null);
                                TextView tvOld = view.findViewById(ViewIds2.previewOriginal);
                                TextView tvIcon = view.findViewById(ViewIds2.previewArrow);
                                TextView tvNew = view.findViewById(ViewIds2.previewNew);

                                // The row index is passed as the position, so the numbers shown
                                // match the order applyRenames uses. An unchanged name shows a
                                // gray "=", and a changed one a red arrow.
                                String newName = buildNewName(item.getName(), i);
                                if (item.getName() != null && newName != null) {
                                    tvOld.setText(item.getName());
                                    tvNew.setText(newName);
                                    if (newName.equals(item.getName())) {
                                        tvIcon.setText("=");
                                        tvIcon.setTextColor(Color.GRAY);
                                    } else {
                                        tvIcon.setText("\u2192");
                                        tvIcon.setTextColor(Color.RED);
                                    }
                                }

                                return view;
                            }
                        }

        );
    }

    private void applyRenames() {

        Context ctx = requireContext();
        // Without a bound account, the purchase dialog opens and nothing is renamed.
        if (!PurchaseHelper.isAccountBound(ctx)) {
            PurchaseHelper.showPurchaseDialog(ctx, getParentFragmentManager());
            return;
        }

        List<Metadata> oldList = new ArrayList<>();
        List<String> newList = new ArrayList<>();

        // oldList and newList are parallel: entry i of each is a file and its new name. Files
        // whose computed name equals the current one are skipped. If none remain, the method
        // returns without starting a task.
        for (int i = 0; i < files.size(); i++) {

            Metadata item = files.get(i);
            String name = buildNewName(item.getName(), i);
            if (!item.getName().equals(name)) {
                oldList.add(item);
                newList.add(name);
            }
        }

        if (oldList.size() <= 0) return;

        // background runner for the following task:
        // - get a client instance
        // - rename files
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {

            // Set by either failure path in the background, then read in onComplete to decide
            // whether the sheet closes.
            boolean failed = false;

            @Override
            public void runInBackground() {
                try {
                    Context ctx = requireContext();
                    FileClient client = MetadataHelper.getFileClient(ctx, serverInfo, null);
                    for (int i = 0; i < oldList.size(); i++) {
                        // A failed rename shows an error, and the loop goes on with the remaining
                        // items. An exception ends the loop instead, is logged and shows the error.
                        if (!client.rename(oldList.get(i), newList.get(i)).success) {
                            Utils.showDialogResAsync(requireContext(), ResourceIdsPrimary.renameErrorTitle, ResourceIdsPrimary.renameErrorMessage);
                            failed = true;
                        }
                    }
                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                    Utils.showDialogResAsync(ctx, ResourceIdsPrimary.renameErrorTitle, ResourceIdsPrimary.renameErrorMessage);
                    failed = true;
                }
            }

            @Override
            public void onComplete() {
                // After any failure the sheet stays open with the user's settings. On success the
                // host leaves select mode and reloads before the sheet is dismissed.
                if (!failed) {
                    // update the main list fragment only if no rename failed
                    if (host != null) {
                        host.exitSelectMode();
                        host.reloadFolder();
                    }
                    dismiss();
                }
            }
        });
    }

    private void showModePanel(int mode) {

        // For one of the three mode ids, shows that panel and hides the other two. Any other id
        // leaves visibility unchanged. In every case the preview is rebuilt.
        LinearLayout replacePanel = getView().findViewById(ViewIds2.replacePanel);
        LinearLayout insertPanel = getView().findViewById(ViewIds2.insertPanel);
        LinearLayout numberPanel = getView().findViewById(ViewIds2.numberPanel);

        if (mode == ViewIds2.replaceMode) {
            insertPanel.setVisibility(View.GONE);
            numberPanel.setVisibility(View.GONE);
            replacePanel.setVisibility(View.VISIBLE);
        } else if (mode == ViewIds2.insertMode) {
            replacePanel.setVisibility(View.GONE);
            numberPanel.setVisibility(View.GONE);
            insertPanel.setVisibility(View.VISIBLE);
        } else if (mode == ViewIds2.numberMode) {
            replacePanel.setVisibility(View.GONE);
            insertPanel.setVisibility(View.GONE);
            numberPanel.setVisibility(View.VISIBLE);
        }

        refreshPreview();
    }
}

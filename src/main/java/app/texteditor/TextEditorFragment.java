/*
 * Shows a text file in a dialog, lets the user edit it and writes the edits back, either in place
 * for local storage or to a local copy that is then uploaded. onViewCreated resolves the local
 * path and charset, wires the buttons and starts loadTextFile. loadTextFile reads on the executor
 * and fills the EditText as read-only. The edit button toggles between unlocking the text and
 * calling saveTextFile, whose work also runs on the executor. Posted callbacks check the dismissed
 * flag set by onDismiss and return early once the dialog has closed.
 */
package app.texteditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.Result2;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialog.FileActionDialogFragment;
import app.dialog3.TextSettingsDialog;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.FileEncodingUtils;
import app.util.FileHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TextEditorFragment extends FileActionDialogFragment {

    /**
     * Local file path that is read, shared and opened; for non-local storage it is the path of the
     * local copy from MetadataHelper, not the server path.
     */
    private String currentPath;
    /**
     * True while the text is unlocked; the edit button flips it and saves when switching back.
     */
    private boolean editing;
    /**
     * Set in onDismiss and read by worker tasks and posted callbacks so they return early after
     * the dialog closes.
     */
    private boolean dismissed;
    /**
     * Runs load and save tasks off the UI thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Becomes true on the first save attempt and never resets; onDismiss passes it to the
     * listener.
     */
    private boolean saving;

    private String mimeTypeOf(String path) {
        String s = Utils.getMimeType(path);
        if (s == null) {
            s = "text/*";
        }
        return s;
    }

    /**
     * Storage types whose uploads go through a temporary name and a rename; other non-local types
     * upload the written file directly.
     */
    private boolean isRemoteProtocol() {
        StorageProtocol protocol = this.serverInfo.getProtocolType();
        return protocol == StorageProtocol.ProtocolTypeFTP ||
                protocol == StorageProtocol.ProtocolTypeSamba ||
                protocol == StorageProtocol.ProtocolTypeSFTP ||
                protocol == StorageProtocol.ProtocolTypeWebdav ||
                protocol == StorageProtocol.ProtocolTypeOwnCloud;
    }

    /**
     * Resolved in onViewCreated before the first load and used for both reading and writing, so a
     * save keeps the encoding the text was read with.
     */
    private Charset charset;

    /**
     * Load TextFile.
     * @param path Local path of the text file.
     */
    private void loadTextFile(final String path) {
        // The progress bar stays visible until the posted action hides it, on success or failure.
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(ViewIds2.editorProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                String errorMessage = null;
                List<String> lines = null;
                try {
                    in = new FileInputStream(path);
                    // readLines drops the line terminators, whether \n, \r\n or \r; they are
                    // rebuilt below.
                    lines = IOUtils.readLines(in, charset);
                } catch (FileNotFoundException e) {
                    // A missing file gets a formatted message with the path; any other failure
                    // uses the exception message, which, if null, leads to no dialog.
                    errorMessage = String.format(getString(ResourceIdsPrimary.fileNotFoundFormat), path);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    Utils.logThrowable(e);
                } finally {
                    // closeQuietly also covers the null stream left when opening failed.
                    IOUtils.closeQuietly(in);
                }
                // Skips posting entirely when the dialog closed during the read.
                if (dismissed) {
                    return;
                }
                final List<String> finalLines = lines;
                final String finalErrorMessage = errorMessage;
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        // Checked again because the dialog can close between posting and running.
                        if (dismissed) return;

                        progressBar.setVisibility(View.GONE);
                        if (finalLines == null) {
                            // No lines and no message leaves the editor empty and shows nothing.
                            if (finalErrorMessage != null) {
                                final String title = getString(ResourceIdsPrimary.loadErrorTitle);
                                // The error dialog appears 500 ms after the progress bar hides.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showDialogAsync(getContext(), title, finalErrorMessage);
                                    }
                                }, 500);
                            }
                        } else {
                            // Every line, the last included, gets a \n, so "a\r\nb" is shown as
                            // "a\nb\n" and would be saved that way.
                            StringBuilder sb = new StringBuilder();
                            for (String line : finalLines) {
                                sb.append(line);
                                sb.append(IOUtils.LINE_SEPARATOR_UNIX);
                            }

                            // Show Text
                            String fontSizeVal = AppPreferences.getStringPref(getContext(), "FONT_SIZE");
                            // A missing preference defaults to 16; the stored value is parsed as
                            // an integer and passed to setTextSize, which takes scaled pixels.
                            if (fontSizeVal == null) {
                                fontSizeVal = String.valueOf(16);
                            }
                            EditText txtEditor = (EditText) getView().findViewById(ViewIds2.editorText);
                            txtEditor.setTextSize(Integer.parseInt(fontSizeVal));
                            txtEditor.setText(sb.toString());
                            // Not focusable means view-only mode; the edit button makes the field
                            // focusable again for typing.
                            txtEditor.setFocusable(false);
                            txtEditor.setFocusableInTouchMode(false);
                        }
                    }
                });
            }
        };

        executor.submit(loadTask);
    }

    /**
     * Reads the text and updates views on the calling UI thread, then writes and uploads on the
     * executor and posts the result or error to the main looper.
     */
    private void saveTextFile() {
        saving = true;
        EditText textField = (EditText) getView().findViewById(ViewIds2.editorText);
        // Read here, before the task is submitted, so the worker never reads the view.
        final String text = textField.getText().toString();

        final ProgressBar progressBar = (ProgressBar) getView().findViewById(ViewIds2.editorProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the progress bar's window token.
        imm.hideSoftInputFromWindow(progressBar.getWindowToken(), 0);

        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Stays null for local and MediaStore saves, which means no result dialog.
                    Result2 rs = null;
                    // Write New Text
                    if (!StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocolType()) &&
                            !StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
                        // Non-local storage: the text is written beside the local copy of the
                        // file, then sent through the FileClient.
                        Metadata fileInfo = MetadataHelper.getLocalMetadata(getContext(),
                                selectedMetadata, TextEditorFragment.this.serverInfo, false);
                        long millis = new Date().getTime();
                        String filename = fileInfo.getName();
                        if (isRemoteProtocol()) {
                            // Remote types write to a sibling named like
                            // "notes.txt.uploading.<millis>"; other types keep the original name,
                            // so the write replaces the local copy itself.
                            filename = fileInfo.getName()+".uploading."+millis;
                        }
                        String newPath = Utils.joinPath(Utils.getParentPath(fileInfo.getPath()), filename);
                        File tmpFile = new File(newPath);
                        // Clears any leftover file at that path before writing.
                        FileUtils.deleteQuietly(tmpFile);
                        OutputStream out = new FileOutputStream(newPath);
                        try {
                            IOUtils.write(text, out, charset);
                        } finally {
                            out.close();
                        }
                        // The file size is the written byte count in the chosen charset, later
                        // compared with the uploaded copy's size.
                        fileInfo.setModifiedTime(millis);
                        fileInfo.setFileSize(tmpFile.length());

                        // Upload
                        FileClient fileClient = MetadataHelper.getFileClient(getActivity(), serverInfo, null);
                        if (isRemoteProtocol()) {
                            String targetName = fileInfo.getName();
                            fileInfo.setRawPath(newPath);
                            fileInfo.setName(filename);
                            // Uploads under the temporary name, so the original remote file stays
                            // in place until the copy is checked.
                            rs = fileClient.upload(fileInfo, folderMetadata, null);

                            // A failed upload result is passed through unchanged and the local
                            // temp file is kept.
                            if (rs.success) {
                                Metadata found = null;
                                // Re-lists the folder to find the uploaded copy by its temporary
                                // name; a null child list leaves found null.
                                Result2 childrenResult = fileClient.listFiles(folderMetadata);
                                List<Metadata> children = (List<Metadata>) childrenResult.data;
                                for (int i=0; children != null && i<children.size(); i++) {
                                    Metadata child = children.get(i);
                                    if (child != null && filename.equals(child.getName())) {
                                        found = child;
                                        break;
                                    }
                                }
                                // Replace the original file with the uploaded copy once its size matches
                                if (found != null && found.getFileSize() == fileInfo.getFileSize()) {
                                    // Describes the original remote file by folder path and
                                    // original name, used only for the delete.
                                    Metadata cloudInfo = new Metadata();
                                    cloudInfo.setRawPath(Utils.joinPath(folderMetadata.getPath(), targetName));
                                    cloudInfo.setName(targetName);
                                    cloudInfo.setServerId(serverInfo.getId());

                                    List<Metadata> cloudInfoList = new ArrayList<>();
                                    cloudInfoList.add(cloudInfo);
                                    fileClient.deleteFiles(cloudInfoList);
                                    // The reported result is the rename's success and error.
                                    Result2<?> delRs = fileClient.rename(found, targetName);
                                    rs = new Result2<>(delRs.success, delRs.error);
                                } else {
                                    // A missing copy or a size mismatch counts as failure even
                                    // though the upload itself succeeded.
                                    rs = new Result2<>(false, new Exception("Failed to upload file."));
                                }
                                // The local temp file is removed only on this successful-upload
                                // path.
                                FileUtils.deleteQuietly(tmpFile);
                            }
                        } else {
                            // Other non-local types upload the rewritten local copy, with
                            // previewUrl set to the selected file's path.
                            fileInfo.setPreviewUrl(selectedMetadata.getPath());
                            rs = fileClient.upload(fileInfo, folderMetadata, null);
                        }

                    } else {
                        // Local and MediaStore files are overwritten in place through FileHelper.
                        File file = new File(selectedMetadata.getPath());
                        OutputStream out = FileHelper.openOutputStream(file);
                        try {
                            IOUtils.write(text, out, charset);
                        } finally {
                            out.close();
                        }
                    }
                    final Result2 finalResult = rs;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dismissed) return;
                            progressBar.setVisibility(View.GONE);
                            // Only an explicit failure shows a dialog; success and the null local
                            // result just hide the progress bar.
                            if (finalResult != null && !finalResult.success) {
                                String message = finalResult.error != null ? finalResult.error.getMessage() : "Failed to save.";
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(ResourceIdsPrimary.saveErrorTitle)
                                        .setMessage(message)
                                        .setPositiveButton(ResourceIdsPrimary.ok, null);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                } catch (IOException e) {
                    // Logged, then reported on the main thread.
                    Utils.logThrowable(e);
                    // Only IOException is caught here; the message falls back to "Failed to save."
                    // when the exception has none.
                    final String errorMessage = e.getMessage() != null ? e.getMessage() : "Failed to save.";
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (dismissed) return;
                            progressBar.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(ResourceIdsPrimary.saveErrorTitle)
                                    .setMessage(errorMessage)
                                    .setPositiveButton(ResourceIdsPrimary.ok, null);
                            builder.create().show();
                        }
                    });
                }
            }
        };
        executor.submit(saveTask);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds.textEditorLayout, container, false);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Set before super.onDismiss and the listener so pending callbacks already see the dialog
        // as closed.
        dismissed = true;
        super.onDismiss(dialog);
        if (listener != null) {
            // Passes no item and the saving flag, so the caller learns whether a save was
            // attempted.
            listener.onItemAction(null, saving);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = requireContext();

        // On TV and tablet devices the menu bar is hidden.
        if (AppHelper.isTvOrTablet(context)) {
            View menuBar = view.findViewById(ViewIds2.editorMenuBar);
            menuBar.setVisibility(View.GONE);
        }

        // Text Path
        if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocolType()) ||
                StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocolType())) {
            // Local and MediaStore files are read at their own path; other storage types are read
            // from their local copy.
            currentPath = selectedMetadata.getPath();
        } else {
            Metadata myInfo = MetadataHelper.getLocalMetadata(getContext(),
                    selectedMetadata, this.serverInfo, false);
            currentPath = myInfo.getPath();
        }
        setTitle(selectedMetadata.getName());

        ImageButton closeBtn = (ImageButton) view.findViewById(ViewIds2.editorCloseButton);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextEditorFragment.this.dismiss();
            }
        });

        final ImageButton btnEditText = (ImageButton) view.findViewById(ViewIds2.editorEditButton);
        btnEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click in edit mode saves and resets the icon; editing is cleared right away,
                // before the asynchronous save finishes.
                if (editing) {
                    saveTextFile();
                    btnEditText.setImageResource(ViewIds.iconEdit);
                    editing = false;
                } else {
                    // The first click makes the text focusable for typing and switches the icon to
                    // save.
                    EditText txtEditor = (EditText) getView().findViewById(ViewIds2.editorText);
                    txtEditor.setFocusable(true);
                    txtEditor.setFocusableInTouchMode(true);

                    btnEditText.setImageResource(ViewIds.iconSave);
                    editing = true;
                }
            }
        });

        final ImageButton btnMore = (ImageButton) view.findViewById(ViewIds2.editorMoreButton);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(TextEditorFragment.this.getActivity(), view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(MenuRes.textEditorMenu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        // Share and open-with both act on the local path, with the type from
                        // mimeTypeOf.
                        if (id == ViewIds2.menuShare) {
                            shareFile(currentPath, mimeTypeOf(currentPath));
                        } else if (id == ViewIds2.menuOpenWith) {
                            openFile(currentPath, mimeTypeOf(currentPath));
                        } else if (id == ViewIds2.menuTextSettings) {
                            showTextSettings();
                        }
                        // Returns true for every item, handled or not, marking the click consumed.
                        return true;
                    }
                });
                popup.show();
            }
        });

        // Must be set before the load starts, since the load task reads this field on the worker
        // thread.
        charset = FileEncodingUtils.getTextCharset(context, currentPath);

        // Load Text
        loadTextFile(currentPath);
    }

    //------------------------------------------------------------
    //
    // Text Settings
    //
    //------------------------------------------------------------
    private void showTextSettings() {
        TextSettingsDialog dialog = new TextSettingsDialog();
        dialog.setChangeListener(new TextSettingsDialog.TextChangeListener() {
            @Override
            public void onChanged(boolean readAgain) {
                // Reloads from currentPath only when the dialog reports readAgain.
                if (readAgain) {
                    loadTextFile(currentPath);
                }
            }
        });
        // Smaller displays get the secondary dialog theme; large displays keep the default style.
        if (!AppHelper.isLargeDisplay(getContext())) {
            dialog.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
        }
        dialog.show(getChildFragmentManager(), "TextSettingFragment");
    }
}

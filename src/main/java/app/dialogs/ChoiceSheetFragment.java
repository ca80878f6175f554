/*
 * Shows a list of choices in a bottom sheet, marks checked ones with a tinted check icon, and
 * passes the tapped choice back to a listener along with the caller's integer type, then closes.
 * The caller fills type, items and listener through the setters. onViewCreated then builds an
 * ItemAdapter over that same list, sets a header title chosen from type on phones, and wires taps.
 * In landscape, onResume opens the sheet fully expanded.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ColorIds;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.common.ResourceIdsPrimary;
import app.prefs.AppHelper;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Bottom sheet listing choices. type, items and listener must be set before the view is created;
 * a sheet recreated without them closes. type is passed back unchanged with the tapped choice.
 */
public class ChoiceSheetFragment extends BottomSheetDialogFragment {

    /**
     * One row of the sheet. The caller reads value back from the tapped choice, and checked only
     * decides whether the row shows the check icon. Serializing a Choice also needs value to be
     * serializable.
     */
    public static class Choice implements Serializable {
        private String name;
        private Object value;
        private boolean checked;

        public Object getValue() {
            return value;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public interface ChoiceListener {
        void onChoiceSelected(int type, Choice choice);
    }

    private ChoiceListener listener;

    /**
     * Chooses the header title in updateHeader and is sent back unchanged to the listener. The
     * default 0 keeps the generic options title.
     */
    private int type;

    /**
     * Handed to the adapter by reference rather than copied. It stays null until setItems, which
     * is the case onViewCreated dismisses on.
     */
    private List<Choice> items;

    private ChoiceSheetFragment.ItemAdapter adapter;

    public class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Choice> items;

        public ItemAdapter(Context ctx, List<Choice> items) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int index) {
            return this.items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every part of the row is reset below. The
            // else branch clears the icon so a reused row that was checked loses its mark.
            View view = convertView;
            ChoiceSheetFragment.Choice item = this.items.get(index);

            if (view == null) {
                view = inflater.inflate(StringIds.choiceItemLayout, null);
            }

            TextView text = (TextView) view.findViewById(ViewIds2.itemLabel);
            text.setText(item.getName());

            ImageView icon = (ImageView) view.findViewById(ViewIds2.itemIcon);
            if (item.isChecked()) {
                icon.setImageResource(ViewIds.checkmarkDrawable);
                // SRC_IN keeps the check mark's shape and paints all of it in the accent color.
                icon.setColorFilter(ChoiceSheetFragment.this.getResources().getColor(ColorIds.accentColor), PorterDuff.Mode.SRC_IN);
            } else {
                icon.setImageResource(0);
            }

            return view;
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before content is added, so it is done here on the
        // freshly built dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.choiceSheetLayout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only landscape forces STATE_EXPANDED; other orientations keep the sheet's default
        // opening state.
        if (AppHelper.isLandscape(requireContext())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View bottomSheet = dialog.findViewById(ViewIds2.bottomSheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system: the items and listener are gone.
        if (items == null) {
            dismiss();
            return;
        }

        final Context context = requireContext();

        // Tablets and TVs hide the header, so updateHeader runs only on other devices.
        if (AppHelper.isTvOrTablet(context)) {
            view.findViewById(ViewIds2.optionsHeader).setVisibility(View.GONE);
        } else {
            this.updateHeader();
        }

        adapter = new ChoiceSheetFragment.ItemAdapter(context, items);

        // Setup choice list
        ListView list = view.findViewById(ViewIds2.choiceList);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ChoiceSheetFragment.Choice item = items.get(position);

                // The listener runs before dismiss, while the sheet is still attached.
                listener.onChoiceSelected(type, item);

                dismiss();
            }
        });
    }

    private void updateHeader() {
        // Reads getView, so it only works once the view exists; onViewCreated is its caller. Any
        // other type, such as 0, keeps this generic title.
        int res = ResourceIdsPrimary.optionsTitle;

        // 101: show files by, 102: sort files by, 103: split view
        if (this.type == 101) {
            res = ResourceIdsPrimary.showFilesByTitle;
        } else if (this.type == 102) {
            res = ResourceIdsPrimary.sortByTitle;
        } else if (this.type == 103) {
            res = ResourceIdsPrimary.splitViewTitle;
        }

        TextView title = (TextView) getView().findViewById(ViewIds2.sheetTitle);
        title.setText(res);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Read once in onViewCreated; a list set afterwards does not reach the adapter already built.
     */
    public void setItems(List<ChoiceSheetFragment.Choice> items) {
        this.items = items;
    }

    public void setListener(ChoiceSheetFragment.ChoiceListener listener) {
        this.listener = listener;
    }
}

/*
 * Shows queued transfers in a dialog list with a footer that holds either an empty-list notice or
 * a count of the rows. The rows come from the shared TransferManager list, filtered once when the
 * view is built, and refresh() only redraws those rows. The close button clears the manager's
 * reference to this dialog before dismissing it, so later progress callbacks no longer reach it.
 */
package app.transfer;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.backup.BackupTask;
import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds2;
import app.sync.SyncTransferJob;

import java.util.ArrayList;
import java.util.List;

public class TransferListDialog extends DialogFragment {

    private TransferListAdapter adapter;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The title feature is dropped here, before any content is set, because
        // Window.requestFeature must run before the content view is added.
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window window = d.getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return d;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Adapter
        adapter = new TransferListAdapter(getActivity());
        View v = inflater.inflate(LayoutIds.transferListDialog, container, false);

        // Finished or failed sync and backup jobs are not listed
        List<TransferItem> items = TransferManager.getInstance().getItems();
        // This is a snapshot copy, so items enqueued after the dialog opens do not appear until it
        // is rebuilt. Sync and backup jobs stay listed while they are waiting, transferring or
        // cancelled.
        List<TransferItem> its = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            TransferItem item = items.get(i);
            if( (item instanceof BackupTask || item instanceof SyncTransferJob) &&
                    (item.getState() == TransferItem.State.Finished || item.getState() == TransferItem.State.Failed))
                continue;
            its.add(item);
        }
        adapter.setItems(its);

        ListView listview = v.findViewById(ViewIds2.transferList);
        listview.setAdapter(adapter);

        // The footer is added after the adapter is set, and it is the only place the empty state
        // shows: with no rows it shows the icon and message, otherwise the formatted row count,
        // such as 3 for three kept items.
        View footer = inflater.inflate(LayoutIds.transferListFooter, listview, false);
        TextView footerText = footer.findViewById(ViewIds2.footerText);
        if(its.size() == 0) {
            ImageView icon = footer.findViewById(ViewIds2.footerIcon);
            icon.setVisibility(View.VISIBLE);
            footerText.setText(ResourceIdsPrimary.emptyListMessage);
        }
        else {
            String text = getString(ResourceIdsPrimary.itemCountFormat);
            footerText.setText(String.format(text, its.size()));
        }

        listview.addFooterView(footer);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View v = getView();

        ImageButton b = v.findViewById(ViewIds2.closeButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the reference first stops TransferManager from calling refresh on a
                // dismissed dialog.
                TransferManager.getInstance().setTransferDialog(null);
                dismiss();
            }
        });

    }

    /**
     * The item argument is unused; the adapter redraws every row from the list that onCreateView
     * gave it.
     */
    void refresh(TransferItem item) {
        adapter.notifyDataSetChanged();
    }
}

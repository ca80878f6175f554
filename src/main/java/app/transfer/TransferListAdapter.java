/*
 * Binds each transfer item to a list row that shows its current file, its source and target
 * servers, and a status line set by its state, with a progress bar and time estimate while it
 * runs. getView reads the item's progress and state on every redraw, so a row changes only when
 * notifyDataSetChanged is called after the item changes. Each row's menu button opens a popup
 * whose Cancel or Remove entry acts through the shared TransferManager instance and then redraws
 * the list. items starts null, so setItems must be called before the list asks for a count or an
 * item.
 */
package app.transfer;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.backup.BackupTask;
import app.client.TransferProgress;
import app.common.MenuRes;
import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;
import app.sync.SyncTransferJob;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.Date;
import java.util.List;

/**
 * Fills one row per transfer item. setItems keeps the caller's list itself, so "Remove" changes
 * that list directly, and the manager's list too.
 */
class TransferListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Set only by setItems. getCount, getItem, getView and the Remove action all read this same
     * list object.
     */
    private List<TransferItem> items;

    TransferListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds the status text from elapsed time and bytes done so far. Seconds per byte, times the
     * bytes still left, gives the remaining seconds. For example, 20 seconds for 4,000,000 of
     * 10,000,000 bytes gives 5e-6 seconds per byte and 30 seconds left, with a speed of 200,000
     * bytes per second before formatting. With no start time, or no bytes done yet, the
     * unknown-time text is shown instead.
     */
    private void updateProgressText(TransferProgress progress, TextView txtInfo) {
        String status = "";
        if (progress.startTime > 0 && progress.transferredBytes > 0) {
            // Elapsed time in whole seconds. Integer division truncates it, so it is 0 during the
            // first second.
            long seconds = (new Date().getTime() - progress.startTime) / 1000;
            // estimate the remaining time from the average rate so far
            double rate = (double) seconds / progress.transferredBytes;
            long remaining_seconds = (long) (rate * (progress.totalBytes - progress.transferredBytes));
            // Splits the estimate into minutes and seconds, e.g. 150 seconds gives 2 and 30. Under
            // a minute, only the seconds are shown.
            long minutes = remaining_seconds / 60;
            long remainder = remaining_seconds % 60;

            String strAbout = context.getResources().getString(StringIds.time_remaining_prefix);
            String strMin = context.getResources().getString(StringIds.unit_minutes);
            String strSec = context.getResources().getString(StringIds.unit_seconds);
            if (minutes > 0) {
                status = strAbout + " " + minutes + strMin + " " + remainder + strSec;
            } else {
                status = strAbout + " " + remainder + " " + strSec;
            }
            // The speed is left out until a whole second has passed, which avoids dividing by
            // zero.
            if (seconds > 0) {
                long speed = progress.transferredBytes / seconds;
                String transferSpeed = Utils.formatFileSize(speed) + "/s";
                status += " (" + transferSpeed + " )";
            }
        } else {
            status = context.getResources().getString(StringIds.time_remaining_unknown);
        }

        txtInfo.setText(status);
    }

    /**
     * Shows a popup for one row that offers only the action that fits the item's state: Cancel
     * while it is waiting or transferring, Remove in any other state.
     */
    private void showItemMenu(View itemView, final TransferItem item) {
        PopupMenu popupMenu = new PopupMenu(context, itemView);
        // setForceShowIcon exists only from API 29, so on older devices the menu appears without
        // icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        }
        Menu menu = popupMenu.getMenu();
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(MenuRes.menu_transfer_item, menu);

        MenuItem cancel = menu.findItem(ViewIds2.menu_cancel);
        cancel.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The manager cancels the item. The redraw then shows whatever state the item
                // reports afterwards.
                TransferManager.getInstance().cancelItem(item);
                notifyDataSetChanged();
                return true;
            }
        });

        MenuItem remove = menu.findItem(ViewIds2.menu_remove);
        remove.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Removes the item from both the adapter's list and the manager's list. When both
                // are the same list object, the second call simply finds nothing to remove.
                items.remove(item);
                TransferManager.getInstance().getItems().remove(item);
                notifyDataSetChanged();
                return true;
            }
        });

        //show current item availble actions
        TransferItem.State state = item.getState();
        if (state == TransferItem.State.Waiting ||
                state == TransferItem.State.Transferring) {
            // Remove is hidden while the job can still run, so a live transfer can only be
            // cancelled, never dropped from the list.
            remove.setVisible(false);
        } else {
            cancel.setVisible(false);
        }

        popupMenu.show();
    }

    void setItems(List<TransferItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so after a removal shifts the list, an id refers to a different
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(ResourceIdsPrimary.list_item_transfer, parent, false);
            }
            //display transfer item content
            TransferItem item = items.get(position);
            if (item != null && item.getProgress() != null && item.getProgress().currentFile != null) {
                TransferProgress progress = item.getProgress();
                ServerInfo sourceServer = item.getSourceServer();
                ServerInfo destServer = item.getDestinationServer();
                TransferItem.State state = item.getState();

                ImageView imgPreview = convertView.findViewById(ViewIds2.transfer_preview_image);
                TextView txtName = convertView.findViewById(ViewIds2.transfer_name_text);
                Metadata file = progress.currentFile;
                // The job type is checked before the file type, so sync and backup items keep
                // their own icons even when the current file is a folder.
                if (item instanceof SyncTransferJob) {
                    imgPreview.setImageResource(ViewIds.ic_sync);
                } else if (item instanceof BackupTask) {
                    imgPreview.setImageResource(ViewIds.ic_backup);
                } else if (file.isFolder()) {
                    imgPreview.setImageResource(ViewIds.ic_folder);
                } else {
                    imgPreview.setImageResource(IconMapper.getFileTypeIcon(file.getName()));
                }
                txtName.setText(file.getName());

                ImageView imgServerIcon1 = convertView.findViewById(ViewIds2.source_server_icon);
                imgServerIcon1.setImageResource(IconMapper.getServerLabelRes(context, sourceServer));
                TextView txtServerName1 = convertView.findViewById(ViewIds2.source_server_name);
                txtServerName1.setText(sourceServer.getName());

                ImageView imgServerIcon2 = convertView.findViewById(ViewIds2.target_server_icon);
                imgServerIcon2.setImageResource(IconMapper.getServerLabelRes(context, destServer));
                TextView txtServerName2 = convertView.findViewById(ViewIds2.target_server_name);
                txtServerName2.setText(destServer.getName());

                TextView txtInfo = convertView.findViewById(ViewIds2.transfer_info_text);
                ProgressBar progressBar = convertView.findViewById(ViewIds2.transfer_progress_bar);

                if (state == TransferItem.State.Waiting) {
                    progressBar.setVisibility(View.GONE);
                    txtInfo.setText(StringIds.transfer_waiting);
                } else if (state == TransferItem.State.Transferring) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Reset first, so a recycled row never keeps another item's percentage while
                    // the total is still 0.
                    progressBar.setProgress(0);
                    if (progress.totalBytes > 0) {
                        // For example, 3 MB of 8 MB gives 37.5, which the int cast truncates to
                        // 37.
                        int percent = (int) (progress.transferredBytes * 100.0 / progress.totalBytes);
                        progressBar.setProgress(percent);
                    }
                    updateProgressText(progress, txtInfo);
                } else if (state == TransferItem.State.Cancelled) {
                    progressBar.setVisibility(View.GONE);
                    txtInfo.setText(StringIds.transfer_cancelled);
                } else if (state == TransferItem.State.Finished) {
                    progressBar.setVisibility(View.GONE);
                    txtInfo.setText(StringIds.transfer_finished);
                } else if (state == TransferItem.State.Failed) {
                    progressBar.setVisibility(View.GONE);
                    // For a failed item, getName supplies the error text. It is appended after the
                    // failed label only when it is not empty.
                    String status = context.getString(StringIds.transfer_failed);
                    String errorText = item.getName();
                    if (!Utils.isNullOrEmpty(errorText)) {
                        status = status + " " + errorText;
                    }
                    txtInfo.setText(status);
                }

                ImageButton imgMenu = convertView.findViewById(ViewIds2.transfer_menu_button);
                // A new listener is set on every bind, so a recycled row's button always opens the
                // menu for the item it now shows.
                imgMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showItemMenu(v, item);
                    }
                });
            } else {
                // A new row is inflated instead of reusing the recycled one, so no text from
                // another item is left on screen.
                convertView = LayoutInflater.from(context).inflate(ResourceIdsPrimary.list_item_transfer, parent, false);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        return convertView;
    }
}

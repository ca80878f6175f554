/*
 * Adapter that renders a mixed list of SyncJob and BackupInfo objects as rows. getView checks each
 * item's type, sets the row icon and server icon and label, then delegates the status text and
 * progress bar to bindSyncState or bindBackupState, and finally sets the row name from the item's
 * local metadata. Rows are recycled through convertView, so each branch writes every view it owns,
 * including clearing the server icon and label when no server is set. setItems must be called
 * before the adapter is attached, since getCount reads the list directly.
 */
package app.backup2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.backup.BackupInfo;
import app.common.StringIds;
import app.common.ResourceIdsPrimary;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.prefs.IconMapper;
import app.sync.SyncJob;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
    private final Context context;
    private List<Object> items;

    public TaskListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Only Running shows the progress bar. The default branch sits mid-switch but still only
     * catches statuses not named here, which show the failed text.
     */
    private void bindBackupState(BackupInfo backupInfo, View view) {
        ProgressBar progress = view.findViewById(ViewIds2.viewProgress);
        TextView status = view.findViewById(ViewIds2.viewStatus);

        // Each case ends in break, so the order of the cases, default included, does not change
        // which text is shown.
        switch (backupInfo.status) {
            case Running:
                status.setText(ResourceIdsPrimary.statusBackingUp);
                progress.setVisibility(View.VISIBLE);
                break;
            case Waiting:
                status.setText(ResourceIdsPrimary.statusWaiting);
                progress.setVisibility(View.GONE);
                break;
            default:
                status.setText(ResourceIdsPrimary.statusFailed);
                progress.setVisibility(View.GONE);
                break;
            case Initialized:
                status.setText(ResourceIdsPrimary.statusInitialized);
                progress.setVisibility(View.GONE);
                break;
            case Cancelled:
                status.setText(ResourceIdsPrimary.statusCancelled);
                progress.setVisibility(View.GONE);
                break;
            case Success:
                status.setText(ResourceIdsPrimary.statusSuccess);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same mapping as bindBackupState except that Running shows the syncing text instead of the
     * backing-up text.
     */
    private void bindSyncState(SyncJob syncJob, View view) {
        ProgressBar progress = view.findViewById(ViewIds2.viewProgress);
        TextView status = view.findViewById(ViewIds2.viewStatus);

        switch (syncJob.status) {
            case Running:
                status.setText(ResourceIdsPrimary.statusSyncing);
                progress.setVisibility(View.VISIBLE);
                break;
            case Waiting:
                status.setText(ResourceIdsPrimary.statusWaiting);
                progress.setVisibility(View.GONE);
                break;
            default:
                status.setText(ResourceIdsPrimary.statusFailed);
                progress.setVisibility(View.GONE);
                break;
            case Initialized:
                status.setText(ResourceIdsPrimary.statusInitialized);
                progress.setVisibility(View.GONE);
                break;
            case Cancelled:
                status.setText(ResourceIdsPrimary.statusCancelled);
                progress.setVisibility(View.GONE);
                break;
            case Success:
                status.setText(ResourceIdsPrimary.statusSuccess);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    public void setItems(List<Object> items) {
        // Keeps the caller's list reference; the caller must call notifyDataSetChanged after
        // replacing it.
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
        // Ids are positions, so they shift whenever the list is reloaded and are not stable per
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled row is offered; otherwise the old row's
        // views are overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(StringIds.taskListItem, parent, false);
        }

        // Filled by whichever branch matches so the row name is set in one place after the
        // branches.
        Metadata localMetadata = null;
        ServerInfo serverInfo = null;

        Object item = items.get(position);
        // An item of neither type skips both branches, leaving the recycled row's icons, label and
        // status as they were while its name is cleared below.
        if (item instanceof SyncJob) {
            SyncJob syncJob = (SyncJob) item;
            localMetadata = syncJob.localFolder;
            serverInfo = syncJob.remoteServer;

            ((ImageView) convertView.findViewById(ViewIds2.viewIcon))
                    .setImageResource(ViewIds.syncIcon);

            if (serverInfo != null) {
                ((ImageView) convertView.findViewById(ViewIds2.viewServerIcon))
                        .setImageResource(IconMapper.getServerLabelRes(context, serverInfo));
                // The format's placeholder receives the server name. The label and server icon are
                // cleared when the job has no server.
                String fmt = context.getString(ResourceIdsPrimary.syncServerFormat);
                // String.format with a missing placeholder ignores the extra argument, so the
                // label shows the format text alone.
                String sync = String.format(fmt, serverInfo.getName());

                ((TextView) convertView.findViewById(ViewIds2.viewServerLabel))
                        .setText(sync);
            } else {
                ((ImageView) convertView.findViewById(ViewIds2.viewServerIcon)).setImageDrawable(null);
                ((TextView) convertView.findViewById(ViewIds2.viewServerLabel)).setText("");
            }

            // Status is bound last, reading syncJob.status into the row's status text and progress
            // bar.
            bindSyncState(syncJob, convertView);
        } else if (item instanceof BackupInfo) {
            BackupInfo backupInfo = (BackupInfo) item;
            localMetadata = backupInfo.localMetadata;
            serverInfo = backupInfo.remoteServer;

            ((ImageView) convertView.findViewById(ViewIds2.viewIcon))
                    .setImageResource(ViewIds.backupIcon);

            if (serverInfo != null) {
                ((ImageView) convertView.findViewById(ViewIds2.viewServerIcon))
                        .setImageResource(IconMapper.getServerLabelRes(context, serverInfo));

                // Backups use their own format resource, so a sync row and a backup row for the
                // same server get different labels.
                String fmt = context.getString(ResourceIdsPrimary.backupServerFormat);
                String backup = String.format(fmt, serverInfo.getName());

                ((TextView) convertView.findViewById(ViewIds2.viewServerLabel))
                        .setText(backup);
            } else {
                ((ImageView) convertView.findViewById(ViewIds2.viewServerIcon)).setImageDrawable(null);
                ((TextView) convertView.findViewById(ViewIds2.viewServerLabel)).setText("");
            }

            // Backup status text differs from sync only in the Running case.
            bindBackupState(backupInfo, convertView);
        }

        // A null local folder clears the name so a recycled row does not keep the previous item's
        // name.
        if (localMetadata != null) {
            ((TextView) convertView.findViewById(ViewIds2.viewName))
                    .setText(localMetadata.getName());
        } else {
            ((TextView) convertView.findViewById(ViewIds2.viewName)).setText("");
        }

        return convertView;
    }
}

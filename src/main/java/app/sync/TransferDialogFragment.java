/*
 * A dialog that either creates a sync job or shows an existing one. Opened without a job, it shows
 * a folder chooser; picking a remote folder makes a matching local folder under the sync
 * directory, stores a new job through SyncDao and switches to the detail view. Opened with a job,
 * it fills in the details and lets the user change the direction (only while the job is
 * Initialized), toggle auto sync, and start or cancel the transfer. Every handler shares the task
 * field and writes each edit back through SyncDao at once. The listener receives the job when the
 * close icon is used or after a start.
 */
package app.sync;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ColorIds;
import app.common.LayoutIds;
import app.common.MenuRes;
import app.common.StringIds;
import app.common.ViewIds;

import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;

import app.prefs.BackgroundTasks;
import app.prefs.IconMapper;

import app.storage.ServerRepository;

import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;

import app.util.FileHelper;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.text.DateFormat;
import java.util.UUID;

public class TransferDialogFragment extends DialogFragment {

    /**
     * Told which job the dialog ended with. In create mode this is null if the user closes before
     * picking a folder.
     */
    public interface DismissListener {
        void onClosed(SyncJob task);
    }

    private final DismissListener listener;
    /**
     * Null until a folder is picked in create mode; then set by createTask and changed by the
     * direction menu and the auto-sync switch.
     */
    private SyncJob task;

    /**
     * Used when the framework recreates the fragment. With both fields null, onViewCreated
     * dismisses the dialog at once.
     */
    public TransferDialogFragment() {
        this(null, null);
    }

    public TransferDialogFragment(SyncJob task, DismissListener listener) {
        this.task = task;
        this.listener = listener;
    }

    /**
     * Fills the detail views from the job. It looks views up through getView(), so it can run only
     * once the view exists. Both callers pass the task field itself, so the parameter and
     * this.task name the same job.
     */
    private void bindTask(SyncJob task) {
        ServerInfo sourceServer = task.remoteServer;
        Metadata sourcePath = task.localFolder;
        Metadata targetPath = task.remoteFolder;

        TextView sourceItemView = getView().findViewById(ViewIds.sync_local_name);
        sourceItemView.setText(sourcePath.getName());

        TextView statusView = getView().findViewById(ViewIds.sync_status_text);
        TextView statusValueView = getView().findViewById(ViewIds.sync_status_indicator);
        // Waiting, Running and Initialized are shown in yellow, Success in green and Cancelled in
        // red; any other status is shown as failed in red.
        switch (task.status) {
            case Waiting:
                statusView.setText(StringIds.sync_status_waiting);
                statusValueView.setTextColor(Color.YELLOW);
                break;
            case Running:
                statusView.setText(StringIds.sync_status_running);
                statusValueView.setTextColor(Color.YELLOW);
                break;
            case Initialized:
                statusView.setText(StringIds.sync_status_initialized);
                statusValueView.setTextColor(Color.YELLOW);
                break;
            case Success:
                statusView.setText(StringIds.sync_status_success);
                statusValueView.setTextColor(Color.GREEN);
                break;
            case Cancelled:
                statusView.setText(StringIds.sync_status_cancelled);
                statusValueView.setTextColor(Color.RED);
                break;
            default:
                statusView.setText(StringIds.sync_status_failed);
                statusValueView.setTextColor(Color.RED);
                break;
        }

        TextView syncTimeView = getView().findViewById(ViewIds.sync_last_time);
        // A job with no recorded last sync time shows "--" instead of a date.
        if (this.task.lastSyncTime != null) {
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            String syncTimeString = dateFormat.format(this.task.lastSyncTime);
            syncTimeView.setText(syncTimeString);
        } else {
            syncTimeView.setText("--");
        }

        TextView accountView = getView().findViewById(ViewIds.sync_server_name);
        accountView.setText(sourceServer.getName());
        ImageView locationIconView = getView().findViewById(ViewIds.sync_server_icon);
        locationIconView.setImageResource(IconMapper.getServerLabelRes(requireContext(), sourceServer));

        TextView pathView = getView().findViewById(ViewIds.sync_remote_path);
        pathView.setText(targetPath.getPath());

        showDirection();

        SwitchCompat switchView = getView().findViewById(ViewIds.sync_auto_switch);
        // When called from onViewCreated, this runs before the change listener is attached, so
        // setting the initial state does not write the job back.
        switchView.setChecked(this.task.autoSync);
    }

    /**
     * Any direction other than the two one-way values is shown as two ways.
     */
    private void showDirection() {
        TextView directionView = getView().findViewById(ViewIds.sync_direction);
        if (task.direction.equals(SyncJob.SyncDirection.FromRemoteToLocal)) {
            directionView.setText(StringIds.sync_direction_remote_to_local);
        } else if (task.direction.equals(SyncJob.SyncDirection.FromLocalToRemote)) {
            directionView.setText(StringIds.sync_direction_local_to_remote);
        } else {
            directionView.setText(StringIds.sync_direction_two_ways);
        }
    }

    private void showDirectionMenu(View v) {
        // The direction can only be changed before the task has run.
        if(task.status != SyncJob.SyncStatus.Initialized) return;

        // Opens a popup anchored to the tapped view, with the current direction checked.
        PopupMenu directionMenu = new PopupMenu(getContext(), v);
        MenuInflater inflater = directionMenu.getMenuInflater();
        Menu menu = directionMenu.getMenu();
        inflater.inflate(MenuRes.sync_direction_menu, menu);
        if (task.direction.equals(SyncJob.SyncDirection.FromRemoteToLocal)) {
            menu.findItem(ViewIds.menu_direction_remote_to_local).setChecked(true);
        } else if (task.direction.equals(SyncJob.SyncDirection.FromLocalToRemote)) {
            menu.findItem(ViewIds.menu_direction_local_to_remote).setChecked(true);
        } else {
            menu.findItem(ViewIds.menu_direction_two_ways).setChecked(true);
        }

        directionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any item other than the two one-way entries selects TwoWays. The choice is saved
                // through updateSyncSettings before the label is refreshed, so the stored job and
                // the screen agree.
                item.setChecked(true);
                if (item.getItemId() == ViewIds.menu_direction_remote_to_local) {
                    task.direction = SyncJob.SyncDirection.FromRemoteToLocal;
                } else if (item.getItemId() == ViewIds.menu_direction_local_to_remote) {
                    task.direction = SyncJob.SyncDirection.FromLocalToRemote;
                } else {
                    task.direction = SyncJob.SyncDirection.TwoWays;
                }
                SyncDao syncDao = new SyncDao(getContext());
                syncDao.updateSyncSettings(task);

                showDirection();
                return true;
            }
        });

        directionMenu.show();
    }

    /**
     * Builds a new job for the picked remote folder. The local folder is named after the remote
     * one, made unique inside the sync directory by FileHelper.uniqueFile, and created with mkdirs
     * if it is absent.
     */
    private void createTask(ServerInfo serverInfo, Metadata path) {
        File localFile = FileHelper.uniqueFile(new File(SyncPaths.getSyncDir()), path.getName());
        if (!localFile.exists()) {
            localFile.mkdirs();
        }

        // Create new sync task.
        task = new SyncJob();
        // A new job starts Initialized, which keeps the direction editable, and defaults to
        // two-way sync with auto sync off. The random UUID is the id that cancelTransfer later
        // matches against.
        task.status = SyncJob.SyncStatus.Initialized;
        task.remoteFolder = path;
        task.remoteServer = serverInfo;
        task.localFolder = Metadata.createLocal(localFile.getPath(), true);
        // The local side is the server entry stored under this fixed id.
        task.localServer = new ServerRepository(getContext()).getServerInfo("Local~InternalStorage");
        task.syncId = UUID.randomUUID().toString();
        task.direction = SyncJob.SyncDirection.TwoWays;
        task.autoSync = false;
        // Insert task into database.
        SyncDao syncDao = new SyncDao(getContext());
        // The job is stored before the views switch to details, so later settings and status
        // updates act on an existing record.
        syncDao.insertSync(task);

        getView().findViewById(ViewIds.sync_choose_folder).setVisibility(View.GONE);
        getView().findViewById(ViewIds.sync_details_scroll).setVisibility(View.VISIBLE);
        bindTask(task);
    }

    /**
     * Resets the stored status to Initialized, then hands a SyncTransferJob for this job to the
     * shared TransferManager, with a progress dialog attached.
     */
    private void startTransfer()  {
        SyncDao syncDao = new SyncDao(getContext());
        syncDao.updateSyncStatus(SyncJob.SyncStatus.Initialized, task);

        TransferProgressDialog progressDialog = new TransferProgressDialog(getContext());
        SyncTransferJob syncTransferJob = new SyncTransferJob(getContext(), task);
        // Transfer sync task.
        TransferManager manager = TransferManager.getInstance();
        manager.setProgressDialog(progressDialog);
        manager.enqueue(syncTransferJob);
        progressDialog.show();

        // After a 500 ms delay, the listener receives the job and this dialog closes.
        BackgroundTasks.runDelayed(500, new BackgroundTasks.Action() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onClosed(task);
                }
                dismiss();
            }
        });
    }

    /**
     * Cancels the first active SyncTransferJob whose job's syncId equals this job's and skips
     * items of other types. The dialog is dismissed whether or not a match was found, and unlike
     * the close icon this path does not call the listener.
     */
    private void cancelTransfer() {
        TransferManager transferManager = TransferManager.getInstance();
        for (TransferItem item : transferManager.getActiveItems()) {
            if (item instanceof SyncTransferJob) {
                SyncTransferJob transferJob = (SyncTransferJob) item;
                if (transferJob.getTask().syncId.equals(task.syncId)) {
                    transferManager.cancelItem(transferJob);
                    break;
                }
            }
        }

        dismiss();
    }

    /**
     * requestFeature has to be called before the window gets its content, which is why the title
     * is removed here rather than in onViewCreated.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(LayoutIds.dialog_transfdetail_x1, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated instance: both arguments lost; create mode always comes with a listener.
        if (task == null && listener == null) {
            dismiss();
            return;
        }

        View createTaskView = view.findViewById(ViewIds.sync_choose_folder);
        TextView titleView = view.findViewById(ViewIds.sync_title);

        // Create mode shows only the folder chooser until a folder is picked.
        if (task == null) {
            titleView.setText(StringIds.sync_new_title);
            createTaskView.setVisibility(View.VISIBLE);
            view.findViewById(ViewIds.sync_details_scroll).setVisibility(View.GONE);
        } else {
            titleView.setText(StringIds.sync_detail_title);
            bindTask(task);
        }

        View iconCloseView = view.findViewById(ViewIds.sync_close);
        iconCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives whatever the task field holds at close time, including
                // null in create mode.
                if (listener != null) {
                    listener.onClosed(task);
                }
                dismiss();
            }
        });

        createTaskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a folder creates and binds the job. The picker is shown on the parent
                // fragment manager.
                SourcePickerFragment directory = new SourcePickerFragment();
                directory.setListener(new FileListDialog.PickListener() {
                    @Override
                    public void onFilePicked(ServerInfo serverInfo, Metadata entry) {
                        createTask(serverInfo, entry);
                    }
                });
                directory.show(getParentFragmentManager(), "LocationPickerFragment");
            }
        });

        TextView sourceView = view.findViewById(ViewIds.sync_direction);
        sourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDirectionMenu(v);
            }
        });

        // Jobs that have left Initialized get a disabled-looking direction label and a lock
        // marker, in line with the guard in showDirectionMenu.
        if (task != null && !task.status.equals(SyncJob.SyncStatus.Initialized)) {
            sourceView.setTextColor(getResources().getColor(ColorIds.text_disabled));
            view.findViewById(ViewIds.sync_direction_locked).setVisibility(View.VISIBLE);
        }

        SwitchCompat switchView = getView().findViewById(ViewIds.sync_auto_switch);
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved immediately through updateSyncSettings.
                task.autoSync = isChecked;

                SyncDao syncDao = new SyncDao(getContext());
                syncDao.updateSyncSettings(task);
            }
        });

        Button actionButton = view.findViewById(ViewIds.sync_action_button);
        // Waiting and Running jobs get a Cancel label and any other status gets Start. In create
        // mode the layout's own label is kept.
        if (task != null) {
            switch (task.status) {
                case Waiting:
                case Running:
                    actionButton.setText(StringIds.sync_cancel);
                    break;
                default:
                    actionButton.setText(StringIds.sync_start);
                    break;
            }
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to start or cancel until a job exists.
                if (task == null) {
                    return;
                }

                // The action is decided by the status at click time: Waiting or Running cancels,
                // and anything else starts.
                switch (task.status) {
                    case Waiting:
                    case Running:
                        cancelTransfer();
                        break;
                    default:
                        startTransfer();
                        break;
                }
            }
        });
    }
}

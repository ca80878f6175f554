/*
 * A dialog that shows and edits the backup setting for one local folder. task is null until a
 * backup exists for that folder; setTask supplies an existing one before showing. The remote
 * folder picker creates or retargets it and saves it through BackupRepository. onViewCreated
 * chooses the button labels and visibility from task and its status. The action button starts a
 * backup by queueing BackupTask items on TransferManager, or cancels the queued items whose task
 * id matches. The delete button removes the saved backup after a confirmation.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.StorageProtocol;
import app.common.ViewIds2;

import app.dialogs.FileListDialog;
import app.dialogs.SourcePickerFragment;

import app.storage.ServerRepository;

import app.transfer.TransferItem;
import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.text.DateFormat;

public class TaskDialogFragment extends DialogFragment {
    /**
     * The local folder being backed up; null when made through the no-arg constructor, in which
     * case the dialog dismisses itself.
     */
    private Metadata metadata;
    /**
     * Null means no backup has been set up yet; it is filled by setTask or by the first remote
     * folder pick.
     */
    private BackupInfo task;

    public TaskDialogFragment() {
        // The framework uses the no-arg constructor when it recreates a fragment, so such an
        // instance has no metadata and closes in onViewCreated.
        this(null);
    }

    public TaskDialogFragment(Metadata metadata) {
        super();
        this.metadata = metadata;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // requestFeature must come before any content is set on the window, which is why it is
            // done here and not after the view is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(StringIds.backupTaskDialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a local folder there is nothing to configure, so the dialog closes before any
        // view is filled.
        if (metadata == null) {
            dismiss();
            return;
        }

        Context context = requireContext();

        if (task != null) {
            populateViews(view, task);
        }

        view.findViewById(ViewIds2.closeButton).setOnClickListener(e -> {
            this.dismiss();
        });

        SwitchCompat autoEnabled = view.findViewById(ViewIds2.autoBackupSwitch);
        // Saves the flag straight away. With no task yet, the switch is forced back off, because
        // there is nothing to store it on.
        autoEnabled.setOnCheckedChangeListener((button, checked) -> {
            if (task != null) {
                task.enableAutoBackup = checked;
                new BackupRepository(context).updateBackupInfo(task);
            } else {
                autoEnabled.setChecked(false);
            }
        });

        Button locationButton = view.findViewById(ViewIds2.locationButton);
        if (task == null) {
            locationButton.setText(ResourceIdsPrimary.chooseLocation);
        } else {
            locationButton.setText(ResourceIdsPrimary.changeLocation);
        }

        Button actionButton = view.findViewById(ViewIds2.actionButton);
        if (task == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            // Waiting and Running are treated as in progress and offer cancel; every other status
            // offers start.
            switch (task.status) {
                case Waiting:
                case Running:
                    actionButton.setText(ResourceIdsPrimary.cancelBackup);
                    break;
                default:
                    actionButton.setText(ResourceIdsPrimary.startBackup);
                    break;
            }
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task == null) {
                    return;
                }

                // Reads task.status at click time, not the label, so the choice follows the
                // current stored status.
                switch (task.status) {
                    case Waiting:
                    case Running:
                        cancelBackup();
                        break;
                    default:
                        startBackup();
                        break;
                }
            }
        });

        Button deleteButton = view.findViewById(ViewIds2.deleteButton);
        // INVISIBLE rather than GONE keeps the button's space in the layout before a task exists.
        if (this.task != null) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
        deleteButton.setOnClickListener(this::onDeleteClicked);
        locationButton.setOnClickListener(e -> {
            showLocationPicker(context, view, locationButton, deleteButton, actionButton, e);
        });
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirm();
    }

    private void showLocationPicker(Context context, View view, Button locationButton, Button deleteButton,
                                    Button actionButton, View e) {
        SourcePickerFragment filePicker = new SourcePickerFragment();
        // Only remote destinations can be picked, since local and favourite sources are hidden.
        filePicker.showLocal = false;
        filePicker.showFavorites = false;
        filePicker.title = getString(ResourceIdsPrimary.backupLocationTitle);
        filePicker.setListener(new FileListDialog.PickListener() {
            @Override
            public void onFilePicked(ServerInfo info, Metadata metadata) {
                BackupRepository repo = new BackupRepository(context);
                ServerRepository serverDbRepo = new ServerRepository(context);

                // The first pick creates the task with internal storage as its local server, this
                // dialog's folder as its local folder and Initialized status.
                if (task == null) {
                    BackupInfo backupDbItem = new BackupInfo();
                    backupDbItem.remoteServer = info;
                    backupDbItem.remoteMetadata = metadata;
                    backupDbItem.localServer = serverDbRepo.getServerInfo("Local~InternalStorage");
                    backupDbItem.localMetadata = TaskDialogFragment.this.metadata;
                    backupDbItem.status = BackupInfo.BackupStatus.Initialized;
                    task = backupDbItem;
                    repo.insertBackupInfo(task);
                    populateViews(view, task);
                } else {
                    task.remoteServer = info;
                    task.remoteMetadata = metadata;
                    task.status = BackupInfo.BackupStatus.Initialized;
                    // Per-file records are dropped when the destination changes, so the next run
                    // finds no records and uploads every file to the new folder.
                    repo.deleteFilesByBackupId(task.id);
                    repo.updateBackupInfo(task);
                    populateViews(view, task);
                }
                // These buttons are set here because the visibility and label choices in
                // onViewCreated ran only once, before this pick. The status is now Initialized,
                // so the action starts a backup.
                locationButton.setText(ResourceIdsPrimary.changeLocation);
                deleteButton.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(ResourceIdsPrimary.startBackup);
            }
        });
        filePicker.show(getParentFragmentManager(), "LocationPickerFragment");
    }

    /**
     * Needs localMetadata and remoteServer to be non-null; remoteMetadata may be null and then
     * leaves the remote text unchanged.
     */
    private void populateViews(View view, BackupInfo info) {
        TextView localTextView = view.findViewById(ViewIds2.localFolderText);
        localTextView.setText(info.localMetadata.getName());

        TextView remoteTextView = view.findViewById(ViewIds2.remoteFolderText);
        if (info.remoteMetadata != null) {
            StorageProtocol protocol = info.remoteServer != null ? info.remoteServer.getProtocol() : null;
            // For these cloud protocols only the folder name is shown; other servers show the full
            // path.
            if (protocol == StorageProtocol.ProtocolTypeBox ||
                    protocol == StorageProtocol.ProtocolTypeGoogleDrive ||
                    protocol == StorageProtocol.ProtocolTypeOneDrive ||
                    protocol == StorageProtocol.ProtocolTypeAliyun ||
                    protocol == StorageProtocol.ProtocolTypeDropbox) {
                remoteTextView.setText(info.remoteMetadata.getName());
            } else {
                remoteTextView.setText(info.remoteMetadata.getPath());
            }
        }

        TextView serverTextView = view.findViewById(ViewIds2.serverNameText);
        serverTextView.setText(info.remoteServer.getName());

        TextView lastBackupTextView = view.findViewById(ViewIds2.lastBackupTimeText);
        // With no last backup time, the existing text is left as it is.
        if (info.lastBackupTime != null) {
            DateFormat format = DateFormat.getDateTimeInstance();
            lastBackupTextView.setText(format.format(info.lastBackupTime));
        }

        TextView statusTextView = view.findViewById(ViewIds2.statusText);
        switch (info.status) {
            case Waiting:
                statusTextView.setText(ResourceIdsPrimary.statusWaiting);
                break;
            case Running:
                statusTextView.setText(ResourceIdsPrimary.statusRunning);
                break;
            case Initialized:
                statusTextView.setText(ResourceIdsPrimary.statusInitialized);
                break;
            case Success:
                statusTextView.setText(ResourceIdsPrimary.statusSuccess);
                break;
            case Failure:
                statusTextView.setText(ResourceIdsPrimary.statusFailure);
                break;
            case Cancelled:
                statusTextView.setText(ResourceIdsPrimary.statusCancelled);
                break;
        }

        SwitchCompat autoEnabled = view.findViewById(ViewIds2.autoBackupSwitch);
        // Once onViewCreated has set the switch listener, changing the checked value here fires it
        // and saves the task again.
        autoEnabled.setChecked(info.enableAutoBackup);
    }

    private void showDeleteConfirm() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(ResourceIdsPrimary.deleteBackupTitle)
                .setMessage(ResourceIdsPrimary.deleteBackupMessage)
                .setPositiveButton(ResourceIdsPrimary.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTask();
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do, the dialog closes itself
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Does nothing when no task exists; otherwise it deletes the stored backup and closes the
     * dialog.
     */
    private void deleteTask() {
        if (task != null) {
            new BackupRepository(getContext()).deleteBackupInfo(task);
            dismiss();
        }
    }

    /**
     * Queues the transfers, attaches a new progress dialog to the shared TransferManager, and
     * closes this dialog.
     */
    private void startBackup() {
        if (task == null) {
            return;
        }

        Context context = requireContext();
        TransferProgressDialog progressDialog = new TransferProgressDialog(context);
        TransferManager transferManager = TransferManager.getInstance();
        try {

            // An all-photos folder is split into up to two runs, one for Pictures and one for
            // DCIM; a run is queued only for a directory that exists.
            if (BackupInfo.isAllPhotosMetadata(task.localMetadata)) {
                File localImagePath = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_PICTURES);
                if (localImagePath.exists()) {
                    Metadata imagePath = Metadata.createLocal(localImagePath.getPath(), true);
                    // The copy keeps the task id, so both runs share per-file records and both are
                    // matched by cancelBackup.
                    BackupInfo imageTask = (BackupInfo)task.clone();
                    imageTask.localMetadata = imagePath;
                    transferManager.enqueue(new BackupTask(getContext(), imageTask));
                }

                File localDcimPath = Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DCIM);
                if (localDcimPath.exists()) {
                    Metadata dcimPath = Metadata.createLocal(localDcimPath.getPath(), true);
                    BackupInfo dcimTask = (BackupInfo)task.clone();
                    dcimTask.localMetadata = dcimPath;
                    transferManager.enqueue(new BackupTask(getContext(), dcimTask));
                }
            } else {
                transferManager.enqueue(new BackupTask(context, task));
            }
        } catch (Exception ex) {
            // A failure while queueing is only logged; the progress dialog is still shown.
            Utils.logThrowable(ex);
        }
        transferManager.setProgressDialog(progressDialog);
        progressDialog.show();
        this.dismiss();
    }

    private void cancelBackup() {
        if (task == null) {
            return;
        }

        TransferManager transferManager = TransferManager.getInstance();
        // Every queued BackupTask for this task id is cancelled, which covers both runs of an
        // all-photos backup.
        for (TransferItem item : transferManager.getItems()) {
            if (item instanceof BackupTask &&
                    ((BackupTask) item).getTaskInfo().id == task.id) {
                transferManager.cancelItem(item);
            }
        }
        this.dismiss();
    }


    /**
     * Call before showing the dialog, because onViewCreated reads task once to fill the views and
     * choose the buttons.
     */
    public void setTask(BackupInfo backupDbItem) {
        this.task = backupDbItem;
    }
}

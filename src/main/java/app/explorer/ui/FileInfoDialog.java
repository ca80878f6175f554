/*
 * Fills a bottom sheet with the details of one file or folder: name, type, server, parent or trash
 * location, modified time, size and, for folders, a count of child folders and files. The host
 * passes in the entry, server and optional sync job through the setters, and onViewCreated reads
 * them once to fill every row. Folder counts come from a job given to BackgroundTasks.runJob,
 * which lists the folder through the server's file client and posts the text back through
 * runAction. onResume expands the sheet in landscape, and the copy button puts the full path on
 * the clipboard and closes the sheet.
 */
package app.explorer.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.prefs.IconMapper;

import app.client.MetadataHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.sync.SyncJob;

import app.util.Utils;

import org.apache.commons.io.FilenameUtils;

/**
 * Bottom sheet showing details for one entry. setMetadata and setServerInfo must be called before
 * the view is created; a sheet recreated without them closes. setTask is optional, and a null task
 * hides the sync section.
 */
public class FileInfoDialog extends BottomSheetDialogFragment {
    /**
     * Null after the system recreates the fragment, which onViewCreated treats as the signal to
     * close at once.
     */
    private Metadata metadata;
    private SyncJob task;
    /**
     * Gives the server icon, name and the file client used for folder listing; onViewCreated
     * dereferences it without a check, so it must be set whenever metadata is.
     */
    private ServerInfo serverInfo;

    /**
     * Copies the entry's full path, not the parent path shown in the sheet, as unlabeled plain
     * text, shows a short toast and closes; it relies on getActivity(), so it must run while the
     * fragment is attached.
     */
    private void copyPathToClipboard(Metadata metadata) {
        String path = metadata.getPath();
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, path));
        Toast.makeText(getActivity(), ResourceIdsPrimary.pathCopied, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setServerInfo(ServerInfo info) {
        serverInfo = info;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached to the container here; the dialog adds it itself.
        return inflater.inflate(StringIds.fileInfoSheet, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only in landscape is the sheet forced to the expanded state, on every resume; if the
        // dialog is null nothing changes.
        if (AppHelper.isLandscape(requireContext())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                BottomSheetBehavior.from(dialog.findViewById(ViewIds2.bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system: the entry and server are gone.
        if (metadata == null) {
            dismiss();
            return;
        }
        ((TextView) view.findViewById(ViewIds2.fileInfoName)).setText(metadata.getName());
        TextView typeView = (TextView) view.findViewById(ViewIds2.fileInfoType);
        // Files show only the extension found by FilenameUtils, e.g. "report.tar.gz" gives "gz"
        // and a name with no dot gives an empty string.
        if (metadata.isFolder()) {
            typeView.setText(ResourceIdsPrimary.folder);
        } else {
            typeView.setText(FilenameUtils.getExtension(metadata.getName()));
        }
        ((ImageView) view.findViewById(ViewIds2.fileInfoServerIcon)).setImageResource(IconMapper.getServerLabelRes(requireContext(), serverInfo));
        ((TextView) view.findViewById(ViewIds2.fileInfoServerName)).setText(serverInfo.getName());
        TextView pathView = (TextView) view.findViewById(ViewIds2.fileInfoPath);
        String path = metadata.getPath();
        // Items in the trash show their location relative to the trash contents folder
        if (path.contains(".$OwlTrash$")) {
            // For a path like ".../Contents/a/b.txt" the split leaves "/a/b.txt" in parts[1],
            // shown after the trash location label; a path without "Contents" shows unchanged.
            String[] parts = path.split("Contents");
            if (parts.length > 1) {
                pathView.setText(getString(ResourceIdsPrimary.trashLocation) + parts[1]);
            } else {
                pathView.setText(path);
            }
        } else {
            // Outside the trash only the parent path is shown, since the name has its own row.
            pathView.setText(Utils.getParentPath(path));
        }
        TextView dateView = (TextView) view.findViewById(ViewIds2.fileInfoDate);
        // A modified time of zero or less counts as unknown and leaves the row blank.
        if (metadata.getModifiedTime() > 0) {
            dateView.setText(DateFormat.getDateTimeInstance().format(new Date(metadata.getModifiedTime())));
        } else {
            dateView.setText("");
        }
        // Folders have no size row; files show the formatted size followed by the exact byte
        // count, e.g. 1536 bytes ends in "(1536 B)".
        if (metadata.isFolder()) {
            view.findViewById(ViewIds2.fileInfoSizeRow).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(ViewIds2.fileInfoSize)).setText(String.format("%s (%d B)", Utils.formatFileSize(metadata.getFileSize()), metadata.getFileSize()));
        }
        if (metadata.isFolder()) {
            // The labels are read here, while the fragment is attached, so the job only uses the
            // captured strings.
            final String foldersLabel = getResources().getString(ResourceIdsPrimary.folders);
            final String filesLabel = getResources().getString(ResourceIdsPrimary.files);
            BackgroundTasks.runJob(new BackgroundTasks.Job() {
                @Override
                public void execute() {
                    int folders = 0;
                    int files = 0;
                    // If the listing returns null data, both counts stay 0 and the row reads "0
                    // <folders>, 0 <files>".
                    List<Metadata> list = (List) MetadataHelper.getFileClient(getActivity(), serverInfo).listFiles(metadata).data;
                    if (list != null) {
                        for (Metadata meta : list) {
                            if (meta.isFolder()) {
                                folders++;
                            } else {
                                files++;
                            }
                        }
                    }
                    // Two subfolders and five files give "2 " + foldersLabel + ", 5 " +
                    // filesLabel.
                    final String summary = "" + folders + " " + foldersLabel + ", " + files + " " + filesLabel;
                    // The text view is set through runAction rather than from inside the job
                    // itself.
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run() {
                            ((TextView) view.findViewById(ViewIds2.fileInfoItems)).setText(summary);
                        }
                    });
                }
            });
        } else {
            view.findViewById(ViewIds2.fileInfoItemsRow).setVisibility(View.GONE);
        }
        ((Button) view.findViewById(ViewIds2.fileInfoCopyPathButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same metadata field the sheet was filled from.
                copyPathToClipboard(metadata);
            }
        });
        // Because task is only read here, a later setTask call does not change a sheet that is
        // already showing.
        if (task == null) {
            view.findViewById(ViewIds2.syncInfoSection).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(ViewIds2.syncInfoLocalFolder)).setText(task.localFolder.getName());
            // Starts as the failure text, so a status not matched by any case below shows as
            // failure.
            String statusText = getString(ResourceIdsPrimary.syncStatusFailure);
            switch (task.status) {
                case Initialized:
                    statusText = getString(ResourceIdsPrimary.syncStatusInitialized);
                    break;
                case Waiting:
                    statusText = getString(ResourceIdsPrimary.syncStatusWaiting);
                    break;
                case Running:
                    statusText = getString(ResourceIdsPrimary.syncStatusRunning);
                    break;
                case Success:
                    statusText = getString(ResourceIdsPrimary.syncStatusSuccess);
                    break;
                case Failure:
                    statusText = getString(ResourceIdsPrimary.syncStatusFailure);
                    break;
                case Cancelled:
                    statusText = getString(ResourceIdsPrimary.syncStatusCancelled);
                    break;
            }
            ((TextView) view.findViewById(ViewIds2.syncInfoStatus)).setText(statusText);
            ((TextView) view.findViewById(ViewIds2.syncInfoLastSyncTime)).setText(task.lastSyncTime == null ? "--" : DateFormat.getDateTimeInstance().format(task.lastSyncTime));
            ((ImageView) view.findViewById(ViewIds2.syncInfoServerIcon)).setImageResource(IconMapper.getServerLabelRes(requireContext(), task.remoteServer));
            ((TextView) view.findViewById(ViewIds2.syncInfoServerName)).setText(task.remoteServer.getName());
            TextView remotePathView = (TextView) view.findViewById(ViewIds2.syncInfoRemotePath);
            // For the six cloud protocols listed, only the remote folder's name is shown; every
            // other protocol shows its full path.
            if (task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeGoogleDrive) || task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeDropbox) || task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeOneDrive) || task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeBaidu) || task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeAliyun) || task.remoteServer.getProtocol().equals(StorageProtocol.ProtocolTypeBox)) {
                remotePathView.setText(task.remoteFolder.getName());
            } else {
                remotePathView.setText(task.remoteFolder.getPath());
            }
        }
    }

    /**
     * Optional; must be called before the view is created to show the sync section.
     */
    public void setTask(SyncJob task) {
        this.task = task;
    }
}

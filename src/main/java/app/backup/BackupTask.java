/*
 * Backs up one local folder to a remote folder, running on its own thread pool and reporting
 * progress to registered listeners. runBackup (which start runs on the executor) marks the task
 * Running, then collectChanges walks the source tree breadth-first and picks each file that has no
 * stored backup record or whose size or modified time differs from it. transferFiles then uploads
 * those files one by one into matching remote folders, which findRemoteFile finds or creates and
 * caches. After each upload it writes the per-file record. finishTask stores the outcome and tells
 * listeners. cancel can run on another thread and is seen by both loops through the shared state
 * field.
 */
package app.backup;

import android.content.Context;

import app.prefs.BackgroundTasks;

import app.storage.ServerRepository;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.transfer.TransferItem;
import app.client.TransferProgress;

import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupTask implements TransferItem {
    /**
     * Shared with listeners through getProgress; its fields are written on the worker thread while
     * a run is in progress.
     */
    private final TransferProgress progress = new TransferProgress();
    private final ServerInfo sourceServer;
    private final Metadata sourceMetadata;
    private final FileClient sourceStorage;
    private final ServerInfo destServer;
    private final Metadata destMetadata;
    private final FileClient destStorage;
    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    private final BackupInfo taskInfo;
    /**
     * Written by cancel, possibly from another thread, and read by the loops in collectChanges and
     * transferFiles between folders and between files.
     */
    private State state = State.Waiting;
    private String errorMessage;
    private final ExecutorService executor;
    /**
     * Stays null until collectChanges fills it; transferFiles treats null the same as an empty
     * list.
     */
    private List<Metadata> pendingFiles = null;
    /**
     * Prefix cut from each local file path to form its path relative to the remote backup folder.
     */
    private final String localRootPath;
    /**
     * Maps a relative parent path to its remote folder metadata. Only successful lookups are
     * stored, so a path that failed is tried again for the next file under it.
     */
    private final Dictionary<String, Metadata> pathCache = new Hashtable<>();

    public BackupTask(Context context, BackupInfo taskInfo) {
        this.context = context;
        this.taskInfo = taskInfo;
        this.taskInfo.status = BackupInfo.BackupStatus.Waiting;
        this.sourceServer = taskInfo.localServer;
        this.sourceMetadata = taskInfo.localMetadata;
        this.destServer = taskInfo.remoteServer;
        this.destMetadata = taskInfo.remoteMetadata;
        this.sourceStorage = MetadataHelper.getFileClient(context, sourceServer);
        this.destStorage = MetadataHelper.getFileClient(context, destServer);
        this.progress.currentFile = sourceMetadata;
        // A cached pool makes a thread for the submitted run. cancel shuts the pool down, so a
        // start after cancel is rejected by the executor.
        this.executor = Executors.newCachedThreadPool();

        // Looks up the internal storage root once, in the constructor, so that each later upload
        // can derive its remote relative path from it.
        ServerRepository serverRepository = new ServerRepository(getContext());
        ServerInfo localServer = serverRepository.getServerInfo("Local~InternalStorage");
        FileClient localStorage = MetadataHelper.getFileClient(getContext(), localServer);
        Result2<Metadata> root = localStorage.getRoot();
        localRootPath = root.data.getPath();
    }

    /**
     * Returns false only when a cancel is seen, after finishTask has already recorded the outcome.
     * Otherwise it returns true, even if the list it built is empty.
     */
    private boolean collectChanges() {
        BackupRepository repo = new BackupRepository(context);
        pendingFiles = new ArrayList<>();
        Queue<Metadata> queue = new LinkedList<>();
        queue.add(sourceMetadata);
        long totalSize = 0;
        while (!queue.isEmpty()) {
            try {
                Metadata dir = queue.poll();
                // Checked once per folder taken from the queue, so a cancel takes effect before
                // the next folder is listed.
                if (State.Cancelled.equals(state)) {
                    finishTask(new Result2<>(false));
                    return false;
                }
                Result2<List<Metadata>> result = sourceStorage.listFiles(dir);
                // A folder whose listing fails is skipped together with its whole subtree, and no
                // error is reported.
                if (!result.success) {
                    continue;
                }
                for (Metadata file : result.data) {
                    // Names starting with a dot are skipped for folders too, so a hidden folder's
                    // contents are never visited.
                    if (file.getName().startsWith(".")) {
                        continue;
                    }
                    if (file.isFolder()) {
                        queue.add(file);
                    } else {
                        // Records are keyed by local path and task id, so two tasks backing up the
                        // same file keep separate records.
                        FileBackupRecord bf = repo.getFileBackup(file.getPath(), taskInfo.id);
                        if (bf == null) {
                            pendingFiles.add(file);
                            totalSize += file.getFileSize();
                        } else if (file.getModifiedTime() != bf.remoteTimestamp || file.getFileSize() != bf.remoteSize) {
                            pendingFiles.add(file);
                            totalSize += file.getFileSize();
                        }
                    }
                }
            } catch (Exception ex) {
                // An exception while handling one folder is logged and the walk continues with the
                // rest of the queue.
                Utils.logThrowable(ex);
            }
        }
        progress.totalBytes = totalSize;
        progress.fileCount = pendingFiles.size();
        return true;
    }

    // Walks (and creates where missing) the remote folders of the given path's parent and returns the last one found.
    private Metadata findRemoteFile(String name) {
        String parentPath = Utils.getParentPath(name);

        // A cached hit is returned without checking that the folder still exists remotely.
        Metadata folderMetadata = pathCache.get(parentPath);
        if (folderMetadata != null) {
            return folderMetadata;
        }


        try {
            // A leading "/" gives an empty first segment, which names no folder and is skipped.
            String[] folders = parentPath.split("/");
            // The walk starts at the chosen remote backup folder. For parent "/DCIM/Camera" the
            // segments "DCIM" and then "Camera" are resolved in turn. An empty or "/" parent
            // resolves to destMetadata itself.
            Metadata currentFolder = destMetadata;
            for (int i = 0; i < folders.length && currentFolder != null; i++) {
                String folder = folders[i];
                if (folder.isEmpty()) {
                    continue;
                }

                Result2<List<Metadata>> folderResult = destStorage.listFiles(currentFolder);
                if (!folderResult.success) {
                    return null;
                }

                folderMetadata = findInList(folderResult.data, folder);

                // A missing folder is created and the parent listed again to get its metadata.
                // If that fails the lookup ends with null.
                if (folderMetadata == null) {
                    try {
                        destStorage.createFolder(currentFolder, folder);
                        // If the second listing fails its data may be absent; findInList returns
                        // null for a null list, and the check below then ends the lookup.
                        folderMetadata = findInList(destStorage.listFiles(currentFolder).data, folder);
                    } catch (Exception ex) {
                        Utils.logThrowable(ex);
                        return null;
                    }
                }

                if (folderMetadata == null) {
                    return null;
                }
                currentFolder = folderMetadata;
            }
            folderMetadata = currentFolder;
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            return null;
        }
        if (folderMetadata != null) {
            pathCache.put(parentPath, folderMetadata);
        }
        return folderMetadata;
    }

    /**
     * Exact, case-sensitive name match, with the first match winning when names repeat; returns
     * null for a null list or name.
     */
    private Metadata findInList(List<Metadata> list, String name) {
        if (list == null || name == null) {
            return null;
        }

        for (int i = 0; i < list.size(); i++) {
            Metadata metadata = list.get(i);
            if (name.equals(metadata.getName())) {
                return metadata;
            }
        }
        return null;
    }

    /**
     * Folders add to fileCount but not to totalBytes.
     */
    private void updateProgressTotals(List<Metadata> files) {
        long totalSize = 0;
        for (Metadata file : files) {
            if (!file.isFolder()) {
                totalSize += file.getFileSize();
            }
        }

        progress.totalBytes = totalSize;
        progress.fileCount = files.size();
    }

    private void transferFiles() {
        // Nothing changed since the last run counts as success.
        if (pendingFiles == null || pendingFiles.size() == 0) {
            Utils.logDebug("[PhotoBackup] no changes, ignored");
            finishTask(new Result2<>(true));
            return;
        }

        updateProgressTotals(pendingFiles);

        Result2<Boolean> fileResult = null;
        BackupRepository repo = new BackupRepository(context);
        for (Metadata file : pendingFiles) {
            // Checked between files only. An upload already running stops only if the client
            // honours the cancel call made from cancel().
            if (State.Cancelled.equals(state)) {
                taskInfo.status = BackupInfo.BackupStatus.Cancelled;
                fileResult = new Result2<>(false);
                break;
            }

            // Assumes every pending path starts with localRootPath. Example: root
            // "/storage/emulated/0" and file "/storage/emulated/0/DCIM/a.jpg" give "/DCIM/a.jpg".
            String localFilePath = file.getPath().substring(localRootPath.length());
            Metadata destFile = findRemoteFile(localFilePath);
            // If a remote folder can't be found or created, the whole run stops and is reported as
            // a failure.
            if (destFile == null) {
                fileResult = new Result2<>(false);
                break;
            }

            progress.itemIndex++;
            repo.updateUploadingFileName(file.getName(), taskInfo);
            progress.currentFile = file;
            // Bytes finished before this file, so that per-file progress callbacks can be turned
            // into a running total.
            long baseProgress = progress.transferredBytes;
            ProgressListener2 listener = new ProgressListener2() {
                @Override
                public void onProgressUpdate(long processedBytes, long totalBytes) {
                    // Example: 5000 bytes done before this file and 300 reported now give
                    // transferredBytes 5300.
                    progress.transferredBytes = baseProgress + processedBytes;
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run() {
                            for (Listener listener : listeners) {
                                listener.onUpdate(BackupTask.this);
                            }
                        }
                    });
                }
            };

            // Uploads into the resolved remote folder. A failed result ends the loop and becomes
            // the outcome passed to finishTask.
            fileResult = (Result2) destStorage.upload(file, destFile, listener);
            if (!fileResult.success) {
                break;
            }
            // Sets the total to the exact file size rather than trusting the last callback, so
            // partial reports don't make the total drift.
            progress.transferredBytes = baseProgress + file.getFileSize();
            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onUpdate(BackupTask.this);
                    }
                }
            });
            // The record stores the local size and modified time, the same values collectChanges
            // compares next time, so an unchanged file is then skipped.
            FileBackupRecord dbItem = repo.getFileBackup(file.getPath(), taskInfo.id);
            if (dbItem != null) {
                dbItem.backupInfoId = taskInfo.id;
                dbItem.remoteSize = file.getFileSize();
                dbItem.remoteTimestamp = file.getModifiedTime();
                repo.updateFileBackup(dbItem);
            } else {
                dbItem = new FileBackupRecord();
                dbItem.backupInfoId = taskInfo.id;
                dbItem.localPath = file.getPath();
                // Stored only when the record is first made and not refreshed on later uploads.
                dbItem.remoteRelativePath = localFilePath;
                dbItem.remoteSize = file.getFileSize();
                dbItem.remoteTimestamp = file.getModifiedTime();
                repo.insertFileBackup(dbItem);
            }
        }
        // fileResult holds the last file's result, or the failure that broke the loop.
        finishTask(fileResult != null ? fileResult : new Result2<>(true));
    }

    /**
     * Maps the outcome to state and stored status. On failure, a state already set to Cancelled is
     * kept and given Cancelled status instead of Failure.
     */
    private void finishTask(Result2 result) {
        if (result.success) {
            state = State.Finished;
            taskInfo.status = BackupInfo.BackupStatus.Success;
        } else {
            if (state.equals(State.Cancelled)) {
                taskInfo.status = BackupInfo.BackupStatus.Cancelled;
            } else {
                state = State.Failed;
                taskInfo.status = BackupInfo.BackupStatus.Failure;
                if (result.error != null) {
                    // errorMessage is set only when a failing result carries an error; otherwise
                    // it stays as it was.
                    errorMessage = result.error.getMessage();
                }
            }
        }
        BackupRepository repo = new BackupRepository(context);
        repo.updateBackupStatus(taskInfo.status, taskInfo);
        // Listeners are told through onFailed in every outcome, receiving the current
        // errorMessage.
        BackgroundTasks.runAction(new BackgroundTasks.Action() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFailed(BackupTask.this, errorMessage);
                }
            }
        });
    }

    /*** implementation of TransferItem */

    @Override
    public String getName() {
        return errorMessage;
    }

    @Override
    public void cancel() {
        // Only sets the flag and stored status. The worker sees it at its next folder or file
        // check, and then finishTask keeps Cancelled status.
        state = State.Cancelled;
        taskInfo.status = BackupInfo.BackupStatus.Cancelled;
        BackupRepository repo = new BackupRepository(context);
        repo.updateBackupStatus(taskInfo.status, taskInfo);
        if (sourceStorage != null) {
            sourceStorage.cancel();
        }
        if (destStorage != null) {
            destStorage.cancel();
        }
        // shutdown lets a run already in progress go on; it only refuses new submissions.
        executor.shutdown();
    }

    @Override
    public void start() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runBackup();
            }
        };
        executor.submit(runnable);
    }

    @Override
    public ServerInfo getDestinationServer() {
        return this.destServer;
    }

    @Override
    public void setListener(Listener listener) {
        // Listeners are appended without any duplicate check, and none is ever removed.
        listeners.add(listener);
    }

    @Override
    public TransferProgress getProgress() {
        return progress;
    }

    @Override
    public ServerInfo getSourceServer() {
        return this.sourceServer;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public State getState() {
        return state;
    }

    public BackupInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * Runs on the calling thread; start calls it on the executor. Status is saved as Running
     * before the walk begins.
     */
    public void runBackup() {
        state = State.Transferring;
        taskInfo.status = BackupInfo.BackupStatus.Running;
        progress.startTime = new Date().getTime();

        BackupRepository repo = new BackupRepository(context);
        repo.updateBackupStatus(taskInfo.status, taskInfo);

        try {
            boolean hasChanges = this.collectChanges();
            if (hasChanges) {
                transferFiles();
            }
        } catch (Exception ex) {
            // Any exception escaping the walk or the uploads is turned into a failed result, with
            // that exception as its error.
            this.finishTask(new Result2<>(false, ex));
        }
    }
}

/*
 * Keeps one local folder and one remote folder in step by listing both sides, matching entries by
 * name and then uploading, downloading, creating folders or deleting, depending on what changed
 * since the last run. start submits runSync to a thread pool. runSync walks pairs of local and
 * remote folders breadth-first through pendingQueue, calling syncRemoteEntries and/or
 * syncLocalEntries according to the job direction, and in two-way mode it then applies the
 * deferred folder deletions. Two stores opened per run keep the last-synced local and remote
 * metadata, and SyncPaths.isWithinSecond compares these against the current modified times to
 * detect changes. The shared state field is checked between entries, so cancel stops the walk, and
 * finishTransfer records the outcome through SyncDao and notifies listeners.
 */
package app.sync;

import android.content.Context;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.drive.ProviderException;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.client.TransferProgress;
import app.transfer.TransferItem;
import app.util.FileHelper;
import app.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Exposes one sync run as a TransferItem so it can report progress, state and errors through the
 * same listener interface as other transfers.
 */
public class SyncTransferJob implements TransferItem {
    private final FileClient remoteStorage;
    private final FileClient localStorage;
    private final Context context;
    private final SyncJob task;
    /**
     * Written by downloadFile and uploadFile on the worker thread and handed out as-is by
     * getProgress; currentFile starts as the local root, so listeners have a file to show before
     * the first transfer.
     */
    private final TransferProgress progress = new TransferProgress();
    private final ServerInfo remoteServer;
    private final ServerInfo localServer;
    private final Metadata localRoot;
    private final Metadata remoteRoot;
    /**
     * Grows with each setListener call and is never trimmed; it is iterated inside BackgroundTasks
     * actions for progress, completion and failure.
     */
    private final List<TransferItem.Listener> listeners = new ArrayList<>();
    /**
     * Holds the last-synced local metadata, written with the local entry first (insert(local,
     * remote)) and updated with local metadata. It stays null until runSync opens it after the
     * ability check, so no sync or delete method may run before that.
     */
    private LocalItemStore database;
    /**
     * Holds the last-synced remote metadata: remote times are compared against it, and it is
     * written with insert(remote, local) and updated from the freshly listed remote entry. It is
     * created at the same point as database.
     */
    private RemoteItemStore stateCache;
    /**
     * Set only by finishTransfer when a non-cancelled run fails with an error attached; it is also
     * what getName returns.
     */
    private String errorMessage;
    /**
     * Moves from Waiting to Transferring in runSync, then to Finished or Failed in finishTransfer;
     * cancel can set Cancelled at any time, and every walk loop checks for Transferring before
     * each entry.
     */
    private TransferItem.State state = TransferItem.State.Waiting;
    /**
     * FIFO of (local folder, remote folder) pairs, which gives the breadth-first walk. Both passes
     * of a two-way run reuse this queue; a pass starts only after the previous loop has drained
     * it, because a failure returns from runSync at once.
     */
    private final Queue<SyncTransferJob.TransferPair> pendingQueue = new LinkedList<>();
    /**
     * Remote folders found gone locally during syncRemoteEntries; they are removed only by
     * processPendingDeletes, after both walks of a two-way run.
     */
    private final List<Metadata> remoteDeletes = new ArrayList<>();
    /**
     * Local folders found gone remotely during syncLocalEntries; they are deleted after all remote
     * deletions succeed.
     */
    private final List<Metadata> localDeletes = new ArrayList<>();

    /**
     * Cached pool that runs runSync when start is called; cancel shuts it down, which stops new
     * submissions but does not interrupt a run already in progress.
     */
    private final ExecutorService executor;

    /**
     * Sets the job status to Waiting at once and obtains a FileClient for each side from its
     * ServerInfo; nothing touches storage until runSync.
     */
    public SyncTransferJob(Context context, SyncJob job) {
        this.context = context;
        this.task = job;
        this.task.status = SyncJob.SyncStatus.Waiting;
        localServer = job.localServer;
        localRoot = job.localFolder;
        localStorage = MetadataHelper.getFileClient(context, localServer);
        remoteServer = job.remoteServer;
        remoteRoot = job.remoteFolder;
        remoteStorage = MetadataHelper.getFileClient(context, remoteServer);
        this.progress.currentFile = localRoot;

        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Probes whether the remote folder accepts writes. It lists the folder, writes a marker file
     * to the temp directory, uploads it to remoteRoot, lists the folder again to find the marker
     * by exact name, and then deletes it. Because remoteRoot and task.remoteFolder are the same
     * metadata, the upload and the lookup target one folder. The return value of the marker's
     * delete is not checked, and listSyncableFiles hides that name in any case.
     */
    private Result2 checkSyncAbility() {
        // Fails immediately if the job was already cancelled, because listSyncableFiles checks
        // state before it lists.
        Result2<List<Metadata>> remoteList = listSyncableFiles(remoteStorage, task.remoteFolder);
        if (!remoteList.success) {
            return remoteList;
        }

        // test client upload
        String demoFileName = "test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt";
        // The marker is written under the app temp path, which uploadFile and downloadFile also
        // use for their intermediate copies.
        File uploadFile = new File(StoragePaths.getTempPath(context) + File.separator + demoFileName);
        Metadata uploadFileMetadata = Metadata.createLocal(uploadFile.getPath(), false);
        try {
            FileWriter writer = new FileWriter(uploadFile);
            writer.write("Testing file sync ability...");
            writer.flush();
            writer.close();
        } catch (IOException ex) {
            // A local write failure is wrapped in a ProviderException so that finishTransfer can
            // read its message like any client error.
            ProviderException exception = new ProviderException(ex.getMessage(), 10002);
            return new Result2<>(false, exception);
        }

        // No progress listener is passed, so the probe upload never moves the progress bar.
        Result2<Metadata> uploadResult = remoteStorage.upload(uploadFileMetadata, remoteRoot, null);
        if (!uploadResult.success) {
            return uploadResult;
        }

        // test client delete
        Metadata targetFile = null;
        Result2<List<Metadata>> uploadList = remoteStorage.listFiles(task.remoteFolder);
        if (!uploadList.success) {
            return uploadList;
        }
        // Only an exact, case-sensitive name match counts; a provider that renamed the uploaded
        // file would make the probe fail.
        for (Metadata item : uploadList.data) {
            if (demoFileName.equals(item.getName())) {
                targetFile = item;
                break;
            }
        }

        // upload success?
        if (targetFile != null) {
            List<Metadata> deletes = new ArrayList<>();
            deletes.add(targetFile);
            remoteStorage.deleteFiles(deletes);
        } else {
            // A reported upload success with no matching entry in the listing is treated as a
            // failure, because later steps rely on uploaded files being listable.
            ProviderException exception = new ProviderException("Sync ability check: Failed to upload file!", 10007);
            return new Result2<>(false, exception);
        }

        return uploadResult;
    }

    /**
     * Lists a folder through the given client and removes the in-flight upload copies (names
     * ending in ".syncing") and the ability-check marker, so neither is ever synced back. For
     * example, "a.txt.syncing" and the marker are dropped, while "a.txt" is kept. On a failed
     * listing the client's own result is returned unchanged.
     */
    private Result2<List<Metadata>> listSyncableFiles(FileClient client, Metadata folder) {
        Result2 result = new Result2(false);
        // Cancellation turns every later listing into a failure that carries no error. That is how
        // a cancelled walk ends: the next folder pair fails, and finishTransfer keeps the
        // Cancelled state.
        if (this.state.equals(State.Cancelled)) {
            return result;
        }

        Result2<List<Metadata>> srcFileList = client.listFiles(folder);
        result = srcFileList;
        List<Metadata> resultList = new ArrayList<>();
        if (srcFileList.success) {
            for (Metadata item : srcFileList.data) {
                if (!item.getName().endsWith(".syncing") &&
                    !item.getName().equals("test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt")) {
                    resultList.add(item);
                }
            }
            result = new Result2<>(true, resultList);
        }
        return result;
    }

    /**
     * Runs the deferred deletions, all remote folders first and then the local ones, stopping at
     * the first failure. A failed remote deletion skips every local deletion, and with both lists
     * empty the result is success.
     */
    private Result2 processPendingDeletes() {
        Result2 result = new Result2<>(true);
        for (Metadata item : remoteDeletes) {
            result = deleteRemote(item);
            if (!result.success) {
                break;
            }
        }

        if (!result.success) {
            return result;
        }

        for (Metadata item : localDeletes) {
            result = deleteLocal(item);
            if (!result.success) {
                break;
            }
        }
        return result;
    }

    /**
     * Deletes a local folder depth-first: subfolders are handled by recursion and files one at a
     * time, each followed by removing its records from both stores by local path, and the folder
     * itself comes last. The sync root is refused with a failure that carries no error, so
     * processPendingDeletes stops while errorMessage stays unchanged.
     */
    private Result2 deleteLocal(Metadata folder) {
        Result2 result = new Result2<>(true);
        if (folder.getPath().equals(localRoot.getPath())) {
            // Never delete root
            return new Result2<>(false);
        }

        // A filtered listing is used, so ".syncing" copies and the marker are not deleted one by
        // one here.
        Result2<List<Metadata>> listResult = listSyncableFiles(localStorage, folder);
        if (!listResult.success) {
            return listResult;
        }

        for (Metadata entry : listResult.data) {
            if (entry.isFolder()) {
                result = deleteLocal(entry);
                if (!result.success) {
                    break;
                }
            } else {
                Utils.logDebug("Delete local file " + entry.getName());
                List<Metadata> items = new ArrayList<>();
                items.add(entry);
                result = localStorage.deleteFiles(items);
                if (!result.success) {
                    break;
                }

                // remove cached state from database
                Metadata cached = stateCache.findByLocalPath(entry);
                if (cached != null) {
                    stateCache.delete(cached);
                }
                // Both stores are cleared so that a later run does not treat the file as
                // previously synced and delete its counterpart again.
                Metadata record = database.findByLocalPath(entry);
                if (record != null) {
                    database.delete(record);
                }
            }
        }

        // A failed child stops the walk before the folder itself is attempted, leaving the partly
        // emptied folder and its records in place.
        if (!result.success) {
            return result;
        }

        // Now delete the folder itself
        Utils.logDebug("Delete remote file " + folder.getName());
        List<Metadata> items = new ArrayList<>();
        items.add(folder);
        // The folder's own records are removed only if the client confirms the delete.
        result = localStorage.deleteFiles(items);
        if (result.success) {
            Metadata cached = stateCache.findByLocalPath(folder);
            if (cached != null) {
                stateCache.delete(cached);
            }
            Metadata record = database.findByLocalPath(folder);
            if (record != null) {
                database.delete(record);
            }
        }

        return result;
    }

    /**
     * Same depth-first removal as deleteLocal, but on the remote client, with records looked up by
     * remote path; the remote sync root is likewise refused with an error-less failure.
     */
    private Result2 deleteRemote(Metadata folder) {
        Result2 result = new Result2<>(true);
        if (folder.getPath().equals(remoteRoot.getPath())) {
            // Never delete root
            return new Result2<>(false);
        }

        Result2<List<Metadata>> listResult = listSyncableFiles(remoteStorage, folder);
        if (!listResult.success) {
            return listResult;
        }

        // Subfolders recurse first, so each folder is already emptied of its syncable entries by
        // the time its own delete is issued.
        for (Metadata entry : listResult.data) {
            if (entry.isFolder()) {
                result = deleteRemote(entry);
                if (!result.success) {
                    break;
                }
            } else {
                Utils.logDebug("Delete remote file " + entry.getName());
                List<Metadata> items = new ArrayList<>();
                items.add(entry);
                result = remoteStorage.deleteFiles(items);
                if (!result.success) {
                    break;
                }
                // remove cached state from database
                Metadata cached = stateCache.findByRemotePath(entry);
                if (cached != null) {
                    stateCache.delete(cached);
                }
                Metadata record = database.findByRemotePath(entry);
                if (record != null) {
                    database.delete(record);
                }
            }
        }

        if (!result.success) {
            return result;
        }

        // Now delete the folder itself
        Utils.logDebug("Delete remote file " + folder.getName());
        List<Metadata> items = new ArrayList<>();
        items.add(folder);
        // Removes the now-emptied folder; its cached state is dropped only on success, so a failed
        // delete leaves it tracked for the next run.
        result = remoteStorage.deleteFiles(items);
        if (result.success) {
            // remove cached state from database
            Metadata cached = stateCache.findByRemotePath(folder);
            if (cached != null) {
                stateCache.delete(cached);
            }
            Metadata record = database.findByRemotePath(folder);
            if (record != null) {
                database.delete(record);
            }
        }

        return result;
    }

    /**
     * Downloads one remote file into the temp directory under its own name and then moves it into
     * destFolder, replacing any file already there. destPath is formed by appending the name to
     * destFolder's path with no separator, so that path must already end with one; for a folder
     * path ending in "/Sync/" and "a.txt" the target is ".../Sync/a.txt". Names rejected by
     * isSingleName fail before any network call.
     */
    private Result2 downloadFile(Metadata file, Metadata destFolder) {
        Utils.logDebug(String.format("Downloading file %s, filepath %s", file.getName(), file.getPath()));
        if (!isSingleName(file.getName())) {
            ProviderException exception = new ProviderException("Invalid file name: " + file.getName(), 10002);
            return new Result2<>(false, exception);
        }
        // Resets the shared progress for this file; startTime is taken in milliseconds from the
        // wall clock.
        this.progress.startTime = new Date().getTime();
        this.progress.currentFile = file;
        this.progress.totalBytes = file.getFileSize();
        this.progress.transferredBytes = 0;

        // Initial notification
        BackgroundTasks.runAction(new BackgroundTasks.Action() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onUpdate(SyncTransferJob.this);
                }
            }
        });

        ProgressListener2 listener = new ProgressListener2() {
            @Override
            public void onProgressUpdate(long current, long total) {
                // Called from whatever thread the client reports on; only transferredBytes
                // changes, and each update posts a separate listener action.
                SyncTransferJob.this.progress.transferredBytes = current;

                // Notify listeners
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onUpdate(SyncTransferJob.this);
                        }
                    }
                });
            }
        };

        String tempPath = StoragePaths.getTempPath(context) + File.separator + file.getName();
        Metadata localDest = Metadata.createLocal(tempPath, false);
        Result2 downloadResult = remoteStorage.download(file, localDest, listener);
        if (downloadResult.success) {
            File sourceFile = new File(tempPath);
            String destPath = destFolder.getPath() + file.getName();
            File targetFile = new File(destPath);
            // FileUtils.moveFile throws when the destination exists, so the old copy is removed
            // first; if that removal fails, the move's IOException becomes the result.
            if (targetFile.exists()) {
                FileHelper.delete(targetFile);
            }
            try {
                FileUtils.moveFile(sourceFile, targetFile);
            } catch (IOException ex) {
                ProviderException exception = new ProviderException(ex.getMessage(), 10002);
                downloadResult = new Result2<>(false, exception);
            }
        }

        return downloadResult;
    }

    /**
     * Accepts only a single path component. "a.txt" passes; "../x" fails because File.getName
     * yields "x"; the empty string, "." and ".." are rejected explicitly because File.getName
     * would return them unchanged.
     */
    private static boolean isSingleName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
            && name.equals(new File(name).getName());
    }

    /**
     * Returns the first entry with exactly the same name, case-sensitive, or null when none
     * matches or a failed listing gave no list.
     */
    private Metadata findByName(Metadata src, List<Metadata> destList) {
        Metadata result = null;
        // Callers pass listSyncableFiles(...).data without checking success, so a failed listing
        // reaches this point as null.
        if (destList == null) {
            return result;
        }
        for (Metadata dest : destList) {
            if (dest.getName().equals(src.getName())) {
                return dest;
            }
        }
        return result;
    }

    /**
     * Sets state and task status from the result, stores the status through SyncDao and
     * notifies listeners through BackgroundTasks.
     */
    private void finishTransfer(Result2 result) {
        if (result.success) {
            this.state = TransferItem.State.Finished;
            this.task.status = SyncJob.SyncStatus.Success;
        } else {
            // A failure caused by cancellation leaves the Cancelled state and errorMessage as they
            // are, instead of recording Failed.
            if (this.state.equals(State.Cancelled)) {
                this.task.status = SyncJob.SyncStatus.Cancelled;
            } else {
                this.state = TransferItem.State.Failed;
                this.task.status = SyncJob.SyncStatus.Failure;
                // Failures such as a refused root delete or a listing stopped by cancel carry no
                // error, so errorMessage may remain null.
                if (result.error != null) {
                    this.errorMessage = result.error.getMessage();
                }
            }
        }

        // Report the new task status
        SyncDao adapter = new SyncDao(this.context);
        // The database row is updated on every finish path, including cancellation, so the job
        // list reflects the outcome.
        adapter.updateSyncStatus(this.task.status, this.task);

        // Notify listeners
        BackgroundTasks.runAction(new BackgroundTasks.Action() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFailed(SyncTransferJob.this, errorMessage);
                }
            }
        });
    }

    /**
     * Walks the local listing of pair.source against the remote listing of pair.destination. For
     * each entry the outcome depends on three lookups: a database record (the entry was synced
     * before), a stateCache entry (its remote side was synced before) and a same-named remote
     * entry. Subfolders are queued as new pairs rather than entered. The method returns the last
     * transfer result, and a loop with no transfers returns success.
     */
    private Result2 syncLocalEntries(final SyncTransferJob.TransferPair pair) {
        Result2<List<Metadata>> localResult = listSyncableFiles(localStorage, pair.source);
        if (!localResult.success) {
            return localResult;
        }

        Result2<List<Metadata>> remoteResult = listSyncableFiles(remoteStorage, pair.destination);
        if (!remoteResult.success) {
            return remoteResult;
        }

        Result2 result = new Result2<>(true);
        List<Metadata> srcFileList = localResult.data;
        List<Metadata> destFileList = remoteResult.data;
        for (Metadata entry : srcFileList) {
            // Checked before each entry; after cancel the loop ends with the result so far, and
            // the next folder's listing reports the cancellation.
            if (this.state.equals(State.Transferring)) {
                // Continue transferring
            } else {
                break;
            }

            Metadata itemRecord = database.findByLocalPath(entry);
            Metadata itemState = stateCache.findByLocalPath(entry);
            Metadata destFolderItem = findByName(entry, destFileList);

            if (entry.isFolder()) {
                if (itemRecord != null) {
                    // A folder that was synced and is now missing remotely was deleted on the
                    // remote side, so it is queued for local deletion, which is deferred until
                    // both walks finish.
                    if (itemState != null && destFolderItem == null) {
                        // Pending remove local folder
                        localDeletes.add(entry);
                        continue;
                    }
                    // The folder has a record but no remote state and no remote copy, so it is
                    // neither recreated nor deleted and is skipped.
                    if (destFolderItem != null) {
                        // Folder exists on both sides
                    } else {
                        continue;
                    }
                } else {
                    // A local folder never synced before: the remote folder is created if it is
                    // missing, and the pair is recorded in both stores. If the remote folder
                    // already exists, the pair is only queued, with nothing recorded.
                    if (destFolderItem == null) {
                        Result2<Metadata> createResult = remoteStorage.createFolder(pair.destination, entry.getName());
                        if (createResult.success) {
                            // track the created folder
                            destFolderItem = createResult.data;
                            if (itemState == null) {
                                stateCache.insert(destFolderItem, entry);
                            }
                            if (itemRecord == null) {
                                database.insert(entry, destFolderItem);
                            }
                        } else {
                            // A failed folder creation ends this pair, and runSync then finishes
                            // the whole job as failed.
                            result = createResult;
                            break;
                        }
                    }
                }

                // Queued so its contents are compared after every entry of the current level has
                // been handled.
                TransferPair newPair = new TransferPair(entry, destFolderItem);
                pendingQueue.offer(newPair);
            } else {
                // Transfer a file
                if (itemRecord != null) {
                    // No local changes?
                    if (SyncPaths.isWithinSecond(entry.getModifiedTime(), itemRecord.getModifiedTime())) {
                        if (itemState != null && destFolderItem == null) {
                            File localFile = new File(entry.getPath());
                            if (localFile.exists()) {
                                FileHelper.delete(localFile);
                            }
                            // remove cached state from database
                            database.delete(itemRecord);
                            stateCache.delete(itemState);
                            Utils.logDebug("Deleted local file " + entry.getPath());
                        }
                        continue;
                    }

                    // A locally changed file is handled here only when its remote state is known
                    // and the remote copy is missing; every other changed-file case is skipped in
                    // this pass.
                    if (itemState == null || destFolderItem != null) {
                        continue;
                    }

                    // Local file changed but the remote copy is missing: upload it again
                    result = uploadFile(entry, null, pair.destination, false);
                    if (result.success) {
                        // Update cached state
                        List<Metadata> newRemoteList = listSyncableFiles(remoteStorage, pair.destination).data;
                        Metadata justUploaded = findByName(entry, newRemoteList);
                        if (justUploaded != null) {
                            database.updateMetadata(entry);
                            stateCache.updateMetadata(justUploaded);
                        }
                        continue;
                    }
                    break;
                } else {
                    // New file created
                    if (destFolderItem != null) {
                        // Compare modified time
                        if (entry.getModifiedTime() > destFolderItem.getModifiedTime()) {
                            // newer file. Upload to remote
                            result = uploadFile(entry, destFolderItem, pair.destination, true);
                        } else {
                            // remote file is newer. Download it
                            result = downloadFile(destFolderItem, pair.source);
                        }
                    } else {
                        // upload local file to remote
                        result = uploadFile(entry, null, pair.destination, false);
                    }

                    // Any failed upload or download stops this folder and, through runSync, the
                    // whole job.
                    if (!result.success) {
                        break;
                    }

                    // Retrieve the uploaded info and update cached state
                    List<Metadata> newRemoteList = listSyncableFiles(remoteStorage, pair.destination).data;
                    Metadata justUploaded = findByName(entry, newRemoteList);
                    if (justUploaded != null) {
                        if (itemState != null) {
                            stateCache.updateMetadata(justUploaded);
                        } else {
                            stateCache.insert(justUploaded, entry);
                        }
                        database.insert(entry, justUploaded);
                    }
                }
            }
        }

        return result;
    }

    /**
     * The mirror of syncLocalEntries, driven by the remote listing. It uses stateCache to tell
     * whether the remote side changed and database to tell whether the local side changed. It
     * creates missing local folders directly and records every pair it reconciles, so the later
     * local pass of a two-way run finds them tracked.
     */
    private Result2 syncRemoteEntries(final SyncTransferJob.TransferPair pair) {
        Result2<List<Metadata>> localResult = listSyncableFiles(localStorage, pair.source);
        if (!localResult.success) {
            return localResult;
        }

        Result2<List<Metadata>> remoteResult = listSyncableFiles(remoteStorage, pair.destination);
        if (!remoteResult.success) {
            return remoteResult;
        }

        Result2 result = new Result2<>(true);
        List<Metadata> srcFileList = localResult.data;
        List<Metadata> destFileList = remoteResult.data;
        for (Metadata entry : destFileList) {
            if (this.state.equals(State.Transferring)) {
                // Continue transferring
            } else {
                break;
            }

            // Remote names end up in local paths by concatenation, so any name that is not a
            // single path component is skipped, and nothing is created for it.
            if (!isSingleName(entry.getName())) {
                Utils.logDebug("Skipped remote entry with invalid name " + entry.getName());
                continue;
            }

            Metadata itemState = stateCache.findByRemotePath(entry);
            Metadata localItem = findByName(entry, srcFileList);
            Metadata itemRecord = database.findByRemotePath(entry);

            if (entry.isFolder()) {
                // A remote folder synced before: if it has a record but no local copy, it was
                // deleted locally, so it is queued for deferred remote deletion and then skipped
                // like any folder with no local side.
                if (itemState != null) {
                    if (itemRecord != null && localItem == null) {
                        // Pending delete remote folder
                        this.remoteDeletes.add(entry);
                    }
                    if (localItem != null) {
                        // Folder exists on both sides
                    } else {
                        continue;
                    }
                } else {
                    // A remote folder never synced before: the local folder is created with mkdir,
                    // which works because pair.source was created or listed at the previous level.
                    // Failure aborts with an error at once. The records are then inserted so the
                    // local pass sees the folder as tracked.
                    if (localItem == null) {
                        String currentPath = pair.source.getPath() + entry.getName();
                        localItem = new Metadata();
                        localItem.setName(entry.getName());
                        localItem.setRawPath(currentPath);
                        localItem.setFolder(true);
                        localItem.setParent(pair.source);
                        File file = new File(currentPath);
                        if (!file.mkdir()) {
                            ProviderException exception = new ProviderException("Failed to create local folder.", 20002);
                            return new Result2<>(false, exception);
                        }
                    }
                    if (itemState == null) {
                        stateCache.insert(entry, localItem);
                    }
                    if (itemRecord == null) {
                        database.insert(localItem, entry);
                    }
                }
                // Both sides now exist, so the pair is queued for the next level of the
                // breadth-first walk.
                TransferPair newPair = new TransferPair(localItem, entry);
                pendingQueue.offer(newPair);
            } else {
                // Transfer a file
                if (itemState != null) {
                    // No remote changes?
                    if (SyncPaths.isWithinSecond(entry.getModifiedTime(), itemState.getModifiedTime())) {
                        if (localItem != null && itemRecord != null) {
                            // With or without local changes
                            if (SyncPaths.isWithinSecond(localItem.getModifiedTime(), itemRecord.getModifiedTime())) {
                                // no local changes, the files are the same
                                continue;
                            } else {
                                // Local modified. Upload
                                result = uploadFile(localItem, entry, pair.destination, true);
                                if (result.success) {
                                    // Sync cached state
                                    List<Metadata> newRemoteList = listSyncableFiles(remoteStorage, pair.destination).data;
                                    Metadata justUploaded = findByName(localItem, newRemoteList);
                                    if (justUploaded != null) {
                                        database.updateMetadata(localItem);
                                        stateCache.updateMetadata(justUploaded);
                                    }
                                    continue;
                                }

                                if (!result.success) {
                                    break;
                                }
                            }
                        } else if (itemRecord != null) {
                            // no remote changes
                            if (localItem == null) {
                                // pending remote delete
                                List<Metadata> items = new ArrayList<>();
                                items.add(entry);
                                result = remoteStorage.deleteFiles(items);
                                if (result.success) {
                                    stateCache.delete(itemState);
                                    database.delete(itemRecord);
                                    Utils.logDebug("Deleted remote file " + entry.getName());
                                    continue;
                                }
                                break;
                            }
                        }
                    } else {
                        // Remote modified
                        if (localItem != null && itemRecord != null) {
                            // files exist locally
                            if (SyncPaths.isWithinSecond(localItem.getModifiedTime(), itemRecord.getModifiedTime())) {
                                // no local changes. Download remote changes
                                result = downloadFile(entry, pair.source);
                                if (result.success) {
                                    // Copies the remote size and time into localItem so that the
                                    // database record written below holds the values just synced.
                                    localItem.setModifiedTime(entry.getModifiedTime());
                                    localItem.setFileSize(entry.getFileSize());
                                } else {
                                    break;
                                }
                            } else {
                                // Compare modified time
                                if (localItem.getModifiedTime() > entry.getModifiedTime()) {
                                    // newer file. Upload to remote
                                    result = uploadFile(localItem, entry, pair.destination, true);
                                    if (!result.success) {
                                        break;
                                    }

                                    // Sync Remote file size and modified time
                                    List<Metadata> newRemoteList = listSyncableFiles(remoteStorage, pair.destination).data;
                                    Metadata justUploaded = findByName(localItem, newRemoteList);
                                    if (justUploaded != null) {
                                        entry.setFileSize(justUploaded.getFileSize());
                                        entry.setModifiedTime(justUploaded.getModifiedTime());
                                    }
                                } else {
                                    // remote file is newer or equal. Download it
                                    result = downloadFile(entry, pair.source);
                                    if (result.success) {
                                        localItem.setModifiedTime(entry.getModifiedTime());
                                        localItem.setFileSize(entry.getFileSize());
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Local copy or record missing: download
                            if (localItem == null) {
                                localItem = Metadata.createLocal(pair.source.getPath() + entry.getName(), false);
                            }
                            result = downloadFile(entry, pair.source);
                            if (result.success) {
                                localItem.setModifiedTime(entry.getModifiedTime());
                                localItem.setFileSize(entry.getFileSize());
                            } else {
                                break;
                            }
                        }

                        // The remote state is always updated here; the local record is updated
                        // when one existed and inserted otherwise.
                        if (result.success) {
                            stateCache.updateMetadata(entry);
                            if (itemRecord != null) {
                                database.updateMetadata(localItem);
                            } else {
                                database.insert(localItem, entry);
                            }
                        }
                    }
                } else {
                    // No cached state for this remote file
                    if (localItem != null) {
                        // Compare modified time
                        if (localItem.getModifiedTime() > entry.getModifiedTime()) {
                            // newer file. Upload to remote
                            result = uploadFile(localItem, entry, pair.destination, true);
                            if (result.success) {
                                // Sync Remote file size and modified time
                                List<Metadata> newRemoteList = listSyncableFiles(remoteStorage, pair.destination).data;
                                Metadata justUploaded = findByName(localItem, newRemoteList);
                                if (justUploaded != null) {
                                    entry.setFileSize(justUploaded.getFileSize());
                                    entry.setModifiedTime(justUploaded.getModifiedTime());
                                }
                            }
                        } else {
                            // remote file is newer. Download it
                            result = downloadFile(entry, pair.source);
                            if (result.success) {
                                localItem.setModifiedTime(entry.getModifiedTime());
                                localItem.setFileSize(entry.getFileSize());
                            }
                        }
                    } else {
                        localItem = Metadata.createLocal(pair.source.getPath() + entry.getName(), false);
                        result = downloadFile(entry, pair.source);
                        if (result.success) {
                            localItem.setModifiedTime(entry.getModifiedTime());
                            localItem.setFileSize(entry.getFileSize());
                        }
                    }

                    // Errors from either branch above stop the walk only here, after the local
                    // metadata has been prepared.
                    if (!result.success) {
                        break;
                    }

                    // Update cached state
                    stateCache.insert(entry, localItem);
                    if (itemRecord != null) {
                        database.updateMetadata(localItem);
                    } else {
                        database.insert(localItem, entry);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uploads srcEntry under a temporary "<name>.syncing" name and renames it to the real name
     * only after the upload succeeds. A partial upload never takes the real name, and
     * listSyncableFiles hides it meanwhile; for example, "report.pdf" is uploaded as
     * "report.pdf.syncing" and then renamed. With delete set, existingEntry is removed between
     * upload and rename so the name is free. The caller receives the rename result.
     */
    private Result2 uploadFile(Metadata srcEntry, Metadata existingEntry, Metadata remoteParent, boolean delete) {
        Utils.logDebug(String.format("Uploading file %s", srcEntry.getPath()));
        String syncingName = srcEntry.getName() + ".syncing";
        String tempPath = StoragePaths.getTempPath(context) + File.separator + syncingName;
        Metadata syncingFile = Metadata.createLocal(tempPath, false);
        File tempFile = new File(tempPath);
        File srcFile = new File(srcEntry.getPath());
        try {
            // The source is copied to the temp directory first, so the client uploads that copy
            // under the ".syncing" name rather than the original file.
            FileUtils.copyFile(srcFile, tempFile);
        } catch (IOException ex) {
            ProviderException exception = new ProviderException(ex.getMessage(), 10002);
            return new Result2<>(false, exception);
        }

        this.progress.startTime = new Date().getTime();
        this.progress.currentFile = srcEntry;
        this.progress.totalBytes = srcEntry.getFileSize();
        this.progress.transferredBytes = 0;

        // Initial notification
        BackgroundTasks.runAction(new BackgroundTasks.Action() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onUpdate(SyncTransferJob.this);
                }
            }
        });

        // Listen for progress updates
        ProgressListener2 listener = new ProgressListener2() {
            @Override
            public void onProgressUpdate(long current, long total) {
                SyncTransferJob.this.progress.transferredBytes = current;

                // Notify listeners
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        for (Listener listener : listeners) {
                            listener.onUpdate(SyncTransferJob.this);
                        }
                    }
                });
            }
        };

        Result2<Metadata> uploadResult = remoteStorage.upload(syncingFile, remoteParent, listener);
        if (uploadResult.success) {
            // The old copy is removed only after a successful upload, so a failed upload leaves
            // the previous remote version in place; the delete's own result is not checked.
            if (delete) {
                if (existingEntry != null) {
                    List<Metadata> items = new ArrayList<>();
                    items.add(existingEntry);
                    remoteStorage.deleteFiles(items);
                }
            }
            Metadata uploadedFile = uploadResult.data;
            // The rename result replaces the upload result, so a failed rename fails the transfer
            // even though the data was uploaded.
            uploadResult = (Result2) remoteStorage.rename(uploadedFile, srcEntry.getName());

            // Notify listeners
            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onUpdate(SyncTransferJob.this);
                    }
                }
            });
        }

        return uploadResult;
    }

    @Override
    public String getName() {
        // Returns errorMessage, which stays null unless a failed run recorded an error.
        return this.errorMessage;
    }

    /**
     * Cancels the transfer
     */
    @Override
    public void cancel() {
        // Setting the state first makes each walk loop and the next listSyncableFiles call stop,
        // including when runSync is already on its worker thread.
        this.state = TransferItem.State.Cancelled;

        // Also update status for the task
        this.task.status = SyncJob.SyncStatus.Cancelled;

        // Report the new task status
        SyncDao adapter = new SyncDao(this.context);
        adapter.updateSyncStatus(this.task.status, this.task);

        // Close the clients to cancel any existing operation
        if (this.localStorage != null) {
            // Cancelling both clients aborts an upload, download or listing that is already
            // running, which then returns a failure to the walk.
            this.localStorage.cancel();
        }
        if (this.remoteStorage != null) {
            this.remoteStorage.cancel();
        }

        // shutdown lets a running runSync finish on its own; a later start would be rejected by
        // the executor.
        this.executor.shutdown();
    }

    /**
     * Starts the transfer
     */
    @Override
    public void start() {
        // Run the transfer services in a separate thread
        Runnable run = new Runnable() {
            @Override
            public void run() {
                runSync();
            }
        };

        // runSync runs on a pool thread, so start returns at once; the outcome arrives through
        // listeners and the SyncDao status.
        executor.submit(run);
    }

    @Override
    public ServerInfo getDestinationServer() {
        return remoteServer;
    }

    @Override
    public void setListener(TransferItem.Listener listener) {
        // Each call registers one more listener rather than replacing the previous one, so
        // registering the same listener twice delivers each event twice.
        this.listeners.add(listener);
    }

    @Override
    public TransferProgress getProgress() {
        return this.progress;
    }

    @Override
    public ServerInfo getSourceServer() {
        return this.localServer;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public TransferItem.State getState() {
        return this.state;
    }

    public SyncJob getTask() {
        return this.task;
    }

    /**
     * Runs the whole job on the calling thread. Listings, transfers and store writes all happen
     * synchronously here, while listener callbacks are posted through BackgroundTasks.
     */
    public void runSync() {
        // A job cancelled before it started returns without calling finishTransfer, so the
        // Cancelled status written by cancel is final.
        if (this.state.equals(State.Cancelled)) {
            return;
        }
        this.state = TransferItem.State.Transferring;

        // Also update status for the task
        this.task.status = SyncJob.SyncStatus.Running;

        // Ensure the directory exists
        File localFolder = new File(this.task.localFolder.getPath());
        // Creates the local root and any missing parents so the first local listing has a folder
        // to read.
        if (!localFolder.exists()) {
            localFolder.mkdirs();
        }

        SyncDao adapter = new SyncDao(this.context);
        adapter.updateSyncStatus(this.task.status, this.task);

        Result2 result = new Result2<>(false);

        // The write probe runs only when data flows toward the remote side; a remote-to-local job
        // never writes there.
        if (this.task.direction.equals(SyncJob.SyncDirection.TwoWays) ||
            this.task.direction.equals(SyncJob.SyncDirection.FromLocalToRemote)) {
            // Check sync ability
            result = checkSyncAbility();
            if (!result.success) {
                finishTransfer(result);
                return;
            }
        }

        // Both stores share one helper built for this job, so the records stay separate from those
        // of other sync jobs.
        SyncDatabaseHelper dbHelper = new SyncDatabaseHelper(this.context, this.task);
        database = new LocalItemStore(dbHelper);
        stateCache = new RemoteItemStore(dbHelper);

        SyncTransferJob.TransferPair rootPair = new SyncTransferJob.TransferPair(this.task.localFolder, this.task.remoteFolder);
        // The remote walk runs first, so the local walk on the same root finds the records it
        // wrote for new downloads and folders. Deletions run last so that neither walk lists a
        // folder already being removed.
        if (this.task.direction.equals(SyncJob.SyncDirection.TwoWays)) {
            // Walk the remote entries first
            {
                // Each pass seeds the queue with the root pair and drains it; the first failing
                // pair ends the job through finishTransfer.
                if (this.state.equals(State.Transferring)) {
                    this.pendingQueue.offer(rootPair);
                    while (!this.pendingQueue.isEmpty()) {
                        SyncTransferJob.TransferPair currentPair = pendingQueue.poll();
                        if (currentPair != null) {
                            result = syncRemoteEntries(currentPair);
                            if (!result.success) {
                                finishTransfer(result);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            {
                if (this.state.equals(State.Transferring)) {
                    this.pendingQueue.offer(rootPair);
                    while (!this.pendingQueue.isEmpty()) {
                        SyncTransferJob.TransferPair currentPair = pendingQueue.poll();
                        if (currentPair != null) {
                            result = syncLocalEntries(currentPair);
                            if (!result.success) {
                                finishTransfer(result);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }

            // Deferred deletions apply only to two-way jobs; one-way jobs never act on
            // remoteDeletes or localDeletes.
            if (this.state.equals(State.Transferring)) {
                result = processPendingDeletes();
                if (!result.success) {
                    finishTransfer(result);
                    return;
                }
            }
        } else if (this.task.direction.equals(SyncJob.SyncDirection.FromRemoteToLocal)) {
            {
                if (this.state.equals(State.Transferring)) {
                    this.pendingQueue.offer(rootPair);
                    while (!this.pendingQueue.isEmpty()) {
                        SyncTransferJob.TransferPair currentPair = pendingQueue.poll();
                        if (currentPair != null) {
                            result = syncRemoteEntries(currentPair);
                            if (!result.success) {
                                finishTransfer(result);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        } else if (this.task.direction.equals(SyncJob.SyncDirection.FromLocalToRemote)) {
            {
                if (this.state.equals(State.Transferring)) {
                    this.pendingQueue.offer(rootPair);
                    while (!this.pendingQueue.isEmpty()) {
                        SyncTransferJob.TransferPair currentPair = pendingQueue.poll();
                        if (currentPair != null) {
                            result = syncLocalEntries(currentPair);
                            if (!result.success) {
                                finishTransfer(result);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // Report the final state
        if (this.state.equals(State.Transferring)) {
            result = new Result2<>(true);
        } else {
            result = new Result2<>(false);
        }
        finishTransfer(result);
    }

    /**
     * One level of the walk: source is always the local folder and destination the matching remote
     * folder, in both passes.
     */
    private static class TransferPair {
        Metadata source;
        Metadata destination;

        TransferPair(Metadata src, Metadata dest) {
            this.source = src;
            this.destination = dest;
        }
    }
}

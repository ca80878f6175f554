/*
 * Copies a set of files and folders from one storage server to another as a single job and reports
 * its progress to listeners. start runs the preparation on its own executor: it checks the
 * parameters, walks folders depth-first while creating the target folders, collects every file
 * into a flat list and sums the byte total. Files whose names already exist in the target are put
 * to the user one dialog at a time. The answers set each node's action, and runTransfers then
 * copies the list on a background job. Each file is uploaded, downloaded, or, when neither side is
 * local storage and the source is not the media store, downloaded to a cache file and then
 * uploaded.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.client.TransferProgress;
import app.common.AppException;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds2;
import app.drive.LocalFileProvider;
import app.drive.MediaStoreScanner;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;
import app.util.Callback;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

/**
 * The state starts as Waiting, becomes Transferring in start, and ends as Finished, Failed or
 * Cancelled. Once the state is Cancelled, setStateAndNotify never replaces it.
 */
public class TransferTask implements TransferItem {
    final Context context;
    /**
     * The list row reads this object through getProgress while the worker updates its counters.
     */
    private final TransferProgress progress = new TransferProgress();
    private final ServerInfo sourceServer;
    private final List<Metadata> sourceFiles;
    private final FileClient sourceConnection;
    private final ServerInfo targetServer;
    private final FileClient targetConnection;
    private final Metadata targetFolder;
    /**
     * Flat list of file nodes in walk order. Folders are never added, and runTransfers copies the
     * files in exactly this order.
     */
    private final List<TransferNode> items = new LinkedList<>();
    /**
     * Set by processConflicts. Each dialog answer calls it, and it either moves to the next
     * question or starts the copy.
     */
    Callback callback = null;
    private String errorMessage;
    private State state = State.Waiting;
    /**
     * Runs the preparation job that start submits. cancel shuts it down, which lets a running job
     * finish but accepts no new submissions.
     */
    private final ExecutorService executor;

    public TransferTask(Context context, ServerInfo sourceServer, List<Metadata> sourceFiles, ServerInfo targetServer, Metadata targetFolder) {
        this.context = context;
        this.sourceServer = sourceServer;
        this.sourceFiles = sourceFiles;
        // Gets a file client for each server up front. No work starts until start is called.
        this.sourceConnection = MetadataHelper.getFileClient(context, sourceServer);
        this.targetServer = targetServer;
        this.targetConnection = MetadataHelper.getFileClient(context, targetServer);
        this.targetFolder = targetFolder;

        // The list row stays blank while progress.currentFile is null, so the first entry is shown
        // before any work starts.
        if (sourceFiles.size() > 0) {
            progress.currentFile = sourceFiles.get(0);
        }

        // A cached pool creates threads on demand. This task submits only its single preparation
        // job to it.
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Clones the source entry and points it into the target. The server id and protocol come from
     * the task's targetFolder field, while the path comes from the targetFolder parameter, e.g.
     * folder path /backup and name a.txt give /backup/a.txt.
     */
    private Metadata buildTargetMetadata(Metadata metadata, Metadata targetFolder) {
        Metadata targetFile = metadata.clone();
        targetFile.setServerId(this.targetFolder.getServerId());
        targetFile.setProtocolType(this.targetFolder.getProtocolType());
        targetFile.setFolder(metadata.isFolder());
        targetFile.setRawPath(FilenameUtils.concat(targetFolder.getPath(), metadata.getName()));

        return targetFile;
    }

    /**
     * Walks a folder depth-first. Folders become child nodes only, and just files go into items.
     * If createFolder gives no target folder, current is null and the whole subtree is left
     * out.
     */
    private void expandFolder(TransferNode item) {
        // The state is checked on entry and after each child, so a cancel stops both this loop and
        // the deeper recursion.
        if (state.equals(State.Cancelled)) return;

        Metadata sourceFolder = item.source;
        if (sourceFolder == null) return;
        Metadata targetFolder = item.current;
        if (targetFolder == null) return;

        List<Metadata> sourceChildren = (List<Metadata>) sourceConnection.listFiles(sourceFolder).data;
        List<Metadata> targetChildren = (List<Metadata>) targetConnection.listFiles(targetFolder).data;

        // If either listing gives no data, this folder contributes no files, although its target
        // folder already exists.
        if (sourceChildren == null || targetChildren == null) return;

        for (Metadata metadata : sourceChildren) {
            if (metadata.isFolder()) {
                TransferNode subItem = new TransferNode();
                subItem.source = metadata;
                // Subfolders are created in the target during the walk, before any conflict
                // question, so they exist even if every file is later skipped.
                Metadata newTargetFile = (Metadata) targetConnection.createFolder(item.current, metadata.getName()).data;
                subItem.target = item.current;
                subItem.current = newTargetFile;
                item.addChild(subItem);
                expandFolder(subItem);
            } else {
                // An indirect copy moves each byte twice, so a 5 MB file adds 10 MB to the total.
                if (isIndirectTransfer()) {
                    //download and upload
                    progress.totalBytes += metadata.getFileSize() * 2;
                } else {
                    progress.totalBytes += metadata.getFileSize();
                }
                TransferNode current = new TransferNode();
                current.source = metadata;
                current.target = item.current;
                Metadata targetFile = buildTargetMetadata(current.source, current.target);
                current.current = targetFile;
                // Files are compared only with the target listing taken before this loop, not with
                // anything created during it.
                current.checked = matchExistingTarget(current, targetChildren);
                item.addChild(current);
                this.items.add(current);
            }
            if (state.equals(State.Cancelled)) break;
        }
    }

    /**
     * Returns the cache folder path with a trailing slash, so a file name can be appended
     * directly.
     */
    private String getTransferCacheDir() {
        File cacheDir = new File(StoragePaths.getTempPath(context) + "/transfer_cache/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getPath() + "/";
    }

    /**
     * Rejects names that would not stay a single entry when appended to a folder path: null,
     * empty, dot, dot-dot, or any name that contains a separator. An accepted name is returned
     * unchanged.
     */
    private static String localFileName(String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
            throw new IOException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Marks a file as a conflict when a non-folder in the target listing has exactly the same
     * name. The comparison is case-sensitive. On a match, the existing target path is stored in
     * the source entry's preview URL.
     */
    private boolean matchExistingTarget(TransferNode item, List<Metadata> targetFiles) {
        if (targetFiles != null && targetFiles.size() > 0) {
            for (Metadata targetFile : targetFiles) {
                if (targetFile.isFolder()) continue;
                if (targetFile.getName().equals(item.source.getName())) {
                    item.source.setPreviewUrl(targetFile.getPath());
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * True only when neither server is local and the source is not the media store. A media store
     * source is read the same way as a local one and never takes the cache route.
     */
    private boolean isIndirectTransfer() {
        return !sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal) &&
                !targetServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal) &&
                !sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeMediaStore);
    }

    /**
     * Returns the error instead of throwing it, so start can report it through setStateAndNotify.
     * A null result means the checks passed.
     */
    private Exception checkParameters() {
        if (sourceServer == null || sourceFiles == null || targetServer == null || targetFolder == null) {
            return new AppException("Missing Parameters!");
        }
        // on the same server the target must be neither a file's own folder nor inside a source
        if (sourceServer.equals(targetServer)) {
            for (Metadata file : sourceFiles) {
                if (file.getParent() != null) {
                    if (file.getParent().equals(targetFolder)) {
                        String errorMessage = context.getString(StringIds.error_invalid_target_folder);
                        return new AppException(errorMessage);
                    }
                }

                // The containment test compares path strings, so a target path equal to a source
                // path or below it counts as inside that source.
                String sourcePath = file.getPath();
                // The trailing slash makes the prefix test stop at a path boundary: source /a/b
                // blocks a target of /a/b/c but not /a/bc.
                String sourcePrefix = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
                if (file.equals(targetFolder) || targetFolder.getPath().equals(sourcePath)
                        || targetFolder.getPath().startsWith(sourcePrefix)) {
                    String errorMessage = context.getString(StringIds.error_invalid_target_folder);
                    return new AppException(errorMessage);
                }
            }
        }
        return null;
    }


    /**
     * Queues every file found in conflict and asks about them one at a time. Each answer either
     * applies its action to all nodes still queued or moves on to the next dialog. When the queue
     * is empty, or after apply-to-all, runTransfers starts on a background job. With no conflicts
     * the first poll gives null, and processNext calls the callback at once.
     */
    private void processConflicts() {
        final Queue<TransferNode> queue = new LinkedList<>();
        for (TransferNode node : items) {
            if (node.checked) {
                queue.add(node);
            }
        }
        this.callback = new Callback() {
            @Override
            public void onResult(Object result) {
                // A null result, sent when no node remains, keeps these defaults and so goes
                // straight to the queue check below.
                boolean applyToAll = false;
                TransferNode.ConflictAction type = TransferNode.ConflictAction.Skip;

                if (result != null && result instanceof Map) {
                    Map<String, Object> dataObj = (Map) result;
                    applyToAll = (boolean) dataObj.get("ApplyToAll");
                    type = (TransferNode.ConflictAction) dataObj.get("ConflictType");
                }

                // The node just answered already got its action from the dialog. Only the nodes
                // still queued receive the type here.
                if (applyToAll) {
                    //apply to all
                    TransferNode node = queue.poll();
                    while (node != null) {
                        node.action = type;
                        node = queue.poll();
                    }

                    BackgroundTasks.runJob(new BackgroundTasks.Job() {
                        @Override
                        public void execute() {
                            runTransfers();
                        }
                    });
                } else {
                    if (queue.size() > 0) {
                        TransferNode node = queue.poll();
                        processNext(node);
                    } else {
                        BackgroundTasks.runJob(new BackgroundTasks.Job() {
                            @Override
                            public void execute() {
                                runTransfers();
                            }
                        });
                    }
                }
            }
        };
        TransferNode node = queue.poll();
        processNext(node);
    }

    /**
     * A null node signals that the queue is empty and is passed straight to the callback.
     * Otherwise the replace dialog is built and shown through BackgroundTasks.runAction. Each
     * button sets node.action and passes that action, together with the apply-to-all box, to the
     * callback.
     */
    private void processNext(final TransferNode node) {
        if (node == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        BackgroundTasks.runAction(new BackgroundTasks.Action() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(context);
                View dialogView = inflater.inflate(ResourceIdsPrimary.dg_replace_file, null);
                final CheckBox chkApplyToAll = dialogView.findViewById(ViewIds2.apply_to_all_checkbox);
                final TextView txtMessage = dialogView.findViewById(ViewIds2.conflict_message_text);
                if (node != null && node.source != null) {
                    String action = context.getResources().getString(StringIds.conflict_message);
                    StringBuilder builder = new StringBuilder(200);
                    builder.append("\"").append(node.source.getName()).append("\" ").append(action);
                    txtMessage.setText(builder.toString());
                }

                // Dismissing the dialog without pressing a button calls none of these listeners,
                // so the chain stops there and runTransfers is not started.
                new AlertDialog.Builder(context)
                        .setTitle(StringIds.conflict_dialog_title)
                        .setView(dialogView)
                        .setNegativeButton(StringIds.replace, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TransferNode.ConflictAction action = TransferNode.ConflictAction.Replace;
                                node.action = action;
                                if (callback != null) {
                                    Map<String, Object> dataObj = new HashMap<>();
                                    dataObj.put("ApplyToAll", chkApplyToAll.isChecked());
                                    dataObj.put("ConflictType", action);
                                    callback.onResult(dataObj);
                                }
                            }
                        }).setPositiveButton(StringIds.keep_both, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TransferNode.ConflictAction action = TransferNode.ConflictAction.KeepBoth;

                        node.action = action;
                        if (callback != null) {
                            Map<String, Object> dataObj = new HashMap<>();
                            dataObj.put("ApplyToAll", chkApplyToAll.isChecked());
                            dataObj.put("ConflictType", action);
                            callback.onResult(dataObj);
                        }
                    }
                }).setNeutralButton(StringIds.skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TransferNode.ConflictAction action = TransferNode.ConflictAction.Skip;

                        node.action = action;
                        if (callback != null) {
                            Map<String, Object> dataObj = new HashMap<>();
                            dataObj.put("ApplyToAll", chkApplyToAll.isChecked());
                            dataObj.put("ConflictType", action);
                            callback.onResult(dataObj);
                        }
                    }
                }).create().show();

            }
        });
    }


    /**
     * Stores the new state and error text unless the task is already cancelled. It then reports to
     * every listener, on the UI thread when the context is an Activity, otherwise through
     * BackgroundTasks.runAction. Every call, including Finished and Cancelled, goes out through
     * onFailed with the current errorMessage, which is null until an error has been recorded.
     */
    private void setStateAndNotify(State state, Exception error) {
        if (!this.state.equals(State.Cancelled)) {
            this.state = state;
            if (error != null) {
                errorMessage = error.getMessage();
            }
        }

        if (this.context != null && this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFailed(TransferTask.this, errorMessage);
                    }
                }
            });
        } else {
            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFailed(TransferTask.this, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Uses the same thread choice as setStateAndNotify. It is called after every progress change,
     * so listeners get many onUpdate calls for each file.
     */
    private void notifyListeners(final TransferItem item) {
        if (this.context != null && this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onUpdate(item);
                    }
                }
            });
        } else {
            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onUpdate(item);
                    }
                }
            });
        }
    }

    /**
     * Copies the files in walk order and stops at the first cancel or failure. A task that ends as
     * Transferring, or still as Waiting, becomes Finished. A failed task sends nothing more from
     * here, because the failure was already reported.
     */
    private void runTransfers() {
        for (TransferNode item : this.items) {
            if (state.equals(State.Cancelled) || state.equals(State.Failed)) {
                break;
            }

            transferItem(item);
        }

        if (state.equals(State.Cancelled)) {
            // Reports the cancelled state again, so listeners hear of it once the loop has
            // stopped.
            setStateAndNotify(this.state, null);
        } else if (state.equals(State.Transferring) || this.state.equals(State.Waiting)) {
            setStateAndNotify(State.Finished, null);
        }
    }

    /**
     * Copies one file node after applying its conflict action. Any exception, including a name
     * rejected by localFileName, marks the task Failed. baseBytes is the running total before this
     * file, so each listener adds its own count to it instead of adding to the last reported
     * value.
     */
    private void transferItem(final TransferNode item) {
        try {
            Metadata sourceFile = item.source;
            progress.currentFile = sourceFile;
            // itemIndex was reset to 0 in start, so the first file reports 1. Skipped files count
            // too.
            progress.itemIndex++;

            notifyListeners(this);

            final long baseBytes = progress.transferredBytes;

            TransferNode.ConflictAction action = item.action;
            // Replace removes the existing file of the same name before the copy. If the listing
            // fails, nothing is deleted and the copy still runs. Between local folders
            // LocalFileProvider.upload replaces it once the source is open, so a gone source
            // leaves it in place.
            boolean localCopy = sourceConnection instanceof LocalFileProvider && targetConnection instanceof LocalFileProvider;
            if (action == TransferNode.ConflictAction.Replace && !localCopy) {
                Result2 result = targetConnection.listFiles(item.target);
                if (result.success) {
                    Metadata matchFile = null;
                    List<Metadata> list = (List) result.data;
                    for (Metadata file : list) {
                        if (file.getName().equals(item.source.getName())) {
                            matchFile = file;
                            break;
                        }
                    }

                    if (matchFile != null) {
                        List<Metadata> toDelete = new ArrayList<>();
                        toDelete.add(matchFile);
                        targetConnection.deleteFiles(toDelete);
                    }
                }
            } else if (action == TransferNode.ConflictAction.KeepBoth) {
                Result2 result = targetConnection.listFiles(item.target);
                if (result.success) {
                    // The unused name is also written into the source entry, because the download
                    // paths below take the target file's name from item.source.
                    String newName = UniqueNameUtil.uniqueName((List) result.data, item.source.getName());
                    item.current.setName(newName);
                    item.current.setRawPath(FilenameUtils.concat(item.target.getPath(), newName));
                    item.source.setName(newName);
                }
            } else if (action == TransferNode.ConflictAction.Skip) {
                // A skipped file adds its size once to the done bytes and is not copied.
                progress.transferredBytes += sourceFile.getFileSize();
                notifyListeners(this);
                return;
            }

            ProgressListener2 downloadListener = new ProgressListener2() {
                @Override
                public void onProgressUpdate(long done, long total) {
                    progress.transferredBytes = baseBytes + done;
                    progress.progressBytes = baseBytes + done;
                    notifyListeners(TransferTask.this);
                }
            };
            // the upload follows a completed download, so its progress starts after the file size
            ProgressListener2 uploadListener = new ProgressListener2() {
                @Override
                public void onProgressUpdate(long done, long total) {
                    progress.transferredBytes = baseBytes + total + done;
                    progress.progressBytes = baseBytes + total + done;
                    notifyListeners(TransferTask.this);
                }
            };


            if (isIndirectTransfer()) {
                //download then upload
                //create temp file and download it
                File tem = new File(getTransferCacheDir() + localFileName(sourceFile.getName()));
                if (tem.exists()) {
                    tem.delete();
                }
                Metadata downloadTarget = new Metadata();
                downloadTarget.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                downloadTarget.setRawPath(tem.getPath());
                downloadTarget.setFolder(false);
                downloadTarget.setName(FilenameUtils.getName(downloadTarget.getPath()));
                downloadTarget.setServerId(item.target.getServerId());
                Result2 result = sourceConnection.download(sourceFile, downloadTarget, downloadListener);
                if (result.success) {
                    // Sets the count to exactly the file size once the download is done, whatever
                    // the listener last reported. For example, a base of 10 MB and a 4 MB file
                    // give 14 MB before the upload starts.
                    progress.transferredBytes = baseBytes + sourceFile.getFileSize();
                    notifyListeners(this);
                } else {
                    setStateAndNotify(State.Failed, result.error);
                    return;
                }

                result = targetConnection.upload(downloadTarget, item.target, uploadListener);
                // The cache file is removed whether or not the upload succeeded.
                if (tem.exists()) {
                    tem.delete();
                }
                if (result.success) {
                    // The same example ends at 10 MB plus twice 4 MB, which is 18 MB.
                    progress.transferredBytes = baseBytes + (sourceFile.getFileSize() * 2);
                    notifyListeners(this);
                } else {
                    setStateAndNotify(State.Failed, result.error);
                }
            } else {
                // With a local or media store source, the target client uploads straight from the
                // source entry, and the download listener reports the progress.
                if (sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal) ||
                        sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeMediaStore)) {

                    Result2 result = targetConnection.upload(item.source, item.target, downloadListener);
                    if (result.success) {
                        progress.transferredBytes = baseBytes + sourceFile.getFileSize();
                        notifyListeners(this);
                    } else {
                        setStateAndNotify(State.Failed, result.error);
                    }
                } else if (targetServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)) {
                    // Called only for its check: an unusable name throws and fails the task before
                    // anything is written.
                    localFileName(item.source.getName());
                    Metadata downloadTarget = item.target.clone();
                    downloadTarget.setName(item.source.getName());
                    downloadTarget.setFolder(false);
                    downloadTarget.setParent(item.target);
                    // For example, "/sdcard/Download" and "a.txt" give "/sdcard/Download/a.txt".
                    downloadTarget.setRawPath(FilenameUtils.concat(item.target.getPath(), item.source.getName()));
                    // current is replaced so that the scanner gets the real downloaded path.
                    item.current = downloadTarget;
                    Result2 result = sourceConnection.download(item.source, downloadTarget, downloadListener);
                    if (result.success) {
                        MediaStoreScanner scanner = new MediaStoreScanner(context);
                        scanner.scanMediaFile(item.current);

                        progress.transferredBytes = baseBytes + sourceFile.getFileSize();
                        notifyListeners(this);
                    } else {
                        setStateAndNotify(State.Failed, result.error);
                    }
                }
            }
        } catch (Exception e) {
            setStateAndNotify(State.Failed, e);
        }
    }

    @Override
    public String getName() {
        return this.errorMessage;
    }

    @Override
    public void cancel() {
        this.state = State.Cancelled;
        if (this.sourceConnection != null) {
            this.sourceConnection.cancel();
        }

        if (this.targetConnection != null) {
            this.targetConnection.cancel();
        }
        this.executor.shutdown();
    }

    @Override
    public void start() {
        this.state = State.Transferring;
        progress.startTime = new Date().getTime();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                notifyListeners(TransferTask.this);


                Exception error = checkParameters();
                if (error != null) {
                    setStateAndNotify(State.Failed, error);
                    return;
                }

                for (Metadata file : sourceFiles) {
                    if (state.equals(State.Cancelled)) return;
                    //upload childrens
                    if (file.isFolder()) {
                        // A top-level folder gets its target folder created first, then the walk
                        // fills items with its files.
                        TransferNode current = new TransferNode();
                        current.source = file;
                        current.target = targetFolder;
                        // A null result means the folder could not be made in the target, and
                        // expandFolder then skips it.
                        Metadata targetFile = (Metadata) targetConnection.createFolder(targetFolder, file.getName()).data;
                        current.current = targetFile;
                        expandFolder(current);
                    } else {
                        if (isIndirectTransfer()) {
                            //download and upload
                            progress.totalBytes += file.getFileSize() * 2;
                        } else {
                            progress.totalBytes += file.getFileSize();
                        }
                        TransferNode item = new TransferNode();
                        item.source = file;
                        item.target = targetFolder;
                        item.current = buildTargetMetadata(item.source, item.target);
                        // Each top-level file lists the target folder again for its own conflict
                        // check.
                        List<Metadata> list = (List<Metadata>) targetConnection.listFiles(targetFolder).data;
                        item.checked = matchExistingTarget(item, list);
                        items.add(item);
                    }
                }

                if (state.equals(State.Cancelled)) {
                    return;
                }

                // fileCount counts only files, not folders. itemIndex restarts here so that
                // transferItem counts from 1.
                progress.fileCount = items.size();
                progress.itemIndex = 0;

                notifyListeners(TransferTask.this);

                if (items.size() > 0) {
                    processConflicts();
                } else {
                    // With nothing to copy, for example only empty folders, the task finishes
                    // without asking any questions.
                    setStateAndNotify(State.Finished, null);
                }
            }
        };
        this.executor.submit(task);
    }

    @Override
    public ServerInfo getDestinationServer() {
        return targetServer;
    }

    /**
     * Filled by setListener, which adds a listener and never replaces one, so each call registers
     * one more.
     */
    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void setListener(Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public TransferProgress getProgress() {
        return this.progress;
    }

    @Override
    public ServerInfo getSourceServer() {
        return this.sourceServer;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public State getState() {
        return state;
    }
}

/*
 * Copies or moves a list of source items into a destination folder, on another server or the same
 * one, working on an executor thread. start validates the inputs and walks the sources
 * depth-first, creating destination folders at once and queuing a TransferNode per file, flagged
 * when a same-named file already sits at its target. Flagged nodes go to the user one at a time
 * through ConflictDialog, whose listeners drive conflictCallback; when the queue empties or
 * apply-to-all is chosen, finishTransfer copies each file, rechecks cross-share copies and deletes
 * sources unless anything was skipped. state, progress and errorMessage are shared across threads
 * and reported to listeners.
 */
package app.transfer;

import android.app.Activity;
import android.content.Context;

import app.common.AppException;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.prefs.BackgroundTasks;
import app.prefs.StoragePaths;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.client.TransferProgress;
import app.transfer.TransferNode.ConflictAction;
import app.util.Callback;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

public class TransferTask2 implements TransferItem{

    /**
     * Package-private so ConflictDialog can inflate views and read resources with it; when it is
     * an Activity, listener callbacks run on its UI thread.
     */
    final Context context;
    private final ServerInfo sourceServer;
    private final List<Metadata> sourceFiles;
    private final FileClient sourceClient;
    private final ServerInfo destServer;
    private final Metadata destFolder;
    private final FileClient destClient;
    private final ExecutorService executor;
    private final TransferProgress progress = new TransferProgress();
    /**
     * Last recorded error text, set only in updateState when an error is given, returned by
     * getName and passed to each listener callback.
     */
    private String errorMessage;

    /**
     * Holds only file nodes, in the depth-first order they were found; folder nodes hang off their
     * parents as children and are never transferred themselves.
     */
    private final List<TransferNode> transferItems = new LinkedList<TransferNode>();
    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Goes from Waiting to Transferring in start, then to Finished or Failed; once cancel sets
     * Cancelled, updateState never overwrites it.
     */
    private State state = State.Waiting;
    /**
     * Set by transferItem as soon as any node is skipped, and it then stops finishTransfer from
     * deleting any source item.
     */
    private boolean skipAll = false;
    //used to move on to the next item in conflicts
    Callback conflictCallback = null;

    @Override
    public String getName(){
        return errorMessage;
    }

    public TransferTask2(Context context, ServerInfo sourceServer, List<Metadata> sourceFiles, ServerInfo destServer, Metadata destFolder) {
        this.context = context;
        this.sourceServer = sourceServer;
        this.sourceFiles = sourceFiles;
        // Each side gets its client from MetadataHelper; cancel checks both for null before
        // cancelling them.
        this.sourceClient = MetadataHelper.getFileClient(context, sourceServer);

        this.destServer = destServer;
        this.destFolder = destFolder;
        this.destClient = MetadataHelper.getFileClient(context, destServer);

        // Seeds currentFile so listeners have a file to show before the first transfer; an empty
        // list leaves it unset.
        if (this.sourceFiles.size() > 0) {
            this.progress.currentFile = this.sourceFiles.get(0);
        }

        // start submits one task to this pool and cancel shuts it down.
        this.executor = Executors.newCachedThreadPool();
    }

    @Override
    public void cancel() {
        // Setting the state first lets the scanning loops and finishTransfer see Cancelled at
        // their next check; shutdown does not interrupt a running task, so those checks are what
        // stop it.
        this.state = State.Cancelled;

        if (this.sourceClient != null) {
            this.sourceClient.cancel();
        }

        if (this.destClient != null) {
            this.destClient.cancel();
        }

        this.executor.shutdown();
    }

    @Override
    public void start() {
        this.state = State.Transferring;
        // startTime is taken on the caller's thread, before the background task is queued.
        this.progress.startTime = new Date().getTime();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                notifyListeners(TransferTask2.this);

                // Validation runs on the executor thread after a first update, so listeners
                // already see Transferring when a failure is reported.
                final Exception paramsException = validateParams();
                if(paramsException != null){
                    updateState(State.Failed, paramsException);
                    return;
                }

                for (Metadata item : sourceFiles) {
                    if (state.equals(State.Cancelled)) {
                        return;
                    }

                    // Folders are created at the destination now, before any conflict prompt, and
                    // scanDirectory collects their contents.
                    if (item.isFolder()) {
                        TransferNode node = new TransferNode();
                        node.source = item;
                        node.target = destFolder;
                        node.current = (Metadata) destClient.createFolder(destFolder, item.getName()).data;

                        scanDirectory(node);
                    } else {
                        // Example: a 10-byte file copied across shares with neither side local
                        // adds 20, once for the download to the cache and once for the upload; any
                        // other case adds 10.
                        if(isCrossShare()
                                && !sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)
                                && !destServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)){
                            //different protocols get downloaded and uploaded, so count twice
                            progress.totalBytes += item.getFileSize()*2;
                        }else{
                            progress.totalBytes += item.getFileSize();
                        }

                        TransferNode node = new TransferNode();
                        node.source = item;
                        node.target = destFolder;
                        node.current = buildTargetMetadata(node.source, node.target);

                        // Each top-level file lists destFolder again to decide whether a
                        // same-named file is already there.
                        List<Metadata> destFiles = (List<Metadata>) destClient.listFiles(destFolder).data;
                        node.checked = findExistingMatch(node, destFiles);
                        transferItems.add(node);
                    }
                }

                // A cancel during scanning returns here, skipping the conflict step, and this task
                // sends no final listener update.
                if (state.equals(State.Cancelled)) {
                    return;
                }

                //check for conflicts before start processing the transfer items
                progress.fileCount = transferItems.size();
                // fileCount counts files only; transferItem raises itemIndex before each one, so
                // it runs from 1 to fileCount.
                progress.itemIndex = 0;
                notifyListeners(TransferTask2.this);

                if(transferItems.size() > 0){
                    startConflictResolution();
                }
                else {
                    // With nothing to copy, for example only empty folders, the task finishes at
                    // once and no source is deleted.
                    updateState(State.Finished, null);
                }
            }
        };

        this.executor.submit(task);
    }

    /**
     * Recursively mirrors one source folder: child folders are created under node.current and
     * scanned in turn, while files become nodes added both under their parent and to
     * transferItems. A missing destination folder or a null listing on either side skips that
     * subtree without an error.
     */
    private void scanDirectory(TransferNode node) {
        if (state.equals(State.Cancelled)) {
            return;
        }

        Metadata sourceItem = node.source;
        Metadata destItem = node.current;
        if (sourceItem == null || destItem == null) {
            return;
        }

        List<Metadata> childFiles = (List<Metadata>) this.sourceClient.listFiles(sourceItem).data;
        List<Metadata> destChildFiles = (List<Metadata>) this.destClient.listFiles(destItem).data;

        if (childFiles == null || destChildFiles == null) {
            return;
        }

        for (Metadata subItem : childFiles) {
            if (!state.equals(State.Cancelled)) {
                if (subItem.isFolder()) {
                    TransferNode newNode = new TransferNode();
                    newNode.source = subItem;
                    // If createFolder yields no metadata, the recursive call below returns at once
                    // and this folder's contents are not collected.
                    newNode.current = (Metadata) destClient.createFolder(destItem, subItem.getName()).data;
                    newNode.target = destItem;
                    node.addChild(newNode);

                    scanDirectory(newNode);
                } else {
                    //increase the progress total in case we are copying between different protocols which downloads and uploads
                    if(isCrossShare()
                            && !sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)
                            && !destServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)){
                        // Same doubling rule as for top-level files in start, so totalBytes agrees
                        // with what transferItem later counts.
                        progress.totalBytes += subItem.getFileSize()*2;
                    }else{
                        progress.totalBytes += subItem.getFileSize();
                    }

                    TransferNode newNode = new TransferNode();
                    newNode.source = subItem;
                    newNode.target = destItem;
                    newNode.current = buildTargetMetadata(newNode.source, newNode.target);
                    // Matches against the destination listing taken once for this whole directory.
                    newNode.checked = findExistingMatch(newNode, destChildFiles);
                    node.addChild(newNode);
                    transferItems.add(newNode);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Clones the source, points it at destFolder's server and protocol, and joins target path and
     * source name; for example, target /docs and name a.txt give /docs/a.txt.
     */
    private Metadata buildTargetMetadata(Metadata source, Metadata target) {
        Metadata clone = source.clone();

        clone.setServerId(destFolder.getServerId());
        clone.setProtocolType(destFolder.getProtocolType());
        clone.setFolder(source.isFolder());
        String combined = FilenameUtils.concat(target.getPath(), source.getName());
        clone.setRawPath(combined);

        return clone;
    }

    /**
     * Confirms an item arrived by listing its target folder for an entry whose name matches
     * ignoring case and whose size equals the source size; after a KeepBoth rename the source
     * already carries the new name.
     */
    private boolean existsInDestination(TransferNode transferItem) {
        boolean exists = false;
        Metadata item = transferItem.source;

        List<Metadata> fileList = (List<Metadata>) destClient.listFiles(transferItem.target).data;
        for (Metadata file : fileList) {
            if (item.getName().equalsIgnoreCase(file.getName())
                    && item.getFileSize() == file.getFileSize()) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Flags a conflict when a non-folder entry has exactly the source name, case included; a null
     * or empty listing means no conflict. On a match the existing entry's path is stored on the
     * source through setPreviewUrl.
     */
    private boolean findExistingMatch(TransferNode node, List<Metadata> targetItems) {
        boolean matched = false;
        if (targetItems != null
                && targetItems.size() > 0) {
            for (Metadata existing : targetItems) {
                if (!existing.isFolder() && existing.getName().equals(node.source.getName())) {
                    node.source.setPreviewUrl(existing.getPath());
                    matched = true;
                    break;
                }
            }
        }

        return matched;
    }

    /**
     * Returns the text before the first slash: share/dir/f.txt gives share, /share/dir gives an
     * empty string, and a path of only slashes, which splits into nothing, comes back unchanged.
     */
    private String firstPathSegment(String path) {
        String[] segments = path.split("/");
        if (segments.length > 0) {
            return segments[0];
        } else {
            return path;
        }
    }

    /**
     * Different servers always count as separate shares. On one Samba server, the first path
     * segments of the first source and of destFolder decide, compared ignoring case; an empty
     * source list leaves null, which never matches, so it counts as cross-share. Any other
     * protocol on one server is never cross-share.
     */
    private boolean isCrossShare() {
        if (sourceServer.equals(destServer)) {
            // For SMB, check if source and destination are on same share
            if (sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeSamba)) {
                String sourceFirstPath = null;
                if (sourceFiles.size() > 0) {
                    sourceFirstPath = firstPathSegment(sourceFiles.get(0).getPath());
                }

                String destFirstPath = firstPathSegment(destFolder.getPath());
                if (!destFirstPath.equalsIgnoreCase(sourceFirstPath)) {
                    return true;
                }
            }
            // if we get here its a different protocol or its SMB on the same share
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the exception instead of throwing it so start can fail the task through updateState;
     * null means the inputs passed.
     */
    private Exception validateParams() {
        if (sourceServer == null ||
                sourceFiles == null ||
                destServer == null ||
                destFolder == null) {
            return new AppException("Missing Parameters!");
        } else {
            // Within one share, a folder must not end up inside itself. A source is rejected if it
            // already sits in destFolder, is destFolder, or the destination path lies at or below
            // it, such as source /a/b with destination /a/b/c.
            if (!isCrossShare()) {
                for (Metadata source : this.sourceFiles) {
                    String sourcePath = source.getPath();
                    // The added slash keeps siblings apart: source /a/b with destination /a/bc
                    // does not match the prefix /a/b/.
                    String sourcePrefix = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
                    if (source.getParent() != null && source.getParent().equals(this.destFolder)
                            || source.equals(this.destFolder)
                            || this.destFolder.getPath().equals(sourcePath)
                            || this.destFolder.getPath().startsWith(sourcePrefix)) {
                        return new AppException(context.getString(ResourceIdsPrimary.errorTargetInsideSource));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Queues the flagged nodes in transferItems order and installs the callback that each dialog
     * answer drives. A null answer, which processNext sends when the queue is empty, counts as no
     * apply-to-all, so with no conflicts the first processNext call leads straight to
     * finishTransfer.
     */
    private void startConflictResolution() {
        // attempt to resolve conflicts
        final Queue<TransferNode> conflicts = new LinkedList<TransferNode>();
        for (TransferNode node : this.transferItems) {
            if (node.checked) {
                conflicts.add(node);
            }
        }

        // set a callback that calls the next conflict in queue
        // or finish transfer if the queue is empty
        this.conflictCallback = new Callback() {
            @Override
            public void onResult(Object data) {
                boolean applyToAll = false;
                ConflictAction conflictType = ConflictAction.Skip;
                if(data != null && data instanceof Map){
                    Map<String, Object> response = (Map<String, Object>)data;
                    // The three button listeners put both keys; a null or non-map answer keeps the
                    // defaults set above.
                    applyToAll = (boolean) response.get("ApplyToAll");
                    conflictType = (ConflictAction) response.get("ConflictType");
                }
                if(applyToAll){
                    // if apply to all is clicked
                    // apply to all conflicts and
                    // complete transfer
                    TransferNode next = conflicts.poll();
                    while(next != null){
                        next.action = conflictType;
                        next = conflicts.poll();
                    }
                    // finishTransfer is handed to BackgroundTasks.runJob rather than run inside
                    // the dialog's click handler.
                    BackgroundTasks.runJob(new BackgroundTasks.Job(){
                        @Override
                        public void execute(){
                            finishTransfer();
                        }
                    });
                }
                else{
                    if(conflicts.size() > 0){
                        processNext(conflicts.poll());
                    }
                    else{
                        //finish transfer
                        BackgroundTasks.runJob(new BackgroundTasks.Job(){
                            @Override
                            public void execute(){
                                finishTransfer();
                            }
                        });
                    }
                }
            }
        };

        // process the first conflict in queue
        processNext(conflicts.poll());
    }

    /**
     * Shows a dialog for the given node; the flow only moves on when one of its button listeners
     * calls conflictCallback. A null node means the queue is empty, so the callback finishes the
     * transfer.
     */
    private void processNext(TransferNode node) {
        if (node != null) {
            BackgroundTasks.runAction(new ConflictDialog(this, node));
        } else {
            Callback callback = this.conflictCallback;
            if (callback != null) {
                callback.call(null);
            }
        }
    }

    /**
     * Transfers each file in order and stops at the first Cancelled or Failed state. Only if the
     * state is still Transferring or Waiting afterwards are sources deleted and Finished reported;
     * after a failure the sources stay in place.
     */
    private void finishTransfer() {
        for (TransferNode node : this.transferItems) {
            if (!this.state.equals(State.Cancelled) && !this.state.equals(State.Failed)) {
                transferItem(node);

                // verify that the item arrived at the destination
                if (isCrossShare() && node.action != ConflictAction.Skip) {
                    // Only cross-share copies that were not skipped are checked again by listing
                    // the destination. The first missing item fails the task.
                    boolean exists = existsInDestination(node);
                    if (!exists) {
                        String message = String.format(this.context.getString(ResourceIdsPrimary.errorFileNotTransferred), node.source.getName());
                        updateState(State.Failed, new AppException(message));
                        break;
                    }
                }
            } else {
                break;
            }
        }

        if (this.state.equals(State.Cancelled)) {
            // updateState keeps Cancelled as it is, so this call only tells the listeners.
            updateState(this.state, null);
        } else if (this.state.equals(State.Transferring) || this.state.equals(State.Waiting)) {
            // A single skipped item keeps every source. With the same server id only top-level
            // source folders are deleted; across servers every source item is deleted.
            if(!skipAll){
                if (this.sourceServer.getId().equals(this.destServer.getId())) {
                    List<Metadata> deleteList = new ArrayList<Metadata>();
                    for (Metadata sourceItem : this.sourceFiles) {
                        if (sourceItem.isFolder()) {
                            deleteList.add(sourceItem);
                        }
                    }
                    if(!deleteList.isEmpty()){
                        this.sourceClient.deleteFiles(deleteList);
                    }
                } else {
                    this.sourceClient.deleteFiles(this.sourceFiles);
                }
            }

            updateState(State.Finished, null);
        }
    }

    /**
     * Stores the new state, and the error text if one is given, unless the task is cancelled; an
     * earlier message survives a later call without an error. Then it calls onFailed on every
     * listener with errorMessage for any state, Finished included.
     */
    private void updateState(State state, Exception error) {
        if (!this.state.equals(State.Cancelled)) {
            this.state = state;
            if (error != null) {
                this.errorMessage = error.getMessage();
            }
        }

        // An Activity context runs the listener calls on its UI thread; any other context goes
        // through BackgroundTasks.runAction.
        if (this.context != null && this.context instanceof Activity) {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFailed(TransferTask2.this, errorMessage);
                    }
                }
            });
        } else {
            BackgroundTasks.runAction(new BackgroundTasks.Action(){
                @Override
                public void run(){
                    for (Listener listener : listeners) {
                        listener.onFailed(TransferTask2.this, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Uses the same dispatch as updateState but calls onUpdate with the given item; progress
     * callbacks reach it many times per file.
     */
    private void notifyListeners(TransferItem item) {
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
     * Example: a temp path /t gives /t/transfer_cache/. File drops the trailing slash, so it is
     * added back and callers can append a file name directly.
     */
    private String getCacheDirectory() {
        String path = new StringBuilder()
                .append(StoragePaths.getTempPath(this.context))
                .append("/transfer_cache/")
                .toString();

        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        path = new StringBuilder()
                .append(dir.getPath())
                .append("/")
                .toString();

        return path;
    }

    /**
     * Rejects null, empty, . and .., and any name whose last part differs from the whole, such as
     * a/b, which File reduces to b; the thrown AppException is caught in transferItem and fails
     * the task.
     */
    private static String checkedFileName(String name) throws AppException {
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)
                || !name.equals(new File(name).getName())) {
            throw new AppException("Invalid file name: " + name);
        }
        return name;
    }

    /**
     * Handles one file node: applies its conflict action, then copies it by one of four paths and
     * advances progress. Each failure, thrown or returned, becomes Failed through updateState, and
     * finishTransfer sees that before the next item.
     */
    private void transferItem(final TransferNode node) {
        try {
            Metadata source = node.source;
            progress.currentFile = source;
            ++progress.itemIndex;
            notifyListeners(this);

            // Replace deletes the first destination entry whose name equals the source name
            // exactly; if the listing fails, the copy still goes ahead with nothing deleted.
            if (node.action == ConflictAction.Replace) {
                Result2 result = destClient.listFiles(node.target);
                if (result.success) {
                    for (Metadata file : (List<Metadata>) result.data) {
                        if (file.getName().equals(node.source.getName())) {
                            List<Metadata> deleteList = new ArrayList<Metadata>();
                            deleteList.add(file);
                            destClient.deleteFiles(deleteList);
                            break;
                        }
                    }
                }
            } else if (node.action == ConflictAction.KeepBoth) {
                // The unique name goes into both node.current and node.source, so later steps,
                // existsInDestination included, use it.
                Result2 result = destClient.listFiles(node.target);
                if (result.success) {
                    String uniqueName = UniqueNameUtil.uniqueName((List<Metadata>) result.data, node.source.getName());
                    node.current.setName(uniqueName);
                    String uniquePath = FilenameUtils.concat(node.target.getPath(), uniqueName);
                    node.current.setRawPath(uniquePath);
                    node.source.setName(uniqueName);
                }
            } else if (node.action == ConflictAction.Skip) {
                // Skip counts the file as done with the same weight it was given in totalBytes, so
                // progress still reaches the total, and it returns before any copy.
                this.skipAll = true;
                if(this.isCrossShare()){
                    if(this.sourceServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)
                            || this.destServer.getProtocol().equals(StorageProtocol.ProtocolTypeLocal)){
                        this.progress.transferredBytes += source.getFileSize();
                    }
                    else{
                        this.progress.transferredBytes += source.getFileSize()*2;
                    }
                }
                else{
                    this.progress.transferredBytes += source.getFileSize();
                }
                notifyListeners(this);
                return;
            }

            // Bytes done before this file; both listeners add to it, so progress never drops back
            // to zero between files.
            final long startBytes = this.progress.transferredBytes;
            final ProgressListener2 progressListener = new ProgressListener2() {
                @Override
                public void onProgressUpdate(long bytesComplete, long total) {
                    progress.transferredBytes = startBytes + bytesComplete;
                    progress.currentProgress = startBytes + bytesComplete;
                    notifyListeners(TransferTask2.this);
                }
            };

            // Example: with startBytes 100 and a 10-byte file, the download reports 100 to 110, an
            // upload at 4 of a total of 10 reports 114, and the success step sets 120.
            final ProgressListener2 uploadProgressListener = new ProgressListener2() {
                @Override
                public void onProgressUpdate(long bytesComplete, long total) {
                    progress.transferredBytes = startBytes + total + bytesComplete;
                    progress.currentProgress = startBytes + total + bytesComplete;
                    notifyListeners(TransferTask2.this);
                }
            };

            if (isCrossShare()) {
                Result2 result;
                // A local source is uploaded directly and a local target is downloaded into
                // directly; both count the file once.
                if (node.source.getProtocolType() == StorageProtocol.ProtocolTypeLocal) {
                    result = destClient.upload(node.source, node.target, progressListener);
                    if (result.success) {
                        progress.transferredBytes = startBytes + source.getFileSize();
                        notifyListeners(TransferTask2.this);
                    } else {
                        updateState(State.Failed, result.error);
                    }
                } else if (node.target.getProtocolType() == StorageProtocol.ProtocolTypeLocal) {
                    // The local file keeps the source name inside node.target, and node.current is
                    // replaced with it.
                    String fileName = checkedFileName(node.source.getName());
                    Metadata toFile = node.target.clone();
                    toFile.setName(fileName);
                    toFile.setFolder(false);
                    toFile.setParent(node.target);
                    toFile.setRawPath(FilenameUtils.concat(node.target.getPath(), fileName));
                    node.current = toFile;

                    result = sourceClient.download(node.source, toFile, progressListener);
                    if (result.success) {
                        progress.transferredBytes = startBytes + source.getFileSize();
                        notifyListeners(TransferTask2.this);
                    } else {
                        updateState(State.Failed, result.error);
                    }
                } else {
                    // download to a local cache file, then upload it to the destination
                    String cachePath = this.getCacheDirectory() + checkedFileName(source.getName());
                    File cache = new File(cachePath);
                    // A leftover cache file with the same name is removed before the download.
                    if(cache.exists()){
                        cache.delete();
                    }

                    Metadata toFile = new Metadata();
                    toFile.setProtocolType(StorageProtocol.ProtocolTypeLocal);
                    toFile.setRawPath(cache.getPath());
                    toFile.setFolder(false);
                    toFile.setName(FilenameUtils.getName(toFile.getPath()));
                    toFile.setServerId(node.target.getServerId());

                    result = sourceClient.download(source, toFile, progressListener);
                    if (result.success) {
                        progress.transferredBytes = startBytes + source.getFileSize();
                        notifyListeners(TransferTask2.this);

                        Result2 uploadResult = destClient.upload(toFile, node.target, uploadProgressListener);
                        // The cache copy is removed whether or not the upload succeeded.
                        if(cache.exists()){
                            cache.delete();
                        }

                        if (uploadResult.success) {
                            progress.transferredBytes = startBytes + source.getFileSize() * 2;
                            notifyListeners(TransferTask2.this);
                        } else {
                            updateState(State.Failed, uploadResult.error);
                        }
                    } else {
                        updateState(State.Failed, result.error);
                    }
                }
            } else {
                // On one share the file is moved into node.target with sourceClient.move, one item
                // per call, and counted once.
                List<Metadata> sources = new ArrayList<Metadata>();
                sources.add(node.source);
                Result2 result = sourceClient.move(sources, node.target);
                if (result.success) {
                    progress.transferredBytes = startBytes + source.getFileSize();
                    notifyListeners(TransferTask2.this);
                } else {
                    updateState(State.Failed, result.error);
                }
            }
        } catch (Exception ex) {
            // Catches thrown errors, including the AppException from checkedFileName, and fails
            // the task with their message.
            updateState(State.Failed, ex);
        }
    }

    @Override
    public ServerInfo getDestinationServer() {
        return this.destServer;
    }

    @Override
    public void setListener(Listener listener) {
        // Adds rather than replaces, so each call registers one more listener, and one added twice
        // gets every event twice.
        this.listeners.add(listener);
    }

    @Override
    public TransferProgress getProgress() {
        // Returns the live object, which the transfer thread keeps changing while it runs.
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
        return this.state;
    }

}

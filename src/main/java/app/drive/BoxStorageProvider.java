/*
 * Implements the app's storage operations against Box through the Box Android SDK, turning Box
 * items into Metadata whose raw path is the Box item id. Most operations first obtain an
 * authenticated BoxSession from getSession, which builds one from the tokens stored in the
 * ServerInfo extras, blocks until authentication finishes and caches the session in a static map.
 * signIn runs the SDK login, saves the user id and tokens in a ServerInfo and adds it to the
 * repository; signOut removes the cached session and logs it out. Results are wrapped in Result2,
 * with most exceptions caught and returned as failures.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;

import app.about.MainCallback;
import app.common.AppConstants;
import app.common.StorageProtocol;
import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.storage.ServerRepository;
import app.util.FileHelper;
import app.util.Utils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiSearch;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequestsFile;
import com.box.androidsdk.content.requests.BoxRequestsFolder;
import com.box.androidsdk.content.requests.BoxResponse;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class BoxStorageProvider extends StorageProvider {

    static {
        // Sets the SDK's global client id, secret and redirect URL once, when the class loads,
        // before this class creates any session.
        BoxConfig.CLIENT_ID = AppConstants.apiKey;
        BoxConfig.CLIENT_SECRET = AppConstants.apiSecret;
        BoxConfig.REDIRECT_URL = AppConstants.baseUrl;
    }

    /**
     * Converts a Box item into Metadata. It returns null for items that are neither a folder nor a
     * file, and also when any getter throws; a missing modified date, for example, makes getTime
     * throw a NullPointerException, which the catch turns into null. Callers skip null results.
     */
    private Metadata toMetadata(BoxItem item) {
        if(item == null) return null;

        Metadata md = new Metadata();
        try {
            md.setProtocolType(StorageProtocol.ProtocolTypeBox);
            md.setName(item.getName());
            // The Box id is stored as the raw path, and the request methods below pass an item's
            // path back to Box as its id.
            md.setRawPath(item.getId());
            if("folder".equalsIgnoreCase(item.getType())) {
                md.setFolder(true);
            } else if(!"file".equalsIgnoreCase(item.getType())) {
                /* not supported. */
                return null;
            } else {
                md.setFolder(false);
            }
            md.setModifiedTime(item.getModifiedAt().getTime());
            // Size can be null, so it is set only when present and the Metadata default is kept
            // otherwise.
            if(item.getSize() != null)
                md.setFileSize(item.getSize());
            md.setServerId(serverInfo.getId());
        } catch (Exception e) {
            return null;
        }
        return md;
    }

    /**
     * A process-wide cache of authenticated sessions, keyed by Box user id or by the server id
     * when no user id is stored. Every access synchronizes on the map itself because HashMap is
     * not thread-safe.
     */
    private static HashMap<String, BoxSession> sessions = new HashMap<>();

    private BoxSession getSession() {
        // When no user id is stored, the server id becomes the cache key, so a session is still
        // cached once per server.
        String key = serverInfo.getExtras().get("BOX_USER_ID_KEY");
        if(key == null) {
            Utils.logDebug("[DEBUG] ERROR: BOX need uid");
            key = serverInfo.getId();
        }
        BoxSession cached;
        synchronized (sessions) {
            cached = sessions.get(key);
        }
        // A cache hit returns at once, with no new authentication.
        if(cached != null) {
            return cached;
        } else {
            final String cacheKey = key;
            // A new monitor is made for each call and is shared only by this thread and the
            // authentication callback below. It lets the caller wait for the asynchronous result.
            final Object lock = new Object();
            synchronized (lock) {
                String _token = serverInfo.get2("BOX_ACCESS_TOKEN_KEY");
                String _refresh = serverInfo.get2("BOX_REFRESH_TOKEN_KEY");

                // The session is built from the stored user id as read, not from the fallback
                // cacheKey used for caching.
                BoxSession session = new BoxSession(context, serverInfo.getExtras().get("BOX_USER_ID_KEY"));
                BoxAuthentication.BoxAuthenticationInfo authInfo = session.getAuthInfo();

                // The tokens stored by signIn under the same extras keys are put on the session's
                // auth info before authenticate runs.
                authInfo.setRefreshToken(_refresh);
                authInfo.setAccessToken(_token);
                session.authenticate(getContext(), new BoxFutureTask.OnCompletedListener<BoxSession>() {
                    @Override
                    public void onCompleted(BoxResponse<BoxSession> result) {
                        try {
                            // Only a successful response that carries a session is cached. On
                            // failure the error is logged and nothing is cached.
                            if (result != null && result.isSuccess() && result.getResult() != null) {
                                BoxSession session = result.getResult();
                                if (session != null) {
                                    synchronized (sessions) {
                                        sessions.put(cacheKey, session);
                                    }
                                }
                            } else {
                                // If result itself is null, this line throws, and the catch below
                                // logs the exception.
                                Exception e = result.getException();
                                if(e != null) {
                                    Utils.logThrowable(e);
                                }
                            }
                        } catch (Exception e) {
                            Utils.logThrowable(e);
                        } finally {
                            // notifyAll runs in finally, so the waiting caller wakes after
                            // success, failure or an exception alike.
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
                try {
                    // Blocks until the callback notifies. An interrupt also ends the wait, and it
                    // is swallowed.
                    lock.wait();
                } catch (InterruptedException ignored) { }
            }

            // The session is read from the cache, not taken from the callback. So null is returned
            // when authentication failed or when the wait ended before anything was cached.
            synchronized (sessions) {
                return sessions.get(cacheKey);
            }
        }
    }

    /**
     * Set while upload retries once after a 409 conflict, so that the recursive call fails instead
     * of retrying again. The flag is instance state shared by every upload on this provider.
     */
    private boolean conflictRetry = false;

    public BoxStorageProvider(Context context, ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        this.context = context;
    }

    /**
     * Starts the SDK login on a brand-new session. The callback collects the user id, login name
     * and tokens into a ServerInfo and saves it as a server. Failures are shown as error dialogs
     * through BackgroundTasks.
     */
    public void signIn() {
         new BoxSession(context).authenticate(context, new BoxFutureTask.OnCompletedListener<BoxSession>() {
                @Override
                public void onCompleted(BoxResponse<BoxSession> result) {
                    if (result != null && result.isSuccess()) {
                        Utils.logDebug("Box login succ");

                        // The user id may not be set right after a successful login, so this polls
                        // up to 20 times at 500 ms, about 10 s in all. It then continues whether
                        // or not the id arrived.
                        int retry = 20;
                        // wait for user info
                        try {
                            while( (result.getResult() == null ||
                                    result.getResult().getUserId() == null) && retry > 0) {
                                Thread.sleep(500);
                                retry--;
                            }
                        } catch (InterruptedException e) {
                        }

                        // A provider created without a ServerInfo gets a new one here, and it
                        // becomes this provider's serverInfo.
                        if (serverInfo == null) {
                            serverInfo = new ServerInfo();
                        }

                        try {
                            BoxSession session = result.getResult();
                            String userId = result.getResult().getUserId();
                            BoxApiUser api = new BoxApiUser(session);
                            BoxUser response = api.getCurrentUserInfoRequest().send();

                            // The account login is preferred as the display name; the user id is
                            // the fallback when the user-info request gives no login.
                            String uName = userId;
                            if (response != null && response.getLogin() != null) {
                                uName = response.getLogin();
                            }
                            ServerInfo s = serverInfo;
                            s.setProtocol(StorageProtocol.ProtocolTypeBox);
                            // Nothing is saved unless there is a name and the session has auth
                            // info. In that case the server gets a random UUID, so each successful
                            // sign-in produces a server with a fresh id.
                            if (!Utils.isNullOrEmpty(uName) && session.getAuthInfo() != null) {
                                s.setId(UUID.randomUUID().toString());
                                s.setName(uName);
                                s.getExtras().put("BOX_USER_ID_KEY", userId);
                                String _token = session.getAuthInfo().accessToken();
                                String _refresh = session.getAuthInfo().refreshToken();
                                s.getExtras().put("BOX_ACCESS_TOKEN_KEY", _token);
                                s.getExtras().put("BOX_REFRESH_TOKEN_KEY", _refresh);
                                ServerRepository srM = new ServerRepository(getContext());
                                srM.addServer(s);

                                // refresh server list
                                BackgroundTasks.runAction(() -> {
                                    // The server list is refreshed only when the current context
                                    // implements MainCallback.
                                    Context context = getContext();
                                    if (context != null && context instanceof MainCallback) {
                                        MainCallback mc = (MainCallback) context;
                                        mc.refreshServerList();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Failures of the user-info request or of saving are logged and
                            // reported in a dialog with the exception message.
                            Utils.logThrowable(e);

                            BackgroundTasks.runAction(() ->
                                    Utils.showDialogAsync(getContext(), "Error", "Failed to signed in Box.\n" + e.getMessage()));
                        }
                    } else {
                        BackgroundTasks.runAction(() ->
                                Utils.showDialogAsync(getContext(), "Error", "Failed to sign in Box"));
                    }
                }
            });
    }

    /**
     * Removes this server's cached session and logs it out through the SDK. Nothing happens when
     * no session is cached, and every error is ignored. The tokens stored in ServerInfo are not
     * touched here.
     */
    public void signOut() {
        try {
            String key = serverInfo.getExtras().get("BOX_USER_ID_KEY");
            BoxSession session;
            synchronized (sessions) {
                // The lookup uses the stored user id, the same key getSession uses when that id is
                // present.
                session = sessions.remove(key);
            }
            if(session != null) {
                BoxAuthentication.getInstance().logout(session);
            }
        } catch (Exception ignore) { }
    }

    /**
     * Sends an update request through the folder or the file API, chosen by isFolder, then writes
     * the id Box returns back into md. Any error gives a failed Result2 that carries the
     * exception.
     */
    @Override
    public Result2<Void> rename(Metadata md, String name) {
        try {
            BoxItem resource;

            if(md.isFolder()) {
                BoxApiFolder fApi = new BoxApiFolder(getSession());
                BoxRequestsFolder.UpdateFolder req = fApi.getUpdateRequest(md.getPath());
                req.setName(name);
                BoxFolder result = req.send();
                resource = result;
            } else {
                BoxApiFile fApi = new BoxApiFile(getSession());
                BoxRequestsFile.UpdateFile req = fApi.getUpdateRequest(md.getPath());
                req.setName(name);
                BoxFile result = req.send();
                resource = result;
            }
            // Both branches set resource from the request's reply, so the id always comes from
            // whichever request ran.
            md.setRawPath(resource.getId());
        } catch (Exception e) {
            return new Result2<>(false, e);
        }
        return new Result2<>();
    }

    /**
     * Moves each item by setting its parent id to dest's path, with one request and a fresh API
     * object per item. The first error stops the loop; items already moved stay moved, and the
     * failed result carries no exception.
     */
    @Override
    public Result2<Void> move(List<Metadata> srcFiles, Metadata dest) {
        try {
            for(Metadata md : srcFiles) {
                if(md.isFolder()) {
                    BoxApiFolder fApi = new BoxApiFolder(getSession());
                    BoxRequestsFolder.UpdateFolder req = fApi.getUpdateRequest(md.getPath());
                    req.setParentId(dest.getPath());
                    BoxFolder result = req.send();
                    md.setRawPath(result.getId());
                } else {
                    BoxApiFile fApi = new BoxApiFile(getSession());
                    BoxRequestsFile.UpdateFile req = fApi.getUpdateRequest(md.getPath());
                    req.setParentId(dest.getPath());
                    BoxFile result = req.send();
                    md.setRawPath(result.getId());
                }
            }
        } catch (Exception e) {
            return new Result2<>(false);
        }
        return new Result2<>();
    }

    /**
     * Sends a single search request for the first 200 matches of keyword, then converts the
     * entries. Cancellation stops the conversion early, but whatever was gathered is still passed
     * to the callback once, after the loop.
     */
    @Override
    public Result2<Void> search2(Metadata parent, String keyword, Set<String> filterTypes, FileClient.ListCallback callback) {
        try {
            BoxApiSearch searchObj = new BoxApiSearch(getSession());
            List<Metadata> results = new ArrayList<>();
            BoxIteratorItems result = searchObj.getSearchRequest(keyword).setOffset(0).setLimit(200).send();
            for(BoxItem item : result.getEntries()) {
                if(cancelled)
                    break;
                Metadata md = toMetadata(item);
                if(md != null) {
                    results.add(md);
                }
            }
            if(callback != null) {
                callback.onResult(results);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false);
        }
        return new Result2<>();
    }

    /**
     * Streams the remote file into a local file, forwards SDK progress to listener, and then
     * copies the remote modified time onto the local file.
     */
    @Override
    public Result2<Void> download(final Metadata file, Metadata parent, final ProgressListener2 listener) {
        try {
            BoxApiFile fApi = new BoxApiFile(getSession());
            // Here parent's path is the full local destination file, not a directory.
            File localFile = new File(parent.getPath());
            OutputStream fOutput = FileHelper.openOutputStream(localFile);
            BoxRequestsFile.DownloadFile req = fApi.getDownloadRequest(fOutput, file.getPath());
            req.setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                @Override
                public void onProgressChanged(long numBytes, long totalBytes) {
                    if(listener != null) {
                        listener.onProgressUpdate(numBytes, totalBytes);
                    }
                }
            });
            try {
                req.send();
            } finally {
                // The stream is closed in finally, so the local file is released even when send
                // throws; that exception still reaches the outer catch.
                fOutput.close();
            }
            try {
                // The timestamp is best effort: a failure is only logged, and the download still
                // reports success.
                if (localFile.exists()) {
                    localFile.setLastModified(file.getModifiedTime());
                }
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        } catch (Exception e) {
            return new Result2<>(false, e);
        }
        return new Result2<>(true);
    }

    @Override
    public Result2<Metadata> getRoot() {
        // Builds the root without a network call. Box's root folder has id "0", so listing the
        // root uses that id.
        Metadata root = new Metadata();
        root.setProtocolType(StorageProtocol.ProtocolTypeBox);
        root.setRawPath("0");
        root.setName("Box");
        root.setFolder(true);
        root.setServerId(serverInfo.getId());

        return new Result2<>(true, root);
    }

    @Override
    public Result2<List<Metadata>> listFiles(Metadata parent) {
        // Sends one items request for parent's id and converts each entry, skipping unsupported or
        // malformed ones. Cancellation stops the loop and returns the partial list as a success.
        try {
            List<Metadata> files = new ArrayList<>();
            BoxApiFolder fApi = new BoxApiFolder(getSession());
            BoxRequestsFolder.GetFolderItems req = fApi.getItemsRequest(parent.getPath());

            // Limits the returned fields to the size, name and modification date that toMetadata
            // reads.
            req.setFields("size,name,modified_at");

            BoxIteratorItems result = req.send();

            Iterator<BoxItem> reps = result.iterator();
            while(reps.hasNext()) {
                if(this.cancelled) {
                    break;
                }
                Metadata md = toMetadata(reps.next());
                if(md != null) {
                    files.add(md);
                }
            }
            // After conversion, each result is stamped with the protocol, the server id and a link
            // to the folder it came from.
            for(Metadata fi : files) {
                fi.setProtocolType(StorageProtocol.ProtocolTypeBox);
                fi.setServerId(serverInfo.getId());
                fi.setParent(parent);
            }
            return new Result2<>(true, files);
        } catch (Exception e) {
            return new Result2<>(false, e);
        }
    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata file) {
        // Downloads a Box thumbnail of at most 256×256 into a local cache file chosen by
        // MetadataHelper, then decodes it. Any error, or a file that does not decode, gives a
        // failed result with no exception.
        try {
            final Metadata localMd = MetadataHelper.getThumbnailMetadata(getContext(), file, this.serverInfo);
            BoxApiFile fApi = new BoxApiFile(getSession());
            File localFile = new File(localMd.getPath());
            // An existing cached file is deleted and recreated empty, so the download writes a
            // fresh thumbnail instead of keeping a stale one.
            if(localFile.exists()) {
                FileHelper.delete(localFile);
            }
            localFile.createNewFile();
            BoxRequestsFile.DownloadThumbnail req =
                                fApi.getDownloadThumbnailRequest(localFile, file.getPath());
            req.setMaxHeight(256).setMaxWidth(256);
            req.send();
            if(new File(localMd.getPath()).exists()) {
                Bitmap bmp = AppHelper.decodeBitmap(localMd.getPath());
                if(bmp != null) {
                    return new Result2<>(true, bmp);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return new Result2<>(false);
    }

    @Override
    public Result2<Metadata> upload(final Metadata file, Metadata parent, final ProgressListener2 listener) {
        try {
            File localFile = new File(file.getPath());
            final InputStream stream = new BufferedInputStream(new FileInputStream(localFile));
            // The returned Metadata starts as a copy of parent. It then gets the uploaded file's
            // name, the parent link, the file flag, the modification time and finally the new Box
            // id.
            Metadata newFile = parent.clone();

            newFile.setName(file.getName());
            newFile.setParent(parent);
            newFile.setFolder(false);
            newFile.setModifiedTime(file.getModifiedTime());

            BoxApiFile fApi = new BoxApiFile(getSession());
            // A non-null preview URL is used as the id of the existing file to replace; the
            // conflict handler below sets it.
            if(file.getPreviewUrl() != null) {
                BoxRequestsFile.UploadNewVersion req = fApi.getUploadNewVersionRequest(stream, file.getPreviewUrl());
                req.setModifiedDate(new Date(file.getModifiedTime()));
                req.setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                    @Override
                    public void onProgressChanged(long numBytes, long totalBytes) {
                        // Cancelling closes the source stream from inside the progress callback,
                        // so further reads from it by the upload throw IOException.
                        if(isCancelled()) {
                            try {
                                stream.close();
                            } catch (IOException ignore) {

                            }
                            return;
                        }
                        if(listener != null) {
                            listener.onProgressUpdate(numBytes, totalBytes);
                        }
                    }
                });
                BoxFile result;
                try {
                    result = req.send();
                } finally {
                    // Closing quietly in finally releases the file on both success and failure.
                    // The result id is read only when send returned.
                    IOUtils.closeQuietly(stream);
                }
                newFile.setRawPath(result.getId());
            } else {
                BoxRequestsFile.UploadFile req = fApi.getUploadRequest(stream, newFile.getName(), parent.getPath());
                req.setFileName(newFile.getName());
                req.setModifiedDate(new Date(file.getModifiedTime()));
                req.setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                    @Override
                    public void onProgressChanged(long numBytes, long totalBytes) {
                        if(isCancelled()) {
                            /* cancel. */
                            try {
                                stream.close();
                            } catch (IOException ignore) {

                            }
                            return;
                        }
                        if(listener != null) {
                            listener.onProgressUpdate(numBytes, totalBytes);
                        }
                    }
                });
                BoxFile result;
                try {
                    result = req.send();
                } finally {
                    IOUtils.closeQuietly(stream);
                }
                newFile.setRawPath(result.getId());
            }
            // A success clears the retry flag, so a later conflict on this instance may retry
            // again.
            conflictRetry = false;

            return new Result2<>(true, newFile);
        } catch(BoxException e) {
            // In the retried call, a second BoxException ends the attempt and returns a failure
            // without the exception.
            if(conflictRetry) {
                // already re-try once.
                conflictRetry = false;
                return new Result2<>(false);
            }
            conflictRetry = true;
            // Example: the first upload of a.txt gets 409, so the flag becomes true. listFiles
            // finds the existing a.txt, its id goes into the preview URL, and the recursive call
            // sends a new version. If that call throws a BoxException too, it sees the flag,
            // clears it and fails.
            if(e.getResponseCode() == 409) {
                /* existed. */
                try {
                    // Errors while listing are ignored. If no name matches, the preview URL stays
                    // as it was and the retry sends the same kind of request again.
                    Result2<List<Metadata>> results = listFiles(parent);

                    int c = 0;
                    while(c < results.data.size()) {
                        if(file.getName().equals(results.data.get(c).getName())) {
                            file.setPreviewUrl(results.data.get(c).getPath());
                        }
                        c++;
                    }
                } catch (Exception ignore) {

                }
                return upload(file, parent, listener);
            }
            // Other Box errors clear the flag and fail with the exception.
            conflictRetry = false;
            return new Result2<>(false, e);
        } catch (Exception e) {
            conflictRetry = false;
            return new Result2<>(false, e);
        }
    }

    @Override
    public Result2<String> getShareUrl(Metadata file) {
        try {
            if(!Utils.isNullOrEmpty(file.getRevision())) {
                return new Result2<>(true, file.getRevision());
            }
            // Slot 0 marks completion and slot 1 holds the URL. The job writes slot 0 under the
            // array's monitor after writing the URL, so a reader that sees slot 0 under the same
            // monitor also sees the URL.
            final String[] result = new String[2]; // 0=isDone, 1 = url
            result[0] = null;
            result[1] = null;
            BackgroundTasks.runJob(new BackgroundTasks.Job() {
                @Override
                public void execute() {
                    try {
                        // The resolver exposes the SDK's download-URL builder through
                        // resolveDownloadUrl. If the info request throws, the job skips the lookup
                        // and records no URL.
                        BoxFileUrlResolver resolver = new BoxFileUrlResolver(BoxStorageProvider.this, getSession());
                        resolver.getInfoRequest(file.getPath()).send();
                        String streamUrl = resolver.resolveDownloadUrl(file.getPath());
                        HttpURLConnection con = (HttpURLConnection) new URL(streamUrl).openConnection();
                        con.setRequestMethod("GET");
                        // This plain connection needs the session's access token, sent as a Bearer
                        // Authorization header.
                        con.setRequestProperty("Authorization", String.format("Bearer %s", getSession().getAuthInfo().accessToken()));
                        // Connecting and reading are each limited to 3 s.
                        con.setConnectTimeout(3000);
                        con.setReadTimeout(3000);
                        // Redirects are not followed, so the Location header of a 302 can be read.
                        // Any other response code leaves the URL null.
                        con.setInstanceFollowRedirects(false);
                        int responseCode = con.getResponseCode();
                        if(responseCode == 302) {
                            Map<String, List<String>> headers = con.getHeaderFields();
                            List<String> values = headers.get("Location");
                            if(values != null && values.size() >= 1) {
                                result[1] = values.get(0);
                            }
                        }
                        con.disconnect();
                    } catch (Exception e) {
                        result[1] = null;
                    } finally {
                        synchronized (result) {
                            // Marking the job done in finally stops the poll loop on success and
                            // failure alike.
                            result[0] = "done";
                        }
                    }
                }
            });
            /* wait for url. */
            int waitRetry = 30;
            // Polls for at most 30 × 200 ms = 6 s. If the job is still running after that,
            // no URL is taken and failure is returned.
            while(waitRetry > 0) {
                synchronized (result) {
                    if(result[0] != null) break;
                }
                Thread.sleep(200);
                waitRetry--;
            }
            String url;
            synchronized (result) {
                // A URL is taken only if the job finished within the wait.
                url = result[0] != null ? result[1] : null;
            }
            if(Utils.isNullOrEmpty(url)) {
                Utils.logDebug("Failed to get Box stream url");
                return new Result2<>(false, new Exception("Failed to get stream url"));
            }
            // The revision field is what the check at the top of this method reads on later calls.
            file.setRevision(url);
            return new Result2<>(true, url);
        } catch (Exception e) {
            Utils.logThrowable(e);
            return new Result2<>(false, e);
        }
    }

    @Override
    public Result2<Void> createFile(Metadata parent, String newFilename) {
        try {
            BoxApiFile fApi = new BoxApiFile(getSession());
            ByteArrayInputStream input = new ByteArrayInputStream(new byte[0]);
            BoxRequestsFile.UploadFile req = fApi.getUploadRequest(input, newFilename, parent.getPath());
            req.setFileName(newFilename);
            BoxFile result = req.send();
        } catch (Exception e) {
            Utils.logDebug("createnewfile:" + e.toString());
            return new Result2<>(false);
        }
        return new Result2<>();
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> files) {
        try {
            for(Metadata md : files) {
                if(md.isFolder()) {
                    BoxApiFolder fApi = new BoxApiFolder(getSession());
                    BoxRequestsFolder.DeleteFolder request = fApi.getDeleteRequest(md.getPath());
                    request.setRecursive(true);
                    request.send();
                } else {
                    BoxApiFile fApi = new BoxApiFile(getSession());
                    BoxRequestsFile.DeleteFile request = fApi.getDeleteRequest(md.getPath());
                    request.send();
                }
            }
        } catch (Exception e) {
            return new Result2<>(false);
        }
        return new Result2<>();
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parent, String newFolder) {
        Metadata dest = parent.clone();
        try {
            BoxApiFolder fApi = new BoxApiFolder(getSession());
            BoxRequestsFolder.CreateFolder createRequest = fApi.getCreateRequest(parent.getPath(), newFolder);
            BoxFolder result = createRequest.send();
            dest.setRawPath(result.getId());
            dest.setName(newFolder);
            dest.setParent(parent);
        } catch (Exception e) {
            return new Result2<>(false, dest, null);
        }
        return new Result2<>(dest);
    }
}

/*
 * Connects the app's storage layer to a Dropbox account through the Dropbox v2 SDK. startOAuth
 * launches the PKCE sign-in, and finishOAuth later reads the result and saves a new ServerInfo
 * whose extras hold the access token, refresh token and expiry. createClient turns those extras
 * into a DbxClientV2, refreshes the token when it is within 30 minutes of expiry, and caches the
 * client per server id in a static map. Every file operation gets that client and wraps failures
 * in a Result2, often with a numbered ProviderException. search2 and continueSearch share
 * searchCallback to deliver result pages.
 */
package app.drive;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import app.util.FileHelper;
import app.util.Utils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DeleteArg;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetTemporaryLinkResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.MetadataV2;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchOptions;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.storage.ConnectionSync;
import app.storage.ServerRepository;
import app.common.StorageProtocol;
import app.about.MainCallback;
import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;

public class DropboxProvider extends StorageProvider {

    /**
     * Keyed by ServerInfo id. Once a client is stored here, createClient returns it directly, so
     * the expiry check and refresh only happen when a client is first built in this process.
     */
    private static Map<String, DbxClientV2> clientCache = new HashMap<String, DbxClientV2>();
    /**
     * Set by search2 before its first request so that continueSearch can deliver the later pages
     * to the same listener.
     */
    private FileClient.ListCallback searchCallback;
    /** Carries every API call and the sign-in's: to the server of system property "dropbox.base.url", if set. */
    static HttpRequestor httpRequestor = requestorTo(System.getProperty("dropbox.base.url"));

    /** A requestor that sends each call to base (scheme, host, port) in place of the SDK's https host; null keeps the host. */
    static HttpRequestor requestorTo(String base) {
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(base == null ? url : url.replaceFirst("^https://[^/]+", base), headers, streaming);
            }
        };
    }

    /**
     * No client is built here; the first operation that calls getClient builds or reuses one.
     */
    public DropboxProvider(Context context, ServerInfo server) {
        this.context = context;
        this.serverInfo = server;
    }

    /**
     * Goes through createClient on every call, so the static cache makes repeated calls cheap. A
     * null result from there leads to a NullPointerException in callers, which their own catch
     * blocks turn into failures.
     */
    private DbxClientV2 getClient() {
        return createClient(getContext(), getServerInfo());
    }

    /**
     * Returns null for a null server, a non-Dropbox protocol, or any exception, including a failed
     * token refresh; in that last case nothing is cached. The credential is built from three
     * extras: access token, expiry in epoch milliseconds, and refresh token.
     */
    public static DbxClientV2 createClient(Context context, ServerInfo serverInfo) {
        if (serverInfo == null) return null;
        if (serverInfo.getProtocol() != StorageProtocol.ProtocolTypeDropbox) return null;

        try {
            DbxClientV2 client = clientCache.get(serverInfo.getId());
            if (client != null) return client;

            String token = serverInfo.getExtras().get("DROPBOX_ACCESS_TOKEN_KEY");

            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("Owlfiles")
                    .withHttpRequestor(httpRequestor)
                    .build();

            // A missing or malformed expiry makes parseLong throw, leaving 0, which counts as
            // already expired and forces a refresh below.
            long expiresAt = 0;
            try {
                expiresAt = Long.parseLong(serverInfo.getExtras().get("DROPBOX_TOKEN_EXPIRE"));
            } catch (Exception ignored) {
            }

            String refreshToken = serverInfo.getExtras().get("DROPBOX_REFRESH_TOKEN_KEY");
            DbxCredential credential = new DbxCredential(token, Long.valueOf(expiresAt), refreshToken, "YOUR_DROPBOX_APP_KEY");

            client = new DbxClientV2(requestConfig, credential);

            long currLong = new Date().getTime();
            // 30 * 60_000 is 1,800,000 ms. For example, a token expiring 20 minutes from now gives
            // 1,200,000 and is refreshed; a past expiry gives a negative difference and is
            // refreshed too.
            if ((expiresAt - currLong) <= 30 * 60_000) { // < 30 mins, renew
                DbxRefreshResult refreshResult = client.refreshAccessToken();
                if (refreshResult != null && refreshResult.getAccessToken() != null) {
                    String expiresAtStr = String.valueOf(refreshResult.getExpiresAt());
                    // The new token and expiry are written back to the extras and saved through
                    // ServerRepository, so a later process starts from the refreshed values
                    // instead of refreshing again.
                    serverInfo.getExtras().put("DROPBOX_ACCESS_TOKEN_KEY", refreshResult.getAccessToken());
                    serverInfo.getExtras().put("DROPBOX_TOKEN_EXPIRE", expiresAtStr);
                    ServerRepository serverRepository = new ServerRepository(context);
                    serverRepository.updateServer(serverInfo);
                }
            }

            clientCache.put(serverInfo.getId(), client);
            return client;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Upload chunk size
     */
    private int UPLOAD_CHUNK_SIZE = 1024 * 256;

    /**
     * Uploads through a Dropbox upload session: start with the first chunk, append full chunks,
     * then finish with the remainder and a commit. Up to five attempts are made; each one reopens
     * the file and resumes at offset start, reusing the session id if one was opened. Example with
     * 600,000 bytes: the start call sends 262,144, one append brings the offset to 524,288, and
     * the finish sends the last 75,712. Any failure after the last attempt becomes
     * ProviderException 6003.
     */
    private Result2<Metadata> uploadChunked(final Metadata localFile, Metadata remoteFile, final ProgressListener2 listener) {
        try {
            final DbxClientV2 client = getClient();
            String localFilePath = localFile.getPath();
            final File localF = new File(localFilePath);
            // A missing local file fails with code 6023 before any network call.
            if (!localF.exists()) {
                ProviderException result = new ProviderException("Local File Not Exist", 6023);
                return new Result2<>(false, result);
            }
            final long size = localF.length();

            String dstPath = remoteFile.getPath() + "/" + localFile.getName();
            String sessionId = null;
            Exception uploadEx = null;

            int RETRY_COUNT = 5;
            int retry = 0;
            long start = 0;

            // The size == 0 case lets an empty file enter the body once; it is left by the break
            // after the finish.
            while (start < size || (size == 0)) {
                if (retry >= RETRY_COUNT) break;
                if (retry > 0) Utils.logDebug("Retrying chunked upload " + (retry + 1) + " attempts");

                // A fresh stream is opened on each attempt because a failed call may have consumed
                // an unknown number of bytes. Skipping to start lines the stream up with the
                // offset reached by the last successful call.
                InputStream in = new FileInputStream(localF);
                try {
                    if (start > 0) in.skip(start); // skip the part already uploaded

                    if (sessionId == null) {
                        UploadSessionStartUploader uploadSessionStartUploader = client.files().uploadSessionStart();
                        UploadSessionStartResult sessionStartResult = uploadSessionStartUploader.uploadAndFinish(in, UPLOAD_CHUNK_SIZE);
                        sessionId = sessionStartResult.getSessionId();
                        // If the whole file fits in one chunk, the start call already sent all of
                        // it (uploadAndFinish reads at most the limit), so the offset jumps to
                        // size and the finish sends 0 bytes.
                        start = (size <= UPLOAD_CHUNK_SIZE) ? size : (start + UPLOAD_CHUNK_SIZE);

                        // The callback needs a final copy because start keeps changing.
                        final long uploadStart = start;
                        BackgroundTasks.runAction(new BackgroundTasks.Action() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgressUpdate(uploadStart, size);
                                }
                            }
                        });
                    }

                    // The cursor offset must equal the number of bytes the session has received so
                    // far, which is why it is rebuilt after every append.
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, start);

                    long remaining = 0;
                    // The loop stops while more than a chunk remains, so 1 to 262,144 bytes are
                    // always left for the finish call; each pass advances start by one chunk.
                    while ((remaining = (size - start)) > UPLOAD_CHUNK_SIZE) {
                        // Cancelling returns a failure without finishing the session; the finally
                        // block still closes the stream.
                        if(isCancelled()) return new Result2<>(false);
                        client.files()
                                .uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, UPLOAD_CHUNK_SIZE);
                        start = (remaining <= UPLOAD_CHUNK_SIZE) ? (start + remaining) : (start + UPLOAD_CHUNK_SIZE);

                        UploadSessionCursor newCursor = new UploadSessionCursor(sessionId, start);
                        cursor = newCursor;

                        final long uploadStart = start;
                        BackgroundTasks.runAction(new BackgroundTasks.Action() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onProgressUpdate(uploadStart, size);
                                }
                            }
                        });
                    }

                    /// finish
                    remaining = size - start;
                    if (remaining < 0) remaining = 0;

                    // Keep the local file's modified time on the uploaded file
                    long date = localFile.getModifiedTime();
                    Date date2 = new Date(date);
                    // OVERWRITE replaces any existing file at dstPath, and the client-modified
                    // date carries the local timestamp to Dropbox.
                    CommitInfo commitInfo = CommitInfo.newBuilder(dstPath)
                            .withMode(WriteMode.OVERWRITE)
                            .withClientModified(date2)
                            .build();
                    client.files().uploadSessionFinish(cursor, commitInfo)
                            .uploadAndFinish(in, remaining);
                    // Cleared so that an exception from an earlier failed attempt is not rethrown
                    // after a later attempt succeeds.
                    uploadEx = null;

                    // After a successful finish, start equals size, so the loop condition ends the
                    // loop after the counter is bumped.
                    start += remaining;
                    if (size == 0) break;
                } catch (Exception ex) {
                    uploadEx = ex;
                } finally {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                retry++;
            }

            // Only the last attempt's error reaches the outer catch.
            if (uploadEx != null) throw uploadEx;

            // The returned entry is built locally from a clone of the target folder, with the new
            // name, path and file flag, rather than from the server's reply.
            Metadata mm = remoteFile.clone();
            mm.setName(localFile.getName());
            mm.setRawPath(dstPath);
            mm.setParent(remoteFile);
            mm.setFolder(false);

            return new Result2<>(true, mm);
        } catch (Exception e) {
            Log.d("upload", e.toString());
            String msg = e.getLocalizedMessage();
            ProviderException result = new ProviderException(msg, 6003);
            return new Result2<>(false, result);
        }

    }

    /**
     * Maps an SDK entry to the app's Metadata using Dropbox's lowercase path. Folders keep size 0
     * and time 0. Files take the client-modified time, falling back to the server-modified time,
     * plus the byte size. Other entry kinds match neither branch and keep only name, path and
     * zeros.
     */
    private Metadata toMetadata(com.dropbox.core.v2.files.Metadata entry) {
        Metadata m = new Metadata();
        StorageProtocol protocol = StorageProtocol.ProtocolTypeDropbox;
        m.setProtocolType(protocol);
        m.setServerId(getServerInfo().getId());
        m.setRawPath(entry.getPathLower());
        m.setName(entry.getName());
        m.setFileSize(0);
        m.setModifiedTime(0);

        if (entry instanceof FolderMetadata) {
            m.setFolder(true);
        } else if (entry instanceof FileMetadata) {
            m.setFolder(false);
            FileMetadata fileMeta = (FileMetadata) entry;
            try {
                if (fileMeta.getClientModified() != null)
                    m.setModifiedTime(fileMeta.getClientModified().getTime());
                else if (fileMeta.getServerModified() != null)
                    m.setModifiedTime(fileMeta.getServerModified().getTime());
            } catch (Exception e) {
                m.setModifiedTime(0);
            }
            m.setFileSize(fileMeta.getSize());
        }
        return m;
    }

    /**
     * Search matches can carry no metadata value; the null returned then is skipped by both search
     * loops.
     */
    private Metadata toMetadataFromV2(MetadataV2 metadataV2) {
        if (metadataV2.getMetadataValue() != null) {
            return toMetadata(metadataV2.getMetadataValue());
        }
        return null;
    }

    /**
     * Prefers the account's email and uses the display name when the email is empty. Any failure,
     * including a null client from createClient, falls back to the name already stored on the
     * server.
     */
    public static String getAccountName(Context context, ServerInfo serverInfo) {
        try {
            String uid = serverInfo.getExtras().get("DROPBOX_UID_KEY");
            DbxClientV2 client = createClient(context, serverInfo);
            FullAccount account = client.users().getCurrentAccount();
            String name = account.getEmail();
            return Utils.isNullOrEmpty(name) ? account.getName().getDisplayName() : name;
        } catch (Exception ignored) {
            return serverInfo.getName();
        }
    }

    /**
     * Clearing the static result first means finishOAuth only sees the result of this sign-in. The
     * flow uses the same requestor as API calls, so the base-URL override applies to sign-in too.
     */
    public static void startOAuth(Context context) {
        AuthActivity.result = null;
        DbxRequestConfig dbxRequestConfig = DbxRequestConfig.newBuilder("Owlfiles")
                .withHttpRequestor(httpRequestor)
                .build();
        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", dbxRequestConfig);
    }

    /**
     * Meant to be called after the sign-in screen returns. It returns false when there is no
     * result or the token or uid is empty. Otherwise it saves a new server named after the uid,
     * looks up the account name in the background, and then triggers a sync and a server-list
     * refresh. It returns true as soon as the server is saved, whether or not the name lookup
     * later succeeds.
     */
    public static boolean finishOAuth(final Context context) {
        final ServerInfo serverInfo;

        try {
            Intent data = AuthActivity.result;
            if (data == null) return false; // not handled

            String accessToken = data.getStringExtra("ACCESS_SECRET");
            String uid = data.getStringExtra("UID");
            String refreshToken = data.getStringExtra("REFRESH_TOKEN");
            // A missing expiry is stored as "0", which makes createClient refresh on first use.
            String tokenExpire = String.valueOf(data.getLongExtra("EXPIRES_AT", 0L));

            // Cleared before validation, so a rejected result is not read again by a later call.
            AuthActivity.result = null;

            if (Utils.isNullOrEmpty(accessToken) || Utils.isNullOrEmpty(uid)) {
                // no success
                return false;
            }

            serverInfo = new ServerInfo();
            // A random id gives each sign-in its own entry and its own slot in clientCache.
            serverInfo.setId(UUID.randomUUID().toString());
            serverInfo.setProtocol(StorageProtocol.ProtocolTypeDropbox);
            serverInfo.setName(uid);

            serverInfo.getExtras().put("DROPBOX_ACCESS_TOKEN_KEY", accessToken);
            serverInfo.getExtras().put("DROPBOX_UID_KEY", uid);
            serverInfo.getExtras().put("DROPBOX_REFRESH_TOKEN_KEY", refreshToken);
            serverInfo.getExtras().put("DROPBOX_TOKEN_EXPIRE", tokenExpire);

            final ServerRepository repository = new ServerRepository(context);
            repository.addServer(serverInfo);

            try {
                BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                    @Override
                    public void runInBackground() {
                        try {
                            String name = DropboxProvider.getAccountName(context, serverInfo);
                            if (name != null) {
                                serverInfo.setName(name);
                                repository.updateServer(serverInfo);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onComplete() {
                        ConnectionSync.requestSync(context);
                        // Only a context that implements MainCallback gets its server list
                        // refreshed; others only get the sync request.
                        if (context instanceof MainCallback) {
                            ((MainCallback) context).refreshServerList();
                        }
                    }
                });
            } catch (Exception e) {
                Utils.logThrowable(e);
            }

        } catch (IllegalStateException e) {
            Utils.logError("Error onResume for dropbox authenticating", e);
            return false;
        }
        return true;
    }

    /**
     * Fetches one follow-up page per call and recurses while the server reports more. Cancellation
     * is checked on entry to each page. Any error ends the search silently, after the pages
     * already delivered.
     */
    private void continueSearch(String cursor) {
        if (cancelled) {
            return;
        }
        try {
            SearchV2Result searchResult = getClient().files().searchContinueV2(cursor);
            List<SearchMatchV2> matches = searchResult.getMatches();
            List<Metadata> entriesNFDs = new ArrayList<>();
            if (matches != null) {
                for (SearchMatchV2 item : matches) {
                    MetadataV2 metadataV2 = item.getMetadata();
                    Metadata mm = toMetadataFromV2(metadataV2);
                    if (mm != null) entriesNFDs.add(mm);
                }
            }
            searchCallback.onResult(entriesNFDs);

            if (searchResult.getHasMore()) {
                continueSearch(searchResult.getCursor());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The new path is the parent's path plus "/" plus the new name, so the item stays in the same
     * folder under a new name.
     */
    @Override
    public Result2<Void> rename(Metadata file, String newName) {
        try {
            String newPath = file.getParent().getPath() + "/" + newName;
            getClient().files().move(file.getPath(), newPath);
            return new Result2<>(true);
        } catch (Exception e) {
            Log.d("rename", e.toString());
            return new Result2<>(false, e);
        }
    }

    /**
     * Moves items one at a time. Cancelling stops the loop but still reports success, and a
     * failure stops at that item while earlier moves stay done.
     */
    @Override
    public Result2<Void> move(List<Metadata> mdList, Metadata dstFolder) {
        try {
            for (Metadata file : mdList) {
                if(isCancelled()) break;
                String newPath = dstFolder.getPath() + "/" + file.getName();
                getClient().files().moveV2(file.getPath(), newPath);
            }
            return new Result2<>(true);
        } catch (Exception e) {
            Log.d("move", e.toString());
            return new Result2<>(false, e);
        }
    }

    // search
    @Override
    public Result2<Void> search2(Metadata parentFolder, String key, Set<String> paths, final FileClient.ListCallback listener) {
        searchCallback = listener;
        try {
            SearchV2Result searchResult = getClient().files()
                    .searchV2Builder(key)
                    .withOptions(SearchOptions.newBuilder().withPath(parentFolder.getPath()).build())
                    .start();

            List<SearchMatchV2> matches = searchResult.getMatches();
            List<Metadata> entriesNFDs = new ArrayList<>();
            if (matches != null) {
                for (SearchMatchV2 item : matches) {
                    MetadataV2 metadataV2 = item.getMetadata();
                    Metadata mm = toMetadataFromV2(metadataV2);
                    if (mm != null) entriesNFDs.add(mm);
                }
            }
            if (cancelled) {
                return new Result2<>();
            }
            listener.onResult(entriesNFDs);

            if (searchResult.getHasMore()) {
                continueSearch(searchResult.getCursor());
            }
        } catch (Exception e) {
            ProviderException result = new ProviderException(e.getLocalizedMessage(), 6009);

            return new Result2<>(false, result);
        }
        return new Result2<>();
    }

    /**
     * Streams the Dropbox file into the local file through a wrapper stream. The wrapper checks
     * for cancellation on every write and throws an IOException to abort the SDK download, and it
     * reports progress. Afterwards the local modification time is set from the remote entry. Any
     * failure becomes code 6003.
     */
    @Override
    public Result2<Void> download(Metadata fromFile, Metadata toFile, final ProgressListener2 progressListener) {
        try {
            OutputStream out = FileHelper.openOutputStream(new File(toFile.getPath()));
            try {
                final long totalSize = fromFile.getFileSize();
                getClient().files().download(fromFile.getPath()).download(new OutputStream() {
                    long writtenSize = 0;
                    double pct = 0;

                    @Override
                    public void write(int b) throws IOException {
                        if (isCancelled()) throw new IOException("Cancelled");
                        out.write(b);
                        writtenSize += 1;
                        reportProgress();
                    }

                    @Override
                    public void write(byte[] b) throws IOException {
                        if (isCancelled()) throw new IOException("Cancelled");
                        out.write(b);
                        writtenSize += b.length;
                        reportProgress();
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (isCancelled()) throw new IOException("Cancelled");
                        out.write(b, off, len);
                        writtenSize += len;
                        reportProgress();
                    }

                    @Override
                    public void flush() throws IOException {
                        out.flush();
                    }

                    @Override
                    public void close() throws IOException {
                        out.close();
                    }

                    private void reportProgress() {
                        // avoid division by 0; callers may pass no listener
                        if (totalSize <= 0 || progressListener == null) return;

                        // The division is on longs and truncates to whole percent. For example,
                        // with totalSize 1000, writing 37 bytes gives 3, while 5 bytes gives 0 and
                        // no report.
                        double newPct = 100L * writtenSize / totalSize;
                        if (newPct - pct >= 1) // report only on whole percent steps
                        {
                            pct = newPct;
                            progressListener.onProgressUpdate(writtenSize, totalSize);
                        }
                    }
                });
            } finally {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }

            File f = new File(toFile.getPath());
            if (f.exists()) {
                // A failure to set the time is only logged and does not fail the download.
                if (!f.setLastModified(fromFile.getModifiedTime()))
                    Utils.logDebug("Not succ write last modified time");
            }

            return new Result2<>();
        } catch (Exception e) {
            Utils.logThrowable(e);
            String msg = e.getLocalizedMessage();
            ProviderException result = new ProviderException(msg, 6003);
            return new Result2<>(false, result);
        }
    }

    @Override
    public Result2<Metadata> getRoot() {
        // The empty path is the Dropbox API's root, so a child's path becomes "" + "/" + name,
        // such as "/Photos".
        Metadata root = new Metadata();
        root.setName(serverInfo.getName());
        root.setRawPath("");
        root.setFolder(true);
        root.setProtocolType(StorageProtocol.ProtocolTypeDropbox);
        if (getServerInfo() != null)
            root.setServerId(getServerInfo().getId());
        return new Result2<>(root);
    }

    /**
     * Follows the listing cursor until hasMore is false and collects every page before returning.
     * Each entry gets dir as its parent. A failure on any page drops the collected entries and
     * returns code 6001 with null data.
     */
    @Override
    public Result2<List<Metadata>> listFiles(Metadata dir) {
        try {
            List<Metadata> entriesNFDs = new ArrayList<>();
            DbxClientV2 client = getClient();
            ListFolderResult result = client.files().listFolder(dir.getPath());
            while (true) {
                for (com.dropbox.core.v2.files.Metadata entry : result.getEntries()) {
                    Metadata mm = toMetadata(entry);
                    mm.setParent(dir);
                    entriesNFDs.add(mm);
                }

                if (!result.getHasMore()) {
                    break;
                }

                result = client.files().listFolderContinue(result.getCursor());
            }
            return new Result2<>(entriesNFDs);
        } catch (Exception e) {
            Log.d("contentsOfDirectory", e.toString());
            ProviderException errorResult = new ProviderException(e.getLocalizedMessage(), 6001);
            return new Result2<>(false, null, errorResult);

        }

    }

    @Override
    public Result2<Bitmap> getThumbnail2(Metadata m) {
        // Names the helper marks as unsupported are rejected before any network call.
        if (Utils.isThumbnailUnsupported(m.getName()))
            return new Result2<>(false);
        Metadata localThumb = null;
        try {
            // The thumbnail is written to a local path chosen by MetadataHelper and then decoded
            // from that file. A missing file or a null bitmap returns a failure.
            localThumb = MetadataHelper.getThumbnailMetadata(getContext(), m, serverInfo);
            FileOutputStream out = new FileOutputStream(new File(localThumb.getPath()));
            try {
                getClient().files().getThumbnail(m.getPath()).download(out);
            } finally {
                out.close();
            }
            File thumb = new File(localThumb.getPath());
            if (thumb.exists()) {
                Bitmap bmp = AppHelper.decodeBitmap(localThumb.getPath());
                if (bmp != null) {
                    return new Result2<Bitmap>(true, bmp);
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return new Result2<>(false);

    }

    @Override
    public Result2<Metadata> upload(Metadata localFile, Metadata remoteFile, ProgressListener2 listener) {
        try {
            // All uploads, even tiny or empty files, go through the upload-session path.
            return uploadChunked(localFile, remoteFile, listener);
        } catch (Exception e) {
            Log.d("upload", e.toString());
            String msg = e.getLocalizedMessage();
            ProviderException result = new ProviderException(msg, 6003);
            return new Result2<>(false, result);
        }
    }

    @Override
    public Result2<String> getShareUrl(final Metadata file) {
        String temporaryLink = "";
        try {
            final DbxClientV2 client = getClient();

            // The link request runs through BackgroundTasks.callAndWait, and this method waits for
            // its value. A failure inside is rethrown, so it reaches the catch below.
            temporaryLink = (String) BackgroundTasks.callAndWait(new BackgroundTasks.ResultCallable() {
                @Override
                public Object call() throws Exception {
                    String link = "";
                    try {
                        GetTemporaryLinkResult result = client.files().getTemporaryLink(file.getPath());
                        link = result.getLink();
                        // A trailing "#" is removed, so a link ending in "#" comes back without
                        // that last character.
                        if (link != null && link.endsWith("#")) {
                            link = link.substring(0, link.length() - 1);
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    return link;
                }
            });
        } catch (Exception e) {
            // A failed request, such as a missing file, is reported with its error.
            return new Result2<>(false, e);
        }

        return new Result2<>(true, temporaryLink);
    }


    @Override
    public Result2<Void> createFile(Metadata parent, String name) {
        try {
            ByteArrayInputStream emptyInStream = new ByteArrayInputStream(new byte[0]);
            String newPath = parent.getPath() + "/" + name;

            // The stream reports end of data on the first read, so the upload creates a zero-byte
            // file at parent path + "/" + name.
            getClient().files().upload(newPath).uploadAndFinish(new InputStream() {
                @Override
                public int read() throws IOException {
                    return -1;
                }

                @Override
                public int available() throws IOException {
                    return 0;
                }

                @Override
                public void close() throws IOException {
                    // nothing to close
                }
            });
            return new Result2<>();
        } catch (Exception e) {
            Log.d("create new file", e.toString());
            String msg = e.getLocalizedMessage();
            ProviderException result = new ProviderException(msg, 6003);
            return new Result2<>(false, result);
        }
    }

    /**
     * Collects one DeleteArg per item and sends them all in a single deleteBatch call, waiting on
     * a background task. Items with a null or empty path are skipped, and the empty path is the
     * root. Cancelling stops collection, but the items already collected are still sent. Success
     * reflects only whether the batch call itself returned without an exception.
     */
    @Override
    public Result2<Void> deleteFiles(final List<Metadata> mdList) {
        try {

            final DbxClientV2 client = getClient();
            List<DeleteArg> deleteArgs = new ArrayList<>();

            for (Metadata md : mdList) {
                if(isCancelled()) break;
                if(isCancelled()) break;

                if (md.getPath() == null) continue;
                if (md.getPath().equals("")) continue;

                String path = md.getPath();
                DeleteArg deleteArg = new DeleteArg(path);
                deleteArgs.add(deleteArg);

            }

            BackgroundTasks.callAndWait(new BackgroundTasks.ResultCallable() {
                @Override
                public Object call() throws Exception {
                    client.files().deleteBatch(deleteArgs);
                    return null;
                }
            });

            return new Result2<>(true);
        } catch (Exception e) {
            Log.d("delete", e.toString());
            return new Result2<>(false, e);
        }
    }

    /**
     * The folder entry is prepared from a clone of the parent before the request. A failed result
     * still carries that entry together with the exception.
     */
    @Override
    public Result2<Metadata> createFolder(Metadata parent, String name) {
        Metadata folder = parent.clone();
        try {
            String newPath = parent.getPath() + "/" + name;
            folder.setParent(parent);
            folder.setRawPath(newPath);
            folder.setName(name);
            getClient().files().createFolderV2(newPath);

        } catch (Exception ex) {
            return new Result2<>(false, folder, ex);
        }
        return new Result2<>(folder);
    }
}

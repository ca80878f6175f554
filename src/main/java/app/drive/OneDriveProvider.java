/*
 * Connects the app's storage layer to OneDrive through the Microsoft Graph SDK, with MSAL for
 * interactive sign-in. signIn runs MSAL's interactive flow, and its callback writes the access
 * token, refresh token, user id, tenant and expiry onto serverInfo, then saves it through
 * ServerRepository. The Graph client is built with this object as its authentication provider, so
 * every file operation asks getAuthorizationTokenAsync for a token. That method reuses the stored
 * token until it expires and otherwise posts the refresh token to the token endpoint.
 * itemRequestBuilder turns a Metadata into a Graph request, and toMetadata turns Graph items back
 * into Metadata. The MSAL client application is static, shared by all instances and created
 * asynchronously.
 */
package app.drive;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.client.FileClient;
import app.client.MetadataHelper;
import app.client.ProgressListener2;
import app.client.Result2;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StyleIds;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.http.BaseCollectionRequestBuilder;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemSearchParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.ItemReference;
import com.microsoft.graph.models.Thumbnail;
import com.microsoft.graph.models.ThumbnailSet;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequest;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.DriveItemSearchCollectionPage;
import com.microsoft.graph.requests.DriveItemSearchCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveSharedWithMeCollectionPage;
import com.microsoft.graph.requests.DriveSharedWithMeCollectionRequest;
import com.microsoft.graph.requests.DriveSharedWithMeCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ThumbnailSetCollectionPage;
import com.microsoft.graph.tasks.IProgressCallback;
import com.microsoft.graph.tasks.LargeFileUploadResult;
import com.microsoft.graph.tasks.LargeFileUploadTask;
import com.microsoft.identity.client.AcquireTokenParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.about.MainCallback;
import app.prefs.AppHelper;
import app.storage.ConnectionSync;
import app.storage.ServerRepository;
import app.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.Request;

public class OneDriveProvider extends StorageProvider implements IAuthenticationProvider {

    /**
     * Scopes asked for at interactive sign-in and sent again on token refresh, joined with an
     * encoded space.
     */
    private final List<String> scopes = Arrays.asList(
            "User.Read",
            "Files.ReadWrite"
    );

    /**
     * Shared by every instance and set only from the MSAL creation listener, so it may still be
     * null while creation is in progress or after it failed.
     */
    private static IMultipleAccountPublicClientApplication clientApplication;
    private final GraphServiceClient<Request> graphClient;
    /** The Graph service root: system property "onedrive.service.root"; null keeps the library's own. */
    static String serviceRoot = System.getProperty("onedrive.service.root");


    public OneDriveProvider(Context context, ServerInfo serverInfo){
        super();
        this.serverInfo = serverInfo;
        this.context = context;

        // create any clients
        if (clientApplication == null)
            initClientApplication(context);

        // The Graph client is built after the fields it reads through getAuthorizationTokenAsync
        // are set, since it holds this object as its authentication provider.
        this.graphClient = buildGraphClient();
    }
    /**
     * Starts interactive sign-in from the activity. The returned future is completed by the
     * callback from createAuthCallback, or exceptionally at once when the client application is
     * not available yet.
     */
    private CompletableFuture<IAuthenticationResult> acquireToken(Activity activity){
        // The future is created before the null check so a caller always gets one to chain on,
        // even when sign-in cannot start.
        CompletableFuture<IAuthenticationResult> result = new CompletableFuture<>();
        AcquireTokenParameters parameters = new AcquireTokenParameters.Builder().startAuthorizationFromActivity(activity)
                .withScopes(scopes)
                .withCallback(createAuthCallback(result))
                .build();
        // Creation in initClientApplication is asynchronous, so a sign-in right after construction
        // can arrive here before the listener has set the field.
        if (clientApplication == null){
            result.completeExceptionally(new IllegalStateException("OneDrive sign-in is not ready"));
            return result;
        }
        clientApplication.acquireToken(parameters);
        return result;
    }
    private AuthenticationCallback createAuthCallback(CompletableFuture<IAuthenticationResult> future) {
        return new com.microsoft.identity.client.AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                // A new server is one with no ServerInfo at all or one never given an id; it
                // decides below between addServer and updateServer.
                boolean newServer = false;
                if (serverInfo == null){
                    serverInfo = new ServerInfo();
                    newServer = true;
                } else if (serverInfo.getId() == null) {
                    newServer = true;
                }
                // The protocol is set before the user id check, so a result without a user id
                // still changes serverInfo in memory, though nothing is saved.
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeOneDrive);

                IAccount account = authenticationResult.getAccount();
                String username = account.getUsername();
                String userId = account.getId();

                Date expiresOn = authenticationResult.getExpiresOn();
                String tenantId = authenticationResult.getTenantId();

                String atok = authenticationResult.getAccessToken();
                String refreshToken = authenticationResult.getRefreshToken();

                // Make sure we have a user id
                if (Utils.isNullOrEmpty(userId)){
                    future.complete(authenticationResult);
                    return;
                }

                // The display name falls back to the account id when MSAL gives no username.
                if (Utils.isNotEmpty(username)){
                    serverInfo.setName(username);
                } else {
                    serverInfo.setName(userId);
                }

                serverInfo.put("ONEDRIVE_ACCESS_TOKEN_KEY", atok);
                serverInfo.put("ONEDRIVE_REFRESH_TOKEN", refreshToken);
                serverInfo.put("ONEDRIVE_USER_ID_KEY", userId);
                if (tenantId != null)
                    serverInfo.put("ONEDRIVE_TENANT_ID", tenantId);
                // Expiry is stored as epoch milliseconds in text form; isAccessTokenExpired reads
                // it back with getLong.
                serverInfo.put("ONEDRIVE_EXPIRES_KEY", Long.toString(expiresOn.getTime()));

                ServerRepository repository = new ServerRepository(context);
                // A fresh random id is given before addServer, which keeps the id check above
                // false on later sign-ins with the same ServerInfo.
                if (newServer) {
                    serverInfo.setId(UUID.randomUUID().toString());
                    repository.addServer(serverInfo);
                } else{
                    repository.updateServer(serverInfo);
                }

                // A sync is requested after the repository write so the changed server entry is
                // picked up.
                ConnectionSync.requestSync(context);
                future.complete(authenticationResult);
            }
            @Override
            public void onError(MsalException exception) {
                Utils.logThrowable(exception);
                future.completeExceptionally(exception);
            }
            @Override
            public void onCancel() {
                Utils.logDebug("OneDrive login cancelled");
                // Completes without an account: a cancel is no error for signIn to show.
                future.complete(null);
            }
        };
    }
    /**
     * Builds the Graph client with this provider answering every token request; a non-null
     * serviceRoot replaces the client's default endpoint before first use.
     */
    @NonNull
    private GraphServiceClient<Request> buildGraphClient() {
        GraphServiceClient<Request> client = GraphServiceClient.builder()
                .authenticationProvider(this)
                .buildClient();
        if (serviceRoot != null) client.setServiceRoot(serviceRoot);
        return client;
    }

    /**
     * Runs after a successful or cancelled sign-in and only asks the hosting context to redraw its
     * server list when it implements MainCallback.
     */
    private void notifyLoginComplete(@NonNull IAuthenticationResult authenticationResult) {
        if (context instanceof MainCallback){
            ((MainCallback)context).refreshServerList();
        }
    }
    /**
     * Creates the shared MSAL application at most once; the call returns before creation ends, and
     * the listener sets or clears the static field later.
     */
    public static void initClientApplication(Context context) {
        try {
            if (clientApplication == null) {
                // This id is passed as the configuration resource MSAL reads when it creates the
                // application.
                int resourceType = StyleIds.styleA;
                PublicClientApplication.createMultipleAccountPublicClientApplication(
                        context,
                        resourceType,
                        new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                            @Override
                            public void onCreated(IMultipleAccountPublicClientApplication application) {
                                clientApplication = application;
                            }
                            @Override
                            public void onError(MsalException exception) {
                                Utils.logThrowable(exception);
                                // The field stays null after a failure, so the next constructor
                                // call tries creation again.
                                clientApplication = null;
                            }
                        });
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }
    /**
     * Compares now against the stored expiry in milliseconds; a token that expires exactly now
     * counts as expired.
     */
    private boolean isAccessTokenExpired(){
        long expiresOn = serverInfo.getLong("ONEDRIVE_EXPIRES_KEY");
        long currentTime = new Date().getTime();
        return (currentTime >= expiresOn);
    }

    /**
     * Routes a Metadata to a Graph item: the path "root" maps to the drive root, a set download
     * URL is read as the drive id of a shared item (toMetadata and collectPageItems put it there),
     * and anything else is an item id in the user's own drive.
     */
    private DriveItemRequestBuilder itemRequestBuilder(Metadata metadata){
        if (metadata.getPath().equals("root")){
            return graphClient.me().drive().root();
        } else if (metadata.getDownloadUrl() != null){
            // remote share
            return graphClient.drives(metadata.getDownloadUrl()).items(metadata.getPath());
        } else{
            return graphClient.me().drive().items(metadata.getPath());
        }
    }
    /**
     * Passes a token through unchanged; used as the mapping step in getAuthorizationTokenAsync.
     */
    private static String identity(String s) { return s; }
    /**
     * Shape fits CompletableFuture.exceptionally: it logs the error, shows its message in a dialog
     * and returns null to end the chain.
     */
    private Void handleError(Throwable err){
        Utils.logThrowable(err);
        Utils.showDialogAsync(getContext(),
                "Error", err.getMessage());
        return null;
    }

    /**
     * Posts form-encoded refresh data to the token endpoint with OkHttp and 30-second connect,
     * read and write timeouts, then reads the JSON reply. It returns the new access token, or null
     * when there is no body, no access_token field or an IOException.
     */
    private String requestToken(String tokenEndpoint, String data){
        Request.Builder builder = new Request.Builder();
        builder.url(tokenEndpoint);
        builder.post(RequestBody.create(data,
                MediaType.parse("application/x-www-form-urlencoded; charset=utf-8")));

        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        clientBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        okhttp3.OkHttpClient okClient = clientBuilder.build();
        String atok = null;
        try {
            Response response = okClient.newCall(builder.build()).execute();
            if (response.body() != null){
                String json = response.body().string();

                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                Map<String, Object> map = mapper.readValue(json, HashMap.class);

                atok = (String)map.get("access_token");
                // A reply without access_token leaves serverInfo untouched, so the old token and
                // expiry stay stored.
                if (atok == null)
                    return null;
                serverInfo.put("ONEDRIVE_ACCESS_TOKEN_KEY", atok);
                int expiresIn = (Integer)map.get("expires_in");
                Date now = new Date();
                // Expiry is now plus expires_in seconds converted to milliseconds; with expires_in
                // 3600 at time T the stored value is T + 3,600,000.
                long newExpires = now.getTime() + (expiresIn * 1000L);
                serverInfo.put("ONEDRIVE_EXPIRES_KEY", String.valueOf(newExpires));
                String refreshToken = (String)map.get("refresh_token");
                // A new refresh token is stored only when the reply has one, and its creation time
                // is saved with it; isRefreshTokenOld measures age from that time.
                if (Utils.isNotEmpty(refreshToken)){
                    serverInfo.put("ONEDRIVE_REFRESH_TOKEN", refreshToken);
                    String tokenCreationTime = String.valueOf(now.getTime());
                    serverInfo.put("ONEDRIVE_REFRESH_TOKEN_CREATION_TIME", tokenCreationTime);
                }

                // update server info
                new ServerRepository(context).updateServer(serverInfo);

                ConnectionSync.requestSync(getContext());
            }
        } catch (IOException ex){
            Utils.logThrowable(ex);
        }
        return atok;
    }


    /**
     * Maps a Graph item to Metadata, or to null when it is null, is neither file nor folder, or
     * mapping throws. Callers drop null results.
     */
    private Metadata toMetadata(DriveItem item){
        if (item == null)
            return null;

        Metadata meta = new Metadata();
        meta.setProtocolType(StorageProtocol.ProtocolTypeOneDrive);
        meta.setServerId(serverInfo.getId());

        try{
            // Items shared from another drive come with remoteItem; they are always marked as
            // folders and addressed by the remote id.
            if (item.remoteItem != null){
                // metadata of a shared item
                meta.setFolder(true);

                // Set the shared folder download url to it's drive id
                if ((item.remoteItem.parentReference != null)){
                    // The remote drive id goes into the download URL field, which
                    // itemRequestBuilder reads to route later requests to that drive.
                    meta.setDownloadUrl(item.remoteItem.parentReference.driveId);
                }
                if (item.remoteItem.name != null){
                    meta.setName(item.remoteItem.name);
                } else{
                    // couldn't get remote name, use id
                    meta.setName(item.remoteItem.id);
                }
                meta.setRawPath(item.remoteItem.id);
                if ((item.remoteItem.fileSystemInfo != null) &&
                        (item.remoteItem.fileSystemInfo.lastModifiedDateTime != null)){
                    long modDate = item.remoteItem.fileSystemInfo.lastModifiedDateTime.toInstant().toEpochMilli();
                    meta.setModifiedTime(modDate);
                }
            } else{
                if (item.folder != null){
                    meta.setFolder(true);
                } else if (item.file != null){
                    meta.setFolder(false);
                } else {
                    // skip items that are neither folders nor files
                    return null;
                }
                meta.setName(item.name);
                meta.setRawPath(item.id);
                if (item.lastModifiedDateTime != null){
                    long modDate = item.lastModifiedDateTime.toInstant().toEpochMilli();
                    meta.setModifiedTime(modDate);
                }
                // A missing size is stored as 0 rather than left unset.
                if (item.size != null){
                    meta.setFileSize(item.size);
                } else {
                    meta.setFileSize(0L);
                }
                // Files keep their download URL as the revision, and getShareUrl returns it.
                // Folders get no revision.
                if (!meta.isFolder())
                    meta.setRevision(item.additionalDataManager().containsKey("@microsoft.graph.downloadUrl") ? item.additionalDataManager().get("@microsoft.graph.downloadUrl").getAsString() : null);
            }
            return meta;
        } catch (Exception ex){
            Utils.logThrowable(ex);
            return null;
        }
    }
    /**
     * Maps one page of Graph items to Metadata children of the given folder. When the folder
     * belongs to a shared drive, its drive id is copied to every child so their requests keep
     * going to that drive. A null page or empty current page gives an empty list.
     */
    private List<Metadata> collectPageItems(BaseCollectionPage basePage, Metadata metadata){
        if ((basePage != null) && (basePage.getCurrentPage() != null)){
            List<Metadata> children = new ArrayList<>();
            List<DriveItem> items = basePage.getCurrentPage();
            for (int i = 0; i < items.size(); i++){
                Metadata meta = toMetadata(items.get(i));
                if (meta != null){
                    if (metadata.getDownloadUrl() != null){
                        meta.setDownloadUrl(metadata.getDownloadUrl());
                    }
                    meta.setParent(metadata);
                    children.add(meta);
                }
            }
            return children;
        } else{
            return new ArrayList<>();
        }
    }
    /**
     * True once more than 80 calendar days have passed since the stored refresh token creation
     * time; a token created at day 0 counts as old from just after day 80.
     */
    private boolean isRefreshTokenOld(){
        long tokenCreateTime = serverInfo.getLong("ONEDRIVE_REFRESH_TOKEN_CREATION_TIME");
        Date resetDate = new Date(tokenCreateTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(resetDate);
        calendar.add(Calendar.DATE, 80);
        resetDate = calendar.getTime();
        Date currentDate = new Date();
        return currentDate.after(resetDate);
    }
    /**
     * Builds a refresh_token grant for the stored tenant, or "common" when none is stored, and
     * runs requestToken on the common fork-join pool. Without a stored refresh token it returns a
     * future already completed with null.
     */
    private CompletableFuture<String> refreshAccessTokenAsync(){
        // get custom tenant id, use common as default
        String tenantId = serverInfo.get("ONEDRIVE_TENANT_ID");
        if (tenantId == null){
            tenantId = "common";
        }

        // Use refresh token to get a new access token.
        String refreshToken = serverInfo.get("ONEDRIVE_REFRESH_TOKEN");
        final String tokenEndpoint = MessageFormat.format(
                "https://login.microsoftonline.com/{0}/oauth2/v2.0/token", tenantId);

        // Build out the scopes.
        StringBuilder scopesBuilder = new StringBuilder();
        int index = 0;
        // Scopes are joined with %20, an encoded space, because the data is sent form-encoded: the
        // two scopes give "User.Read%20Files.ReadWrite".
        for (String scope : scopes){
            if (index == 0) scopesBuilder.append(scope);
            else{
                scopesBuilder.append("%20").append(scope);
            }
            index++;
        }
        // An old refresh token adds offline_access to the scopes asked for.
        if (isRefreshTokenOld())
            scopesBuilder.append("%20offline_access");

        if (refreshToken != null){
            String appId = "YOUR_ONEDRIVE_CLIENT_ID";
            // MessageFormat fills the placeholders in order: client id, the joined scopes and the
            // refresh token.
            String data = MessageFormat.format(
                    "client_id={0}&scope={1}&refresh_token={2}&grant_type=refresh_token",
                    appId, scopesBuilder, refreshToken);
            return CompletableFuture.supplyAsync(() -> requestToken(tokenEndpoint, data));
        } else{
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Sign-in errors are reported through handleError as a dialog; a cancelled sign-in shows nothing.
     */
    public void signIn(Activity activity){
        // A cancelled sign-in completes with null and still reaches notifyLoginComplete, which
        // ignores its argument; only an exceptional completion reaches handleError.
        acquireToken(activity).thenAccept(this::notifyLoginComplete).exceptionally(this::handleError);
    }

    /**
     * Cancels running work first, then removes the MSAL account stored under the saved user id.
     * Any exception, including a null client application, is ignored.
     */
    public void signOut(){
        cancel();
        String userId = null;
        try{
            userId = serverInfo.get("ONEDRIVE_USER_ID_KEY");
            if (userId != null){
                IAccount account = clientApplication.getAccount(userId);
                if (account != null)
                    clientApplication.removeAccount(account);
            }
        }catch (Exception ex){}
    }

    /**
     * Sends a PATCH with only the new name set; a null reply or any exception is reported as
     * failure.
     */
    @Override
    public Result2<Void> rename(Metadata metaToRename, String newName) {
        try{
            DriveItem driveItem = new DriveItem();
            driveItem.name = newName;
            DriveItemRequestBuilder builder = itemRequestBuilder(metaToRename);
            driveItem = builder.buildRequest().patch(driveItem);
            if (driveItem != null){
                return new Result2<>();
            } else{
                return new Result2<>(false);
            }
        } catch (Exception ex){
            return new Result2<>(false);
        }
    }
    @Override
    public Result2<Void> move(List<Metadata> items, Metadata moveTo) {
        try{
            String onedriveFolderId = moveTo.getPath();
            DriveItem patchItem = new DriveItem();
            ItemReference itemRef = new ItemReference();
            itemRef.id = onedriveFolderId;
            patchItem.parentReference = itemRef;

            boolean success = true;
            Metadata nextMeta;
            DriveItem item;
            Iterator<Metadata> iterator = items.iterator();
            while (iterator.hasNext()){
                nextMeta = iterator.next();
                if (isCancelled())
                    break;
                item = itemRequestBuilder(nextMeta).buildRequest().patch(patchItem);
                if (item == null){
                    success = false;
                }
            }
            if (success)
                return new Result2<>();
            else
                return new Result2<>(false);

        } catch (Exception ex){
            return new Result2<>(false);
        }
    }
    @Override
    public Result2<Void> search2(Metadata curMeta, String searchTerms, Set<String> outExtensions, FileClient.ListCallback searchCallback) {
        try {
            List<Metadata> children = new ArrayList<>();
            DriveItemSearchParameterSet searchTest = DriveItemSearchParameterSet.newBuilder()
                    .withQ(searchTerms)
                    .build();
            DriveItemSearchCollectionRequestBuilder builder = graphClient.me().drive().root()
                    .search(searchTest);
            while (builder != null){
                if (cancelled)
                    break;
                DriveItemSearchCollectionPage driveItems = builder.buildRequest().get();
                if (driveItems == null)
                    break;

                List<DriveItem> driveItemList = driveItems.getCurrentPage();
                DriveItem nextItem;
                for (int i = 0; i < driveItemList.size(); i++){
                    nextItem = driveItemList.get(i);

                    Metadata newChild = toMetadata(nextItem);
                    if (newChild != null){
                        children.add(newChild);
                    }
                }
                // The list is never cleared between pages, so each callback gets every result
                // found so far, not only the new page.
                if (children.size() > 0)
                    searchCallback.onResult(children);
                builder = (DriveItemSearchCollectionRequestBuilder)driveItems.getNextPage();
            }
        } catch (Exception ex){
            Utils.logThrowable(ex);
            return new Result2<>(false);
        }
        return new Result2<>();
    }

    /**
     * Fetches the item first to get its size and modified time in epoch milliseconds, then streams the
     * content into copyStream.
     */
    @Override
    public Result2<Void> download(Metadata item, Metadata destFile, ProgressListener2 listener) {
        // Two requests are made: the first fetches the item for its size and modified time, the
        // second opens the content stream.
        try{
            DriveItemRequestBuilder requestBuilder = itemRequestBuilder(item);
            DriveItemRequest request = requestBuilder
                    .buildRequest();
            DriveItem driveItem = request.get();

            InputStream inStream = requestBuilder.content()
                    .buildRequest()
                    .get();

            return super.copyStream(inStream,
                    driveItem.size,
                    driveItem.lastModifiedDateTime.toInstant().toEpochMilli(),
                    destFile,
                    listener);

        } catch (Exception ex){
            return new Result2<>(false, ex);
        }
    }
    /**
     * The Graph client calls this for each request it sends. A stored, unexpired token is returned
     * at once; otherwise the refreshed token is returned, which is null when no refresh token is
     * stored or the refresh fails.
     */
    @NonNull
    @Override
    public CompletableFuture<String> getAuthorizationTokenAsync(@NonNull URL url) {
        // reuse the stored access token while it is valid, else refresh it
        String atok = serverInfo.get("ONEDRIVE_ACCESS_TOKEN_KEY");
        if (Utils.isNullOrEmpty(atok) || isAccessTokenExpired()){
            return refreshAccessTokenAsync().thenApply(accessToken -> identity(accessToken));
        } else{
            return CompletableFuture.completedFuture(atok);
        }
    }

    @Override
    public Result2<Metadata> getRoot() {
        Metadata root = new Metadata();
        root.setProtocolType(StorageProtocol.ProtocolTypeOneDrive);
        root.setRawPath("root");
        root.setName("OneDrive");
        root.setFolder(true);
        root.setServerId(serverInfo.getId());
        return new Result2<>(true, root);
    }
    @Override
    public Result2<List<Metadata>> listFiles(Metadata curFolder) {
        try {
            List<Metadata> children = new ArrayList<>();
            Metadata shareFolder = null;
            // At the root a synthetic folder is put first in the list; opening it later takes the
            // shared-with-me branch below, because its path matches that test.
            if (curFolder.getPath().equals("root")){
                long modDate = new Date().getTime();
                shareFolder = new Metadata();
                shareFolder.setRawPath("SharedWithMe1122");
                shareFolder.setName(context.getString(ResourceIdsPrimary.resourceIdUpperC0));
                // The synthetic folder has no server-side time, so it gets the current time.
                shareFolder.setModifiedTime(modDate);
                shareFolder.setFolder(true);
                shareFolder.setProtocolType(StorageProtocol.ProtocolTypeOneDrive);
                shareFolder.setServerId(serverInfo.getId());
                shareFolder.setParent(curFolder);
                children.add(shareFolder);
            }

            BaseCollectionPage basePage;
            DriveItemCollectionPage itemPage;
            BaseCollectionRequestBuilder nextReqBuilder;
            DriveItemCollectionRequestBuilder nextItemPageBuilder;

            if (curFolder.getPath().equals("SharedWithMe1122")){
                // The shared-with-me listing gives remote items, which toMetadata maps to folders
                // carrying their drive id.
                basePage = graphClient.me().drive().sharedWithMe().buildRequest().get();
                children.addAll(collectPageItems(basePage, curFolder));

                // Get any additional pages of data.
                nextReqBuilder = (DriveSharedWithMeCollectionRequestBuilder) basePage.getNextPage();
                while ((nextReqBuilder != null) && (!cancelled)){
                    // There's another page
                    DriveSharedWithMeCollectionPage sharedPage =
                            ((DriveSharedWithMeCollectionRequest) nextReqBuilder.buildRequest()).get();
                    nextReqBuilder = sharedPage.getNextPage();
                    children.addAll(collectPageItems(sharedPage, curFolder));
                }
            } else{
                itemPage = itemRequestBuilder(curFolder).children().buildRequest().get();
                children.addAll(collectPageItems(itemPage, curFolder));

                // Get any additional pages of data.
                nextItemPageBuilder = itemPage.getNextPage();
                while ((nextItemPageBuilder != null) && (!cancelled)){
                    // There's another page
                    DriveItemCollectionPage nextItemPage =
                            nextItemPageBuilder.buildRequest().get();
                    nextItemPageBuilder = nextItemPage.getNextPage();
                    children.addAll(collectPageItems(nextItemPage, curFolder));
                }
            }
            return new Result2<>(true, children);
        } catch (Exception ex){
            return new Result2<>(false, ex);
        }
    }
    @Override
    public Result2<Bitmap> getThumbnail2(Metadata item) {
        try {
            Metadata cacheItem = MetadataHelper.getThumbnailMetadata(getContext(), item, serverInfo);
            Thumbnail thumb = null;
            ThumbnailSetCollectionPage thumbnailPage = itemRequestBuilder(item)
                    .thumbnails()
                    .buildRequest()
                    .get();
            if ((thumbnailPage != null) && (thumbnailPage.getCurrentPage() != null) &&
                    (thumbnailPage.getCurrentPage().size() > 0)){
                // Only the first thumbnail set is used, trying large, then medium, then small.
                ThumbnailSet thumbnails = (ThumbnailSet) thumbnailPage.getCurrentPage().get(0);

                thumb = thumbnails.large;
                if (thumb == null){
                    thumb =thumbnails.medium;
                    if (thumb == null){
                        thumb = thumbnails.small;
                        if (thumb == null){
                            thumb = null;
                        }
                    }
                }
            }
            if ((thumb != null) && (thumb.url != null)){
                URL urlObj = new URL(thumb.url);
                URLConnection ucon = urlObj.openConnection();
                try (InputStream is = new BufferedInputStream(ucon.getInputStream());
                     FileOutputStream out = new FileOutputStream(new File(cacheItem.getPath()))) {
                    int bufferlen = 10240;
                    byte[] buf = new byte[bufferlen];
                    int len;
                    // Copies in 10240-byte chunks and checks cancellation before each read.
                    while ((!cancelled) && ((len = is.read(buf)) > 0)){
                        out.write(buf, 0, len);
                    }
                }
                File cacheFile = new File(cacheItem.getPath());
                // A cancelled copy deletes the partial cache file so a truncated image is not
                // decoded later.
                if (cancelled){
                    cacheFile.delete();
                    return new Result2<>(false);
                }
                if ((cacheFile.exists())){
                    Bitmap bitmap = AppHelper.decodeBitmap(cacheItem.getPath());
                    if (bitmap != null){
                        return new Result2<>(true, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
        return new Result2<>(false);
    }

    @Override
    public Result2<Metadata> upload(Metadata item, Metadata destDir, ProgressListener2 listener) {
        try (InputStream td = new BufferedInputStream(new FileInputStream(item.getPath()))){
            File localSourceFile = new File(item.getPath());
            long streamSize = localSourceFile.length();
            final boolean[] result = new boolean[1];
            // The clone keeps destDir's server and drive fields, so a file uploaded into a shared
            // folder keeps its drive id for later requests.
            Metadata newMetadata = destDir.clone();
            newMetadata.setName(item.getName());
            newMetadata.setParent(destDir);
            newMetadata.setFolder(false);

            GraphServiceClient<Request> graphClientCopy = graphClient;

            // empty files are written directly instead of through an upload session
            if (streamSize == 0){
                DriveItem driveItem = itemRequestBuilder(destDir).children()
                        .byId(Uri.encode(item.getName()))
                        .content()
                        .buildRequest()
                        .put(new byte[0]);
                // The result is success even when the PUT returns no item; the raw path is then
                // left as cloned from destDir.
                if (driveItem != null){
                    newMetadata.setRawPath(driveItem.id);
                }
                result[0] = true;
                return new Result2<>(result[0], newMetadata);
            }

            IProgressCallback callback = new IProgressCallback() {
                @Override
                public void progress(final long current, final long max) {
                    // Cancellation is done by closing the input stream, so the upload task's next
                    // read from it fails.
                    if (isCancelled()){
                        try{
                            td.close();
                        } catch (IOException ex){

                        }
                    }else{
                        if (listener != null){
                            listener.onProgressUpdate(current, max);
                        }
                    }
                }
            };

            // Query options that replace an existing item of the same name.
            QueryOption option = new QueryOption("@microsoft.graph.conflictBehavior", "replace");
            // The name option goes with the conflict option on the session request, so an existing
            // item of that name is replaced.
            QueryOption fileNameOption = new QueryOption("name", item.getName());
            List<Option> optionList = new ArrayList<>();
            optionList.add(option);
            optionList.add(fileNameOption);

            DriveItemUploadableProperties uploadableProperties = new DriveItemUploadableProperties();

            // Create the upload parameter set.
            DriveItemCreateUploadSessionParameterSet uploadParams
                    = DriveItemCreateUploadSessionParameterSet
                    .newBuilder()
                    .withItem(uploadableProperties)
                    .build();

            // Create an upload session
            UploadSession uploadSession = itemRequestBuilder(destDir)
                    .children()
                    .byId(Uri.encode(item.getName()))
                    .createUploadSession(uploadParams)
                    .buildRequest(optionList)
                    .post();

            // 327680 bytes is 320 × 1024; each slice sent from the stream is at most this size.
            int maxSliceSize = 327680;
            LargeFileUploadTask<DriveItem> largeFileUploadTask =
                    new LargeFileUploadTask<DriveItem>(uploadSession, graphClientCopy, td, streamSize, DriveItem.class);
            LargeFileUploadResult<DriveItem> uploadResult = largeFileUploadTask.upload(maxSliceSize,
                    null, callback);
            // A null response body means the upload did not return the created item, and the
            // result is failure.
            DriveItem driveItem = uploadResult.responseBody;
            if (driveItem != null){
                newMetadata.setRawPath(driveItem.id);
                result[0] = true;
            } else {
                result[0] = false;
            }
            if (!result[0])
                return new Result2<>(false);
            return new Result2<>(true, newMetadata);
        } catch (Exception ex){
            Utils.logThrowable(ex);
            return new Result2<>(false, ex);
        }
    }

    @Override
    public Result2<String> getShareUrl(Metadata fileItem) {
        try{
            String revision = fileItem.getRevision();
            if (Utils.isNullOrEmpty(revision)){
                Utils.logDebug("Failed to get Onedrive stream url");
                return new Result2<>(false, new Exception("Failed to get stream url"));
            }
            return new Result2<>(true, revision);
        }catch (Exception ex){
            Utils.logThrowable(ex);
            return new Result2<>(false, ex);
        }
    }


    @Override
    public Result2<Void> createFile(Metadata parentFolder, String name) {
        try{
            itemRequestBuilder(parentFolder).children()
                    .byId(Uri.encode(name))
                    .content()
                    .buildRequest()
                    .put(new byte[0]);
            return new Result2<>();
        } catch (Exception ex){
            Utils.logDebug("createnewfile:" + ex.toString());
            return new Result2<>(false);
        }
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> items) {
        try{
            Iterator<Metadata> iterator = items.iterator();
            Metadata nextItem;
            while (true) {
                if (!iterator.hasNext() || isCancelled())
                    break;
                nextItem = iterator.next();
                itemRequestBuilder(nextItem).buildRequest().delete();
            }
            return new Result2<>();

        } catch (Exception ex){
            return new Result2<>(false);
        }
    }
    @Override
    public Result2<Metadata> createFolder(Metadata parentFolder, String folderName) {
        // A null, empty or blank name is rejected before any request is sent.
        if (folderName == null || folderName.trim().equals("")){
            return new Result2<>(false);
        }
        try {
            // The parent is cloned so the new folder keeps its server and drive fields; name, path
            // and parent are then replaced with those of the created item.
            Metadata newMeta = parentFolder.clone();
            DriveItem toCreate = new DriveItem();
            toCreate.name = folderName;
            toCreate.folder = new Folder();
            DriveItem newFolder = itemRequestBuilder(parentFolder).children()
                    .buildRequest()
                    .post(toCreate);
            newMeta.setName(folderName);
            newMeta.setRawPath(newFolder.id);
            newMeta.setParent(parentFolder);
            return new Result2<>(true, newMeta);
        } catch (Exception ex) {
            return new Result2<>(false, ex);
        }
    }
}

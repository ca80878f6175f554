/*
 * Two-way sync of saved storage connections with an account-backed web service, run on a
 * background job. performSync asks /ws/synccheck for the remote list of server ids and update
 * ticks, and compares it with local servers whose protocol is in syncableTypes and with the stored
 * last-success tick. buildSyncItems turns the differences into action items, uploadSyncItems sends
 * them encrypted to /ws/syncconn, and applyRemoteChanges writes the returned configurations and
 * local deletions to ServerRepository. The static syncing flag stops a new request while a run is
 * in progress, and the success tick saved in SettingsStore is the baseline for the next
 * comparison.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrinex.fileexplorer.ServerInfo;

import app.common.StorageProtocol;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.DesCipher;
import app.prefs.ValueConverter;
import app.util.Utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.promo.ApiException2;
import app.promo.ApiClient;

import account.AccountUtils;

import app.about.MainCallback;

public class ConnectionSync {

    /**
     * Set for the whole of performSync and cleared in its finally block, so requestSyncIfAllowed
     * drops calls made while a run is active.
     */
    private static boolean syncing = false;
    /**
     * Protocols whose connections take part in sync; any local server with another protocol is
     * left out of listLocalServers and never uploaded.
     */
    static HashSet<StorageProtocol> syncableTypes = new HashSet<StorageProtocol>();

    static {
        syncableTypes.add(StorageProtocol.ProtocolTypeSamba);
        syncableTypes.add(StorageProtocol.ProtocolTypeFTP);
        syncableTypes.add(StorageProtocol.ProtocolTypeSFTP);
        syncableTypes.add(StorageProtocol.ProtocolTypeWebdav);
        syncableTypes.add(StorageProtocol.ProtocolTypeOwnCloud);
        syncableTypes.add(StorageProtocol.ProtocolTypeDropbox);
        syncableTypes.add(StorageProtocol.ProtocolTypeOneDrive);
        syncableTypes.add(StorageProtocol.ProtocolTypeBaidu);
        syncableTypes.add(StorageProtocol.ProtocolTypeS3);
        syncableTypes.add(StorageProtocol.ProtocolTypeNfs);
        syncableTypes.add(StorageProtocol.ProtocolTypeAliyun);
    }

    /**
     * Runs the sync on the calling thread; requestSyncIfAllowed is the entry point that moves it
     * onto a background job.
     */
    static void syncNow(Context context) {
        performSync(context);
    }

    /**
     * Collects the local candidates for sync, keeping only servers whose protocol passes
     * isSyncable.
     */
    static private List<ServerInfo> listLocalServers(Context context) {
        ServerRepository repo = new ServerRepository(context);
        List<ServerInfo> servers = repo.getAllServers();
        List<ServerInfo> localServers = new ArrayList<ServerInfo>();

        for(ServerInfo info : servers) {
            if (info.getProtocol().equals(StorageProtocol.ProtocolTypeGoogleDrive)) {
                if (info.getExtra("google_auth_data") == null) continue;
            }
            if (!isSyncable(info.getProtocol())) continue;

            localServers.add(info);
        }
        return localServers;
    }
    /**
     * Builds one map per change with "act" and "rsid", plus "uptick" and encrypted "dt" when local
     * data is sent. Example: remote "a" at 500 and no local "a" gives R_GET_L_CRE if localConnTick
     * is 400, but R_DEL if it is 600, since the server existed before the last sync and was then
     * removed locally. Local-only servers that were deleted remotely go into skippedLocalServers
     * for the caller to delete.
     */
    static private List<Map<String, Object>> buildSyncItems(Context context, long localConnTick, long remoteConnTick, List<ServerInfo> localServers, List<ServerInfo> remoteServers, List<ServerInfo> skippedLocalServers) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        for (ServerInfo remoteServer : remoteServers) {
            Map<String, Object> item = new HashMap<String, Object>();
            // Looked up in the repository rather than in localServers, so a local server with a
            // non-syncable protocol but the same id still counts as present.
            ServerInfo localServer = (new ServerRepository(context)).getServerInfo(remoteServer.getId());
            if (localServer == null) {
                if (remoteServer.getLastUpdate() > localConnTick) { //NEW SERVER
                    item.put("act", "R_GET_L_CRE");
                    item.put("rsid", remoteServer.getId());
                }else { //DELETED
                    item.put("act", "R_DEL");
                    item.put("rsid", remoteServer.getId());
                }
            }else {
                // Equal non-zero ticks mean no change; a remote tick of 0 always forces a
                // comparison. Example: local 300 and remote 500 downloads (R_GET_L_UPD), local 700
                // and remote 500 uploads (R_UPD).
                if (remoteServer.getLastUpdate() == 0 ||
                        remoteServer.getLastUpdate() != localServer.getLastUpdate()) {
                    if (remoteServer.getLastUpdate() > localServer.getLastUpdate()) { // Remote server is new
                        item.put("act", "R_GET_L_UPD");
                        item.put("rsid", remoteServer.getId());
                    }else { // Local server info is new
                        item.put("act", "R_UPD");
                        item.put("rsid", remoteServer.getId());
                        // A local tick of 0 is stamped with the current time and saved before
                        // upload, so the tick sent as "uptick" matches what is stored locally.
                        if (localServer.getLastUpdate() == 0) {
                            localServer.setLastUpdate((new Date()).getTime());
                            ServerRepository repo = new ServerRepository(context);
                            repo.updateServer(localServer);
                        }
                        item.put("uptick", localServer.getLastUpdate());

                        String data = ServerConfigCodec.toJson(context, localServer, AccountUtils.getAccountId(context));
                        // An empty encoding drops the whole item, so this server is neither
                        // uploaded nor otherwise acted on in this run.
                        if (Utils.isNullOrEmpty(data)) continue;

                        item.put("dt", ConnectionSync.encryptPayload(context, data, AccountUtils.getAccountId(context)));
                    }
                }else { // No change
                    continue;
                }
            }
            if (item.size() > 0) {
                items.add(item);
            }
        }

        // check local servers missing on the remote side
        for (ServerInfo localServer : localServers) {
            ServerInfo remoteServer = findServerById(localServer.getId(), remoteServers);
            // Only servers absent from the remote list reach here; ones present were handled in
            // the first loop.
            if (remoteServer == null) {
                //no remote server
                if (localServer.getLastUpdate() == 0 ||
                        remoteConnTick <= localServer.getLastUpdate()) { // new server
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("act", "R_CRE");
                    item.put("rsid", localServer.getId());
                    if (localServer.getLastUpdate() == 0) {
                        localServer.setLastUpdate((new Date()).getTime());
                        ServerRepository repo = new ServerRepository(context);
                        repo.updateServer(localServer);
                    }
                    item.put("uptick", localServer.getLastUpdate());

                    String data = ServerConfigCodec.toJson(context, localServer, AccountUtils.getAccountId(context));
                    if (Utils.isNullOrEmpty(data)) continue;

                    item.put("dt", ConnectionSync.encryptPayload(context, data, AccountUtils.getAccountId(context)));

                    items.add(item);

                }else {
                    //remote deleted server
                    skippedLocalServers.add(localServer);
                }
            }
        }
        return items;
    }

    /**
     * Reverses encryptPayload: URL-decodes, then decrypts with a key built from the account id.
     * Null input, or any failure (logged), yields an empty string, which callers treat as
     * unreadable data.
     */
    public static String decryptPayload(Context context, String data, long uid) {
        if (data == null) {
            return "";
        }
        try {
            data = URLDecoder.decode(data, "UTF-8");
            return DesCipher.decrypt(data, ApiClient.buildKey(String.valueOf(uid)));
        }catch(Exception ex) {
            Utils.logThrowable(ex);
        }
        return "";
    }

    /**
     * Encrypts with a key built from the account id and URL-encodes the result so it can travel as
     * a request parameter. Null input or a failure gives an empty string rather than throwing.
     */
    public static String encryptPayload(Context context,String data, long uid) {
        if (data == null) {
            return "";
        }

        try {
            return URLEncoder.encode(DesCipher.encrypt(data,  ApiClient.buildKey(String.valueOf(uid))), "UTF-8");
        }catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        return "";
    }

    /**
     * Returns the parsed sync-check response, or null when the service reports an error;
     * exceptions from the request itself propagate to the caller.
     */
    private static Map<String, Object> fetchSyncCheck(Context context) throws ApiException2 {

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(AccountUtils.getAccountId(context)));

        Map<String, Object> ret = ApiClient.request(context, "/ws/synccheck", params);
        if (AccountUtils.isResponseError(ret)) {
            Utils.logDebug("[OWLFILES]synccheck error");
            ret = null;
        }
        return ret;
    }

    /**
     * Linear search by id; a null id never matches.
     */
    private static ServerInfo findServerById(String sid, List<ServerInfo> servers) {
        if (sid == null) return null;

        for (ServerInfo sv : servers) {
            if (sid.equals(sv.getId())) {
                return sv;
            }
        }
        return null;
    }

    public static boolean isSyncable(StorageProtocol type) {
        return syncableTypes.contains(type);
    }

    /**
     * Reads only "sid" and "uptick" from each entry, producing lightweight ServerInfo objects used
     * just for comparison. A missing "list" gives an empty list.
     */
    private static List<ServerInfo> parseServerList(Map<String, Object> sv) {
        List<Map> list = (List<Map>)sv.get("list");
        List<ServerInfo> servers = new ArrayList<ServerInfo>();

        if (list == null) return servers;

        for (int i = 0; i < list.size(); i++) {
            Map server = list.get(i);

            ServerInfo svInfo = new ServerInfo();
            svInfo.setId(ValueConverter.toStringValue(server.get("sid")));
            svInfo.setLastUpdate(ValueConverter.toLong(server.get("uptick")));

            servers.add(svInfo);
        }

        return servers;
    }

    /**
     * First deletes the queued local servers, then, when remoteInfo is given, decrypts each
     * entry's "dt" and adds or updates the matching local server. Returns whether anything was
     * written. Any exception is logged and rethrown, and performSync's catch then skips saving the
     * new success tick.
     */
    private static boolean applyRemoteChanges(Context context, List<ServerInfo> localDeletedServers, Map<String, Object> remoteInfo) {
        if (remoteInfo == null && localDeletedServers.size() <= 0) return false;

        boolean changed = false;
        try{
            // Raised only while these writes run; the finally block resets it even on return or
            // exception.
            ServerRepository.skipTimestamp = true;
            ServerRepository repo = new ServerRepository(context);
            for(ServerInfo svInfo : localDeletedServers) {
                repo.deleteServer(svInfo);
                changed = true;
            }
            if (remoteInfo == null) return changed;

            List<Map> list = (List<Map>)remoteInfo.get("list");
            for (int i = 0; i < list.size(); i++) {
                Map server = list.get(i);

                String data = (String)server.get("dt");
                // Entries without "dt" carry no configuration and are ignored; a payload that
                // fails to decrypt or load skips only that server.
                if (data != null) {
                    data = decryptPayload(context, data, AccountUtils.getAccountId(context));
                    if (Utils.isNullOrEmpty(data)) {
                        Utils.logDebug("[DEBUG]Failed to decrypt server info, skipped");
                        continue;
                    }

                    ServerInfo svInfo = repo.getServerInfo(ValueConverter.toStringValue(server.get("sid")));

                    boolean updateServer = false;
                    if (svInfo == null) {
                        svInfo = new ServerInfo();
                    }else {
                        updateServer = true;
                    }
                    if (ServerConfigCodec.loadServerInfo(context, svInfo, data, AccountUtils.getAccountId(context))) {
                        svInfo.setId(ValueConverter.toStringValue(server.get("sid")));
                        // The local tick becomes the current time, not the remote "uptick", so
                        // this server will compare as changed against the remote tick on a later
                        // check and go through the update branch again.
                        svInfo.setLastUpdate((new Date()).getTime());
                        // These S3 extras are removed from every downloaded configuration before
                        // it is stored.
                        svInfo.getExtras().remove("S3_BUCKET_NAME");
                        svInfo.getExtras().remove("S3_HOST_LINK");
                        svInfo.getExtras().remove("S3_REGION_NAME");

                        if (!updateServer) {
                            repo.addServer(svInfo);
                        } else {
                            repo.updateServer(svInfo);
                        }
                        changed = true;
                    }
                }
            }
        }catch (Exception ex) {
            Utils.logThrowable(ex);
            throw new RuntimeException(ex);
        }finally {
            ServerRepository.skipTimestamp = false;
        }
        return changed;
    }

    public static void requestSync(Context context) {
        ConnectionSync.requestSyncIfAllowed(context, false);
    }

    /**
     * Ignored while a sync is running or when the member level is 0. force skips only the
     * auto-sync preference check; the membership check always applies.
     */
    public static void requestSyncIfAllowed(final Context context, boolean force) {
        if (syncing) return;

        if (AccountUtils.getMemberLevel(context) == 0L) {
            Utils.logDebug("[AutoSync] Only Pro or trail user can sync connections, ignored sync.");
            return;
        }

        if (!force) {
            if (!AppPreferences.isSyncConnectionsEnabled(context)) {
                Utils.logDebug("[AutoSync] Auto sync setting disabled, ignored sync.");
                return;
            }
        }

        BackgroundTasks.runJob(new BackgroundTasks.Job() {
            @Override
            public void execute() {
                ConnectionSync.syncNow(context);
            }
        });
    }

    /**
     * Flow: fetch check, compare, and either only apply local deletions (no items) or upload items
     * and apply the response. The success tick is advanced only when the service returns data, or,
     * with no items, when the remote tick is newer; a failed fetch or upload leaves it unchanged
     * so the next run compares against the same baseline.
     */
    private static void performSync(Context context) {
        boolean changed = false;

        try {
            syncing = true;

            Utils.logDebug("[AutoSync] BEGIN connection sync");


            Map<String, Object> remoteInfo = fetchSyncCheck(context);
            if (remoteInfo == null)
            {
                Utils.logDebug("[AutoSync]Remote server down or fetch sync info failed, direct returned:" + ApiClient.getServerUrl(context));
                return;
            }
            long remoteConnTick = ValueConverter.toLong(remoteInfo.get("connSyncTick"));
            List<ServerInfo> remoteServers = parseServerList(remoteInfo);

            long localConnTick = new SettingsStore(context).getConnSyncSuccTick();
            List<ServerInfo> localServers = ConnectionSync.listLocalServers(context);

            List<ServerInfo> localDeletedServers = new ArrayList<ServerInfo>();

            List<Map<String, Object>> items = ConnectionSync.buildSyncItems(context, localConnTick, remoteConnTick, localServers, remoteServers, localDeletedServers);
            if (items.size() == 0) {
                changed = ConnectionSync.applyRemoteChanges(context, localDeletedServers, null);
                // Example: remote tick 900 and stored 700 saves 900; a remote tick of 0 or one not
                // above 700 leaves 700.
                if (remoteConnTick != 0 && remoteConnTick > localConnTick) {
                    new SettingsStore(context).setConnSyncSuccTick(remoteConnTick);
                }
                return;
            }

            Map<String, Object> responseData = ConnectionSync.uploadSyncItems(context, items);
            if (responseData != null) {
                changed = ConnectionSync.applyRemoteChanges(context, localDeletedServers, responseData);

                long respConnTick = ValueConverter.toLong(responseData.get("connSyncTick"));
                // Taken from the upload response, so a missing "connSyncTick" there stores
                // whatever ValueConverter.toLong yields for null.
                new SettingsStore(context).setConnSyncSuccTick(respConnTick);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        } finally {
            Utils.logDebug("[AutoSync] END connection sync");
            syncing = false;

            // The list refresh is dispatched through runAction only when something was written and
            // the context can receive it; the syncing flag is cleared first.
            if (changed && context instanceof MainCallback) {
                final MainCallback mainCallback = (MainCallback) context;
                BackgroundTasks.runAction(new BackgroundTasks.Action(){
                    @Override
                    public void run() {
                        mainCallback.refreshServerList();
                    }
                });
            }
        }
    }

    /**
     * Switches the sync preference on for members with stored remote connections, unless the user
     * has explicitly stored it as off, then starts a sync from onComplete.
     */
    public static void enableSyncSetting(final Context context) {

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            // Set in runInBackground and read in onComplete, carrying the result between the two
            // callbacks of this task.
            boolean hasServers = false;
            @Override
            public void runInBackground() {
                try {

                    if (AccountUtils.getMemberLevel(context) == 0L) {
                        return; // only paid users can sync connections
                    }

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // An explicit false is kept as the user's choice; a missing key or an explicit
                    // true lets the check continue.
                    if (sharedPreferences.contains("sync_connections")
                            && !sharedPreferences.getBoolean("sync_connections", false)) {
                        return;// User set the sync setting manually, don't change it.
                    }

                    Map<String, Object> remoteInfo = fetchSyncCheck(context);
                    if (remoteInfo == null) {
                        return ;
                    }
                    List<Map> list = (List<Map>) remoteInfo.get("list");
                    // Only a non-empty remote list enables sync; an empty one leaves the
                    // preference as it was.
                    if (list != null && list.size() > 0) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("sync_connections", true);
                        editor.apply();

                        hasServers = true;
                    }

                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                }
            }

            @Override
            public void onComplete() {
                if (hasServers) {
                    try {
                        // Not forced, so it goes through the preference check that was just
                        // satisfied.
                        ConnectionSync.requestSync(context);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    /**
     * Serializes all items to JSON with Jackson, encrypts the whole string and posts it as
     * "param". Returns the response map, or null for no items, a service error or any exception.
     */
    private static Map<String, Object> uploadSyncItems(Context context, List<Map<String, Object>> items) {
        if (items == null || items.size() <= 0 ) {
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            String itemsString = mapper.writeValueAsString(items);
            itemsString = ConnectionSync.encryptPayload(context, itemsString, AccountUtils.getAccountId(context));

            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", String.valueOf(AccountUtils.getAccountId(context)));
            params.put("param", itemsString);

            Map<String, Object> ret = ApiClient.request(context, "/ws/syncconn", params);
            if (AccountUtils.isResponseError(ret)) {
                Utils.logDebug("[OWLFILES]syncconn error: " + (ret != null ? ret.get("errmsg") : ""));
                ret = null;
            }
            return ret;
        }catch (Exception ex) {
            Utils.logThrowable(ex);
        }

        return null;
    }
}

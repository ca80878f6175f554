/*
 * Stores server entries in SQLite through DatabaseHelper. Each server has one row in server_info
 * (uuid, protocol name, display name) and any number of key/value rows in server_props that share
 * the same server_uuid. Reads build ServerInfo objects from server_info first, then loadProperties
 * fills their extras from server_props. On the way in, the SMB password is decrypted and temporary
 * login keys are dropped; writes encrypt the password and drop the same keys. getServerInfo builds
 * local, external-volume, SAF and media-store entries in memory without opening the database.
 * Every database-touching public method opens its own database from dbHelper, closes it before
 * returning, and logs an Exception instead of propagating it.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.alrinex.fileexplorer.ServerInfo;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.prefs.DesCipher;
import app.prefs.StorageVolumes;
import app.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Silences lint's Range check, which flags getColumnIndex results (possibly -1) being passed
 * straight to getString.
 */
@SuppressLint("Range")
public class ServerRepository {

    /**
     * Static, so setting it affects every instance: while true, addServer and updateServer keep
     * the caller's lastUpdate instead of stamping the current time.
     */
    public static boolean skipTimestamp = false;

    /**
     * Shared by all methods; each call gets a fresh readable or writable database from it and
     * closes that database in its finally block.
     */
    private DatabaseHelper dbHelper;
    private Context context;

    public ServerRepository(Context context) {
        this.context = context;
        this.dbHelper = new DatabaseHelper(context);
    }

    /**
     * Replaces each entry's extras with a new map and fills it from the server_props rows whose
     * server_uuid matches. A null list returns at once and null entries are skipped, so
     * getServerInfo can pass a one-element list holding null when no row matched.
     */
    private void loadProperties(SQLiteDatabase sqLiteDatabase, List<ServerInfo> serverInfoList) {
        Cursor cursor;

        if(serverInfoList == null)
            return;

        for(ServerInfo serverInfo : serverInfoList) {
            if(serverInfo == null)
                continue;

            // A fresh map per entry means stale extras from an earlier load never mix with the
            // stored rows.
            serverInfo.setExtras(new HashMap<String, String>());

            cursor = sqLiteDatabase.query("server_props", null, "server_uuid=?", 
                new String[] { serverInfo.getId() }, null, null, null);

            if(cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(cursor.getColumnIndex("key"));
                        String value = cursor.getString(cursor.getColumnIndex("value"));

                        // Temporary login keys are never restored from storage, matching addServer
                        // and updateServer, which never write them.
                        if(key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY"))
                            continue;

                        if(key.equals("SMB_PASSWORD_KEY"))
                            value = decryptPassword(value);

                        // Covers both a stored null value and a password that decryptPassword
                        // returned as null; either way the key is left out of the extras.
                        if(value == null)
                            continue;

                        serverInfo.getExtras().put(key, value);
                    }

                } catch(Exception e) {
                    // A failure on one row stops reading this server's properties but keeps those
                    // already put; the outer loop still moves on to the next server.
                    Utils.logThrowable(e);
                } catch(Throwable t) {
                    // Errors outside Exception close the cursor before being rethrown, because the
                    // close after this block would not run.
                    cursor.close();
                    throw t;
                }
            }
            cursor.close();
        }
    }

    /**
     * The same key is used by encryptPassword and decryptPassword, so changing it leaves
     * previously stored SMB passwords undecryptable.
     */
    private String getCipherKey() {
        return "CIPHER_KEY_" + "PLACEHOLDER";
    }

    public String decryptPassword(String password) {
        return DesCipher.decrypt(password, getCipherKey());
    }

    /**
     * Deletes the main row and then every property row for the uuid. If the first delete throws,
     * the property delete is skipped and the error is only logged.
     */
    public void deleteServer(ServerInfo serverInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.delete("server_info", "server_uuid=?", new String[] { serverInfo.getId() });
            db.delete("server_props", "server_uuid=?", new String[] { serverInfo.getId() });
        } catch (Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {}
        }
    }

    public String encryptPassword(String password) {
        return DesCipher.encrypt(password, getCipherKey());
    }

    /**
     * Returns every stored server with its extras, sorted by SERVERINFO_SORT_ID. On an error it
     * returns whatever rows were read before the failure, possibly without properties.
     */
    public List<ServerInfo> getAllServers() {
        List<ServerInfo> serverInfoList = new ArrayList<ServerInfo>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.query("server_info", null, null, null, null, null, null);
            if(cursor == null)
                return serverInfoList;

            while (cursor.moveToNext()) {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId(cursor.getString(cursor.getColumnIndex("server_uuid")));
                // StorageProtocol.valueOf throws for a stored name that is not an enum constant.
                // That ends the loop, keeps the entries read so far, and skips loadProperties.
                serverInfo.setProtocol(StorageProtocol.valueOf(cursor.getString(cursor
                   .getColumnIndex("protocol_type"))));

                serverInfo.setName(cursor.getString(cursor.getColumnIndex("display_name")));

                serverInfoList.add(serverInfo);
            }

            // Closed before loadProperties so only one cursor is open at a time; loadProperties
            // runs its own query on the same db, which is closed only afterwards.
            cursor.close();

            loadProperties(db, serverInfoList);

        } catch(Exception e){
            Utils.logThrowable(e);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            try {
                db.close();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }

        // Sorting happens after the database is closed. Collections.sort is stable, so entries
        // that compare as equal (including failed lookups, which return 0) keep query order; for
        // example, sort ids 3, 1, 2 become 1, 2, 3.
        Collections.sort(serverInfoList, new Comparator<ServerInfo>() {
            @Override
            public int compare(ServerInfo a, ServerInfo b) {
                if(a == null || b == null)
                    return 0;

                try {
                    return Long.compare(a.getLong("SERVERINFO_SORT_ID"), b
                       .getLong("SERVERINFO_SORT_ID"));
                } catch(Exception e) {
                    return 0;
                }
            }
        });

        return serverInfoList;
    }

    /**
     * Checks the id against internal storage, external volume, SAF and media-store forms in that
     * order, and only then queries server_info. Returns null when no row matches or the query
     * fails.
     */
    public ServerInfo getServerInfo(String serverId) {

        if(StorageVolumes.isInternalStorageId(serverId)) {
            if(serverId.equals("Local~InternalStorage")) {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId("Local~InternalStorage");
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
                serverInfo.setName(context.getString(ResourceIdsPrimary.internalStorageTitle));
                return serverInfo;
            } else if(serverId.equals("Local~Root")) {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId("Local~Root");
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
                serverInfo.setName(context.getString(ResourceIdsPrimary.rootTitle)); 
                return serverInfo;
            } else {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setId(serverId);
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
                // the name is the part after the '~'
                String[] parts = serverId.split("~");
                // For example, "Local~Music" yields "Music"; "Local~a~b" yields only "a"; an id
                // without '~' keeps the whole id as its name.
                if(parts.length > 1)
                    serverInfo.setName(parts[1]);
                else
                    serverInfo.setName(serverId);
                return serverInfo;
            }
        }

        if(StorageVolumes.isExternalVolumeId(serverId)) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setId(serverId);
            // The display name is the id with its first 22 characters removed.
            serverInfo.setName(serverId.substring(22));
            // On Android 11 (API 30, R) and newer the volume is handled as local storage; older
            // versions use the external-storage protocol with stored SAF document keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeLocal);
            else {
                serverInfo.setProtocol(StorageProtocol.ProtocolTypeExternalStorage);
                // SAF
                SafPermissionStore safStore = new SafPermissionStore(context);
                SafPermission item = safStore.findPermission(serverId);
                // The URI host and path keys are added only when a stored permission exists for
                // this id; otherwise the extras carry no SAF keys.
                if(item != null) {
                    Map<String, String> sExtras = serverInfo.getExtras();
                    sExtras.put("STORAGE_DOCUMENT_URI_HOST_KEY", item.getHostKey());
                    sExtras.put("STORAGE_DOCUMENT_URI_PATH_KEY", item.getPathKey());
                }
            }
            return serverInfo;
        }

        if(StorageVolumes.isSafId(serverId)) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setId(serverId);
            String path = serverId.substring(12);
            // The id minus its first 12 characters is treated as a path, and the name is its last
            // segment; for example, a remainder of "a/b/Docs" gives "Docs".
            serverInfo.setName(new File(path).getName());
            serverInfo.setProtocol(StorageProtocol.ProtocolTypeExternalStorage);
            SafPermissionStore safStore = new SafPermissionStore(context);
            SafPermission item = safStore.findPermission(serverId);
            if(item != null) {
                Map<String, String> sExtras = serverInfo.getExtras();
                sExtras.put("STORAGE_DOCUMENT_URI_HOST_KEY", item.getHostKey());
                sExtras.put("STORAGE_DOCUMENT_URI_PATH_KEY", item.getPathKey());
            }
            return serverInfo;
        }

        if(StorageVolumes.isMediaStoreId(serverId)) {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.setId(serverId);
            String name = serverId;

            // Any media-store id other than these four keeps the raw id as its name.
            if(serverId.equals("MEDIA_STORE_IMAGES"))
                name = context.getString(ResourceIdsPrimary.imagesTitle);
            else if(serverId.equals("MEDIA_STORE_VIDEOS"))
                name = context.getString(ResourceIdsPrimary.videosTitle);
            else if(serverId.equals("MEDIA_STORE_AUDIOS"))
                name = context.getString(ResourceIdsPrimary.audiosTitle);
            else if(serverId.equals("MEDIA_STORE_DOCUMENTS"))
                name = context.getString(ResourceIdsPrimary.documentsTitle);

            serverInfo.setName(name);
            serverInfo.setProtocol(StorageProtocol.ProtocolTypeMediaStore);
            return serverInfo;
        }

        // load from serverInfo db
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ServerInfo serverInfo = null;
        Cursor cursor = null;

        try {
            cursor = db.query("server_info", null, "server_uuid=?", 
                new String[] { serverId }, null, null, null);
            if(cursor == null)
                return null;

            // Only the first matching row is used. With no match, serverInfo stays null,
            // loadProperties skips it, and null is returned.
            if (cursor.moveToFirst()) {
                serverInfo = new ServerInfo();
                serverInfo.setId(cursor.getString(cursor.getColumnIndex("server_uuid")));
                serverInfo.setProtocol(StorageProtocol.valueOf(cursor
                   .getString(cursor.getColumnIndex("protocol_type"))));

                serverInfo.setName(cursor.getString(cursor.getColumnIndex("display_name")));
            }

            cursor.close();

            loadProperties(db, Arrays.asList(serverInfo));

        } catch(Exception e) {
            Utils.logThrowable(e);

            // Any failure, including an unknown protocol name, returns null rather than a partly
            // built entry.
            return null;

        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            try {
                db.close();
            } catch (Exception e) {}
        }

        return serverInfo;
    }

    /**
     * Insert new details into the database.
     */
    public void addServer(ServerInfo serverInfo) {
        if(!skipTimestamp)
            serverInfo.setLastUpdate(new Date().getTime());

        // A missing sort id becomes one more than the largest stored one. For example, stored ids
        // 1, 4, 2 give 5, and an empty table gives 1. getAllServers opens and closes its own
        // database before the writable one is opened below.
        if(serverInfo.getExtras().get("SERVERINFO_SORT_ID") == null) {
            // the new sort id goes after the largest existing one
            long maxSortId = 0;
            List<ServerInfo> serverInfoList = getAllServers();
            for(ServerInfo si : serverInfoList) {
                long sortId = si.getLong("SERVERINFO_SORT_ID");
                if(sortId > maxSortId)
                    maxSortId = sortId;
            }

            serverInfo.put("SERVERINFO_SORT_ID", Long.toString(maxSortId + 1));
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();

            values.put("server_uuid", serverInfo.getId());
            values.put("protocol_type", serverInfo.getProtocol().toString());
            values.put("display_name", serverInfo.getName());

            // Only the main row is written here; properties follow as one server_props row per
            // extra.
            db.insert("server_info", null, values);

            if (serverInfo.getExtras() != null) {
                String key;
                String value;
                for (String extraKey : serverInfo.getExtras().keySet()) {
                    key = extraKey;

                    // skip the temp keys
                    if(key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY"))
                        continue;

                    value = serverInfo.getExtras().get(key);
                    if(value == null)
                        continue;

                    // Encrypted before storage so loadProperties can decrypt it back with the same
                    // key.
                    if(key.equals("SMB_PASSWORD_KEY"))
                        value = encryptPassword(value);

                    values = new ContentValues();
                    values.put("server_uuid", serverInfo.getId());
                    values.put("key", key);
                    values.put("value", value);

                    db.insert("server_props", null, values);
                }
            }
        } catch(Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Update exists Server Info DB
     */
    public void updateServer(ServerInfo serverInfo) {
        if(!skipTimestamp)
            serverInfo.setLastUpdate(new Date().getTime());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("protocol_type", serverInfo.getProtocol().toString());
            values.put("display_name", serverInfo.getName());

            db.update("server_info", values, "server_uuid=?", new String[] { serverInfo.getId() });

            db.delete("server_props", "server_uuid=?", new String[] { serverInfo.getId() });

            String key;
            String value;

            if(serverInfo.getExtras() != null) {
                for (String extraKey : serverInfo.getExtras().keySet()) {
                    key = extraKey;
                    value = serverInfo.getExtras().get(key);

                    if(key == null || value == null)
                        continue;

                    // skip the temp keys
                    if(key.equals("SMB_TEMP_LOGIN_NAME_KEY") || key.equals("SMB_TEMP_LOGIN_PASSWD_KEY"))
                        continue;

                    if(key.equals("SMB_PASSWORD_KEY"))
                        value = encryptPassword(value);

                    values = new ContentValues();
                    values.put("server_uuid", serverInfo.getId());
                    values.put("key", key);
                    values.put("value", value);

                    db.insert("server_props", null, values);
                }
            }

        } catch(Exception e) {
            Utils.logThrowable(e);
        } finally {
            try {
                db.close();
            } catch (Exception e) {}
        }
    }
}

/*
 * Converts a ServerInfo connection record to and from a flat JSON object of string fields, so
 * server entries can be stored and restored as text. toJson reads the record's fields and extras
 * and renames them to short JSON keys. It writes timestamps as seconds, encodes the password
 * through ConnectionSync, and serializes the result with Jackson. loadServerInfo parses that JSON
 * back into a string map and writes each value into an existing ServerInfo, turning seconds back
 * into milliseconds and decoding the password. Both directions share the static lookup tables
 * built in the static initializer, and their per-protocol blocks must be kept matched when a field
 * is added.
 */
package app.storage;

import android.content.Context;

import com.alrinex.fileexplorer.ServerInfo;

import java.util.HashMap;
import java.util.Map;

import app.common.StorageProtocol;
import com.fasterxml.jackson.databind.ObjectMapper;
import app.util.Utils;

/**
 * Holds only static members with no instance state; the lookup tables below are filled once when
 * the class is initialized, before any method can run.
 */
public class ServerConfigCodec {

    /**
     * Fills the given serverInfo in place and returns true, or returns false when serverInfo is
     * null, the string is null or empty, a required key is missing, or any exception occurs.
     * Fields are written one by one, so an exception partway leaves serverInfo partly updated.
     * context and nowTick are only passed through to ConnectionSync.decryptPayload. Once the
     * required keys exist, even an unrecognized protocol name still yields true.
     */
    public static boolean loadServerInfo(final Context context, final ServerInfo serverInfo, final String a_jsonString, final long nowTick) {
        try {
            final String jsonString = a_jsonString;
            if (serverInfo == null || Utils.isNullOrEmpty(jsonString)) {
                return false;
            }

            // Jackson reads the object into a raw Map, and every value is fetched through
            // sMapValue. The expected input is therefore a flat object of string values, which is
            // the shape toJson writes.
            final Map<String, String> serverInfoMap = new ObjectMapper().readValue(jsonString, Map.class);
            if (serverInfoMap == null) {
                return false;
            }
            // protocol, server_id and disp_name are the three keys toJson always writes; a record
            // missing any of them is rejected before serverInfo is touched.
            if (!serverInfoMap.containsKey("protocol") || !serverInfoMap.containsKey("server_id") || !serverInfoMap.containsKey("disp_name")) {
                return false;
            }
            final String protocolName = ServerConfigCodec.sMapValue(serverInfoMap, "protocol");
            // An unrecognized name maps to ProtocolTypeUnknown and a JSON null to
            // ProtocolTypeLocal; neither matches any protocol block below, so only the common
            // fields are set for them.
            final StorageProtocol protocol = ServerConfigCodec.protocolTypeOf(protocolName);
            serverInfo.setProtocol(protocol);
            serverInfo.setId(ServerConfigCodec.sMapValue(serverInfoMap, "server_id"));
            serverInfo.setName(ServerConfigCodec.sMapValue(serverInfoMap, "disp_name"));
            String tempStr = null;
            // A present pass value replaces the stored password, and an absent one removes it, so
            // loading a record saved without a password clears an older one.
            tempStr = ServerConfigCodec.sMapValue(serverInfoMap, "pass");
            if (tempStr != null) {
                final String keystr = tempStr;
                String tempResult = null;

                // Undo the two reverse-and-encrypt passes applied by toJson
                tempStr = Utils.reverse(keystr);
                tempStr = ConnectionSync.decryptPayload(context, tempStr, nowTick);
                tempStr = Utils.reverse(tempStr);

                // toJson encrypted, reversed, encrypted, reversed, so this side reverses,
                // decrypts, reverses, decrypts. Changing the step order on either side makes every
                // stored password unreadable.
                tempResult = ConnectionSync.decryptPayload(context, tempStr, nowTick);
                // If the final decrypted text is empty, the existing SMB_PASSWORD_KEY is left as
                // it was rather than removed.
                if (Utils.isNotEmpty(tempResult) == true) {
                    serverInfo.put("SMB_PASSWORD_KEY", tempResult);
                }
            } else {
                serverInfo.remove("SMB_PASSWORD_KEY");
            }
            // These common fields are written even when the JSON lacks them; in that case
            // sMapValue supplies null as the value.
            serverInfo.put("SMB_USER_NAME_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "user"));
            serverInfo.put("SERVERINFO_SORT_ID", ServerConfigCodec.sMapValue(serverInfoMap, "sortid"));
            serverInfo.put("HOST", ServerConfigCodec.sMapValue(serverInfoMap, "host"));
            serverInfo.put("PATH", ServerConfigCodec.sMapValue(serverInfoMap, "path"));
            tempStr = ServerConfigCodec.sMapValue(serverInfoMap, "port");
            // An empty port or "0" counts as unset and leaves any existing SMB_SERVER_PORT
            // untouched; for example "445" is stored while "0" is skipped.
            if (Utils.isNotEmpty(tempStr) && tempStr.equals("0") == false) {
                serverInfo.put("SMB_SERVER_PORT", tempStr);
            }
            // The OS type string is stored exactly as read, e.g. "Darwin"; toJson instead derives
            // ostype from getOsType() through osTypeName.
            serverInfo.put("SMB_SERVER_OS_TYPE", ServerConfigCodec.sMapValue(serverInfoMap, "ostype"));
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba) {
                final String adminSharesValue = ServerConfigCodec.sMapValue(serverInfoMap, "show_admin_shares");
                // toJson writes YES or NO here. parseFlag also accepts true/false and 1/0, and a
                // missing key reads as false.
                final boolean showAdminShares = ServerConfigCodec.parseFlag(adminSharesValue);
                if (showAdminShares == true) {
                    serverInfo.put("SMB_SHOW_ADMIN_SHARES", "true");
                } else {
                    serverInfo.put("SMB_SHOW_ADMIN_SHARES", "false");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP) {
                final String ftpSubProtocol = ServerConfigCodec.sMapValue(serverInfoMap, "ftp_sub_protocol");
                // A missing or unrecognized sub-protocol falls back to FTP_PROTOCOL_PLAIN. That
                // includes the "ftp" that toJson writes for plain FTP.
                if (ftpSubProtocol != null) {
                    if (ftpSubProtocol.equals("ftps")) {
                        serverInfo.put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS");
                    } else if (ftpSubProtocol.equals("ftpes")) {
                        serverInfo.put("FTP_PROTOCOL", "FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS");
                    } else if (ftpSubProtocol.equals("ftpes_if_avail")) {
                        serverInfo.put("FTP_PROTOCOL", "FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL");
                    } else {
                        serverInfo.put("FTP_PROTOCOL", "FTP_PROTOCOL_PLAIN");
                    }
                } else {
                    serverInfo.put("FTP_PROTOCOL", "FTP_PROTOCOL_PLAIN");
                }
                final String ftpMode = ServerConfigCodec.sMapValue(serverInfoMap, "ftp_mode");
                // Only the exact string "active" selects active mode; anything else, including a
                // missing key, means passive.
                if (ftpMode != null && ftpMode.equals("active") == true) {
                    serverInfo.put("FTP_PASSIVE_MODE", "false");
                } else {
                    serverInfo.put("FTP_PASSIVE_MODE", "true");
                }
                final String tlsVer = ServerConfigCodec.sMapValue(serverInfoMap, "ftp_tls_ver");
                // Only "13" selects TLS 1.3; every other value or a missing key yields 1.2, which
                // covers the two values toJson writes.
                if (tlsVer != null && tlsVer.equals("13") == true) {
                    serverInfo.put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_3");
                } else {
                    serverInfo.put("SETTING_FTP_TLS_VER", "SETTING_FTP_TLS_VER_1_2");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
                final String sftpLogonType = ServerConfigCodec.sMapValue(serverInfoMap, "sftp_login_type");
                // Only "keyfile" selects key logon; any other value or absence falls back to
                // normal logon.
                if (sftpLogonType != null && sftpLogonType.equals("keyfile") == true) {
                    serverInfo.put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_KEY");
                } else {
                    serverInfo.put("SFTP_LOGON_TYPE", "SFTP_LOGON_TYPE_NORMAL");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
                // The charset comes from the first source that resolves, tried in this order: the
                // android key that toJson writes verbatim, then the numeric code table, then the
                // Windows-style name table. If all three miss, SERVER_CHARSET is not written and
                // keeps whatever value serverInfo already had.
                String serverCharset = ServerConfigCodec.sMapValue(serverInfoMap, "android_ftp_server_charset");
                if (serverCharset != null) {
                    serverInfo.put("SERVER_CHARSET", serverCharset);
                } else {
                    // Example: an apple value of "4" resolves to "UTF-8" through charsetByCode, so
                    // the windows key is never consulted.
                    serverCharset = ServerConfigCodec.charsetFromCode(ServerConfigCodec.sMapValue(serverInfoMap, "apple_ftp_server_charset"));
                    if (serverCharset == null) {
                        // The name lookup is case-sensitive: "Windows-1252" matches, but
                        // "windows-1252" is not a key and yields null.
                        serverCharset = ServerConfigCodec.charsetFromWindowsName(ServerConfigCodec.sMapValue(serverInfoMap, "windows_ftp_server_charset"));
                    }
                    if (serverCharset != null) {
                        serverInfo.put("SERVER_CHARSET", serverCharset);
                    }
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeWebdav || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud) {
                final String untrustedCert = ServerConfigCodec.sMapValue(serverInfoMap, "allow_untrust_cert");
                // The flag is parsed and stored as the string "true" or "false" under
                // TRUSTED_SERVER; toJson copies TRUSTED_SERVER back verbatim under
                // allow_untrust_cert.
                final boolean untrustedCertBool = ServerConfigCodec.parseFlag(untrustedCert);
                if (untrustedCertBool == true) {
                    serverInfo.put("TRUSTED_SERVER", "true");
                } else {
                    serverInfo.put("TRUSTED_SERVER", "false");
                }
                // For WebDAV and ownCloud the host field carries the whole server URL. It goes to
                // SERVER_URL, and the HOST, PATH and port entries written by the common section
                // above are removed again, so this block must stay after those puts.
                serverInfo.put("SERVER_URL", ServerConfigCodec.sMapValue(serverInfoMap, "host"));
                serverInfo.remove("HOST");
                serverInfo.remove("PATH");
                serverInfo.remove("SMB_SERVER_PORT");
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeDropbox) {
                serverInfo.put("DROPBOX_ACCESS_TOKEN_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "dropbox_acctoken"));
                serverInfo.put("DROPBOX_REFRESH_TOKEN_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "dropbox_reftoken"));
                // The JSON holds the expiry as seconds, possibly fractional; multiplying by 1000
                // gives milliseconds, e.g. "12.5" becomes 12500. A value that fails to parse is
                // logged, the key is left unchanged, and the rest of the load continues.
                final String tokenExpire = ServerConfigCodec.sMapValue(serverInfoMap, "dropbox_tkexp");
                if (tokenExpire != null) {
                    try {
                        final double tokenExpireDouble = Double.parseDouble(tokenExpire);
                        final long tokenExpire_long = (long)(tokenExpireDouble * 1000.0);
                        serverInfo.put("DROPBOX_TOKEN_EXPIRE", String.valueOf(tokenExpire_long));
                    }
                    catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
                serverInfo.put("DROPBOX_UID_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "dropbox_uid"));
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive) {
                serverInfo.put("google_auth_data", ServerConfigCodec.sMapValue(serverInfoMap, "google_auth_data"));
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOneDrive) {
                serverInfo.put("ONEDRIVE_USER_ID_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_accid"));
                serverInfo.put("ONEDRIVE_ACCESS_TOKEN_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_acctoken"));
                // This uses the same seconds-to-milliseconds conversion as the Dropbox expiry.
                // toJson writes this key whatever the stored value, so a saved "0" loads back as
                // 0.
                final String tokenExpire = ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_token_expire_tick");
                if (tokenExpire != null) {
                    try {
                        final double tokenExpireDouble = Double.parseDouble(tokenExpire);
                        final long tokenExpire_long = (long)(tokenExpireDouble * 1000.0);
                        serverInfo.put("ONEDRIVE_EXPIRES_KEY", String.valueOf(tokenExpire_long));
                    }
                    catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
                // Refresh token and tenant id are written only when present, so a record without
                // them keeps serverInfo's existing values.
                final String refreshToken = ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_refresh_token");
                if (refreshToken != null) {
                    serverInfo.put("ONEDRIVE_REFRESH_TOKEN", refreshToken);
                }
                // Creation time uses the same seconds-to-milliseconds conversion, and a parse
                // failure is logged and skipped.
                final String refreshTokenCreationTime = ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_refresh_token_creation_time");
                if (refreshTokenCreationTime != null) {
                    try {
                        final double refreshTokenCreationTimeDouble = Double.parseDouble(refreshTokenCreationTime);
                        final long refreshTokenCreationTime_long = (long)(refreshTokenCreationTimeDouble * 1000.0);
                        serverInfo.put("ONEDRIVE_REFRESH_TOKEN_CREATION_TIME", String.valueOf(refreshTokenCreationTime_long));
                    }
                    catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
                final String tenantId = ServerConfigCodec.sMapValue(serverInfoMap, "onedrive_tenant_id");
                if (tenantId != null) {
                    serverInfo.put("ONEDRIVE_TENANT_ID", tenantId);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBox) {
                serverInfo.put("BOX_REFRESH_TOKEN_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "box_refresh_token"));
                serverInfo.put("BOX_ACCESS_TOKEN_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "box_access_token"));
                serverInfo.put("BOX_USER_ID_KEY", ServerConfigCodec.sMapValue(serverInfoMap, "box_uid"));
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBaidu) {
                serverInfo.put("BAIDU_ACCESS_TOKEN", ServerConfigCodec.sMapValue(serverInfoMap, "baidu_access_token"));
                serverInfo.put("BAIDU_REFRESH_TOKEN", ServerConfigCodec.sMapValue(serverInfoMap, "baidu_refresh_token"));
                // Baidu expiry follows the same conversion; toJson leaves this key out when the
                // stored expiry is not positive, so it is often absent.
                final String tokenExpire = ServerConfigCodec.sMapValue(serverInfoMap, "baidu_token_expire_tick");
                if (tokenExpire != null) {
                    try {
                        final double tokenExpireDouble = Double.parseDouble(tokenExpire);
                        final long tokenExpire_long = (long)(tokenExpireDouble * 1000.0);
                        serverInfo.put("BAIDU_EXPIRE_TIME", String.valueOf(tokenExpire_long));
                    }
                    catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
                serverInfo.put("BAIDU_VIP_TYPE", ServerConfigCodec.sMapValue(serverInfoMap, "baidu_viptype"));
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeAliyun) {
                serverInfo.put("ALIYUN_REFRESH_TOKEN", ServerConfigCodec.sMapValue(serverInfoMap, "aliyun_refresh_token"));
            }
            // Each protocol block tests the protocol set at the top, so at most the blocks for
            // that one protocol ran. The shared FTP/SFTP and WebDAV/ownCloud blocks run in
            // addition to their single-protocol blocks.
            return true;
        }
        catch (Exception e) {
            // Malformed JSON, or an exception from ServerInfo or ConnectionSync, is logged and
            // reported as false.
            Utils.logThrowable(e);
            return false;
        }
    }

    /**
     * Returns null for a missing key or a JSON null. A value that is not a string, such as a
     * number, fails the implicit String cast on the return inside the try and also yields null.
     */
    static String sMapValue(final Map<String, String> nsDic, final String key) {
        if (nsDic.containsKey(key) == false) {
            return null;
        }
        try {
            return nsDic.get(key);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps an OsType to the ostype text saved in JSON. A null or any type not listed falls back to
     * "General NAS", so the result is never null.
     */
    static String osTypeName(ServerInfo.OsType osType) {
        if (osType == ServerInfo.OsType.Windows) {
            return "Windows";
        } else if (osType == ServerInfo.OsType.Mac) {
            return "Darwin";
        } else if (osType == ServerInfo.OsType.Linux) {
            return "Linux";
        } else if (osType == ServerInfo.OsType.Redfish) {
            return "Redfish";
        } else if (osType == ServerInfo.OsType.Unix) {
            return "Unix";
        } else if (osType == ServerInfo.OsType.TimeCapsule) {
            return "Apple";
        }

        return "General NAS";
    }

    /**
     * Returns "" when serverInfo, its id or its name is null, when its protocol has no entry in
     * protocolNames (Local and Unknown included), or on any exception. Optional fields are written
     * only when they carry a value. nowTick is only forwarded to ConnectionSync.encryptPayload.
     */
    public static String toJson(final Context context, final ServerInfo serverInfo, final long nowTick) {
        try {
            if (serverInfo == null || serverInfo.getId() == null || serverInfo.getName() == null) {
                return "";
            }
            String tempStr = null;
            final String protocolName = ServerConfigCodec.protocolName(serverInfo.getProtocol());
            if (Utils.isNullOrEmpty(protocolName)) {
                return "";
            }
            // A HashMap fixes no key order, so the serialized field order varies; loadServerInfo
            // reads by key and does not depend on it.
            final Map<String, String> serverInfoMap = new HashMap<String, String>();
            serverInfoMap.put("protocol", protocolName);
            serverInfoMap.put("server_id", serverInfo.getId());
            serverInfoMap.put("disp_name", serverInfo.getName());
            tempStr = serverInfo.get2("SMB_USER_NAME_KEY");
            if (Utils.isNotEmpty(tempStr) == true) {
                serverInfoMap.put("user", tempStr);
            }
            String tempResult = null;

            tempStr = serverInfo.get2("SMB_PASSWORD_KEY");
            if (Utils.isNotEmpty(tempStr) == true) {
                // Two passes: encrypt, then reverse the result
                tempResult = ConnectionSync.encryptPayload(context, tempStr, nowTick);
                tempResult = Utils.reverse(tempResult);
                tempResult = ConnectionSync.encryptPayload(context, tempResult, nowTick);
                tempResult = Utils.reverse(tempResult);
                // The stored value is the twice-encrypted, twice-reversed text. loadServerInfo
                // undoes the steps in exact reverse order, so both sides must change together.
                serverInfoMap.put("pass", tempResult);
            }
            tempStr = serverInfo.get2("SERVERINFO_SORT_ID");
            if (Utils.isNotEmpty(tempStr) == true) {
                serverInfoMap.put("sortid", tempStr);
            }
            tempStr = serverInfo.get2("HOST");
            if (Utils.isNotEmpty(tempStr) == true) {
                serverInfoMap.put("host", tempStr);
            }
            tempStr = serverInfo.get2("PATH");
            if (Utils.isNotEmpty(tempStr) == true) {
                serverInfoMap.put("path", tempStr);
            }
            tempStr = serverInfo.get2("SMB_SERVER_PORT");
            if (Utils.isNotEmpty(tempStr) == true) {
                serverInfoMap.put("port", tempStr);
            }
            // updatetick is written only for a positive last-update time, and loadServerInfo does
            // not read it back.
            final long lastUpdate = serverInfo.getLastUpdate();
            if (lastUpdate > 0L) {
                serverInfoMap.put("updatetick", String.valueOf(lastUpdate));
            }
            // ostype is always written, even for cloud protocols, because osTypeName never returns
            // null.
            serverInfoMap.put("ostype", ServerConfigCodec.osTypeName(serverInfo.getOsType()));
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba) {
                // Stored as YES/NO, which parseFlag on load reads back as true/false.
                final boolean showAdminShares = serverInfo.getBoolean("SMB_SHOW_ADMIN_SHARES");
                if (showAdminShares == true) {
                    serverInfoMap.put("show_admin_shares", "YES");
                } else {
                    serverInfoMap.put("show_admin_shares", "NO");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP) {
                // FTP settings come from getExtras() rather than get2. Null or any unrecognized
                // constant is saved as "ftp", which loadServerInfo reads back as plain.
                String ftpSubProtocol = serverInfo.getExtras().get("FTP_PROTOCOL");
                if (ftpSubProtocol != null) {
                    if (ftpSubProtocol.equals("FTP_PROTOCOL_EXPLICIT_TLS_IF_AVAIL")) {
                        ftpSubProtocol = "ftpes_if_avail";
                    } else if (ftpSubProtocol.equals("FTP_PROTOCOL_REQUIRE_EXPLICIT_TLS")) {
                        ftpSubProtocol = "ftpes";
                    } else if (ftpSubProtocol.equals("FTP_PROTOCOL_REQUIRE_IMPLICIT_TLS")) {
                        ftpSubProtocol = "ftps";
                    } else {
                        ftpSubProtocol = "ftp";
                    }
                } else {
                    ftpSubProtocol = "ftp";
                }
                serverInfoMap.put("ftp_sub_protocol", ftpSubProtocol);
                final String passiveMode = serverInfo.getExtras().get("FTP_PASSIVE_MODE");
                // Passive is the default: only a stored "false" or "no", in any letter case, saves
                // active mode. For example, "NO" gives active and null gives passive.
                if (passiveMode != null && (passiveMode.equalsIgnoreCase("false") == true || passiveMode.equalsIgnoreCase("no") == true)) {
                    serverInfoMap.put("ftp_mode", "active");
                } else {
                    serverInfoMap.put("ftp_mode", "passive");
                }
                final String tlsVer = serverInfo.getExtras().get("SETTING_FTP_TLS_VER");
                // Anything other than the exact 1.3 constant is saved as "12".
                if (tlsVer != null && tlsVer.equals("SETTING_FTP_TLS_VER_1_3") == true) {
                    serverInfoMap.put("ftp_tls_ver", "13");
                } else {
                    serverInfoMap.put("ftp_tls_ver", "12");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
                final String loginType = serverInfo.getExtras().get("SFTP_LOGON_TYPE");
                if (loginType != null && loginType.equals("SFTP_LOGON_TYPE_KEY") == true) {
                    serverInfoMap.put("sftp_login_type", "keyfile");
                } else {
                    serverInfoMap.put("sftp_login_type", "normal");
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP) {
                // Only the android charset key is written; the apple and windows keys are read on
                // load but never produced here.
                final String charset = serverInfo.getExtras().get("SERVER_CHARSET");
                if (Utils.isNotEmpty(charset) == true) {
                    serverInfoMap.put("android_ftp_server_charset", charset);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeWebdav || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud) {
                final String trustedServer = serverInfo.get2("TRUSTED_SERVER");
                // TRUSTED_SERVER is copied as is, so it loads back unchanged only if it is a
                // string parseFlag understands, such as "true" or "false".
                if (trustedServer != null) {
                    serverInfoMap.put("allow_untrust_cert", trustedServer);
                }
                // The host written by the common section is dropped and replaced by SERVER_URL; if
                // SERVER_URL is null, the record has no host key at all. Port and path are removed
                // as well, mirroring the load side.
                if (serverInfoMap.containsKey("host")) {
                    serverInfoMap.remove("host");
                }
                final String serverUrlStr = serverInfo.get2("SERVER_URL");
                if (serverUrlStr != null) {
                    serverInfoMap.put("host", serverUrlStr);
                }
                serverInfoMap.remove("port");
                serverInfoMap.remove("path");
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeDropbox) {
                final String accessToken = serverInfo.get2("DROPBOX_ACCESS_TOKEN_KEY");
                if (accessToken != null) {
                    serverInfoMap.put("dropbox_acctoken", accessToken);
                }
                final String refreshToken = serverInfo.get2("DROPBOX_REFRESH_TOKEN_KEY");
                if (refreshToken != null) {
                    serverInfoMap.put("dropbox_reftoken", refreshToken);
                }
                final String tokenExpire = serverInfo.get2("DROPBOX_TOKEN_EXPIRE");
                if (tokenExpire != null) {
                    try {
                        // The stored expiry is in milliseconds, and integer division by 1000
                        // truncates to whole seconds. For example, 12500 becomes 12, so sub-second
                        // precision is lost on a round trip. A non-numeric value is logged and the
                        // key is omitted.
                        final long tokenExpireLong = Long.parseLong(tokenExpire);
                        final long tokenExpire_secs = tokenExpireLong / 1000L;
                        serverInfoMap.put("dropbox_tkexp", String.valueOf(tokenExpire_secs));
                    }
                    catch (Exception e) {
                        Utils.logThrowable(e);
                    }
                }
                final String userId = serverInfo.get2("DROPBOX_UID_KEY");
                if (userId != null) {
                    serverInfoMap.put("dropbox_uid", userId);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeOneDrive) {
                final String userId = serverInfo.get2("ONEDRIVE_USER_ID_KEY");
                if (userId != null) {
                    serverInfoMap.put("onedrive_accid", userId);
                }
                final String accessToken = serverInfo.get2("ONEDRIVE_ACCESS_TOKEN_KEY");
                if (accessToken != null) {
                    serverInfoMap.put("onedrive_acctoken", accessToken);
                }
                // Unlike the Dropbox fields, OneDrive expiry and refresh-token creation time are
                // written whatever their value, each truncated to whole seconds by the division.
                final long tokenExpire = serverInfo.getLong("ONEDRIVE_EXPIRES_KEY");
                final long tokenExpire_secs = tokenExpire / 1000L;
                serverInfoMap.put("onedrive_token_expire_tick", String.valueOf(tokenExpire_secs));
                final String refreshToken = serverInfo.get2("ONEDRIVE_REFRESH_TOKEN");
                if (refreshToken != null) {
                    serverInfoMap.put("onedrive_refresh_token", refreshToken);
                }
                final long creationTime = serverInfo.getLong("ONEDRIVE_REFRESH_TOKEN_CREATION_TIME");
                final long creationTime_secs = creationTime / 1000L;
                serverInfoMap.put("onedrive_refresh_token_creation_time", String.valueOf(creationTime_secs));
                final String tenantId = serverInfo.get2("ONEDRIVE_TENANT_ID");
                if (tenantId != null) {
                    serverInfoMap.put("onedrive_tenant_id", tenantId);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive) {
                final String googleAuthData = serverInfo.get2("google_auth_data");
                if (googleAuthData != null) {
                    serverInfoMap.put("google_auth_data", googleAuthData);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBox) {
                final String accessToken = serverInfo.get2("BOX_ACCESS_TOKEN_KEY");
                if (accessToken != null) {
                    serverInfoMap.put("box_access_token", accessToken);
                }
                final String refreshToken = serverInfo.get2("BOX_REFRESH_TOKEN_KEY");
                if (refreshToken != null) {
                    serverInfoMap.put("box_refresh_token", refreshToken);
                }
                final String userId = serverInfo.get2("BOX_USER_ID_KEY");
                if (userId != null) {
                    serverInfoMap.put("box_uid", userId);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeBaidu) {
                final String accessToken = serverInfo.get2("BAIDU_ACCESS_TOKEN");
                if (accessToken != null) {
                    serverInfoMap.put("baidu_access_token", accessToken);
                }
                final String refreshToken = serverInfo.get2("BAIDU_REFRESH_TOKEN");
                if (refreshToken != null) {
                    serverInfoMap.put("baidu_refresh_token", refreshToken);
                }
                // Baidu expiry is written only when positive, so zero leaves the key out of the
                // JSON.
                final long tokenExpire = serverInfo.getLong("BAIDU_EXPIRE_TIME");
                if (tokenExpire > 0L) {
                    final long tokenExpire_secs = tokenExpire / 1000L;
                    serverInfoMap.put("baidu_token_expire_tick", String.valueOf(tokenExpire_secs));
                }
                final String vipType = serverInfo.get2("BAIDU_VIP_TYPE");
                if (vipType != null) {
                    serverInfoMap.put("baidu_viptype", vipType);
                }
            }
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeAliyun) {
                final String refreshToken = serverInfo.get2("ALIYUN_REFRESH_TOKEN");
                if (refreshToken != null) {
                    serverInfoMap.put("aliyun_refresh_token", refreshToken);
                }
            }
            // Jackson serializes the flat String map as one JSON object of string values, the
            // shape loadServerInfo expects.
            return new ObjectMapper().writeValueAsString(serverInfoMap);
        }
        catch (Exception e) {
            // Any exception, including one from encryptPayload, is logged and turned into "". That
            // is the same value as the early rejections, so callers cannot tell these cases apart.
            Utils.logThrowable(e);
            return "";
        }
    }

    /**
     * A null or a code not in the table gives null, which lets loadServerInfo go on to the Windows
     * name table.
     */
    private static String charsetFromCode(final String codeString) {
        if (codeString == null) {
            return null;
        }
        if (ServerConfigCodec.charsetByCode.containsKey(codeString) == false) {
            return null;
        }
        final String charset = ServerConfigCodec.charsetByCode.get(codeString);
        return charset;
    }

    /**
     * Exact, case-sensitive lookup in charsetByName; only the spellings listed in the static block
     * match, and anything else gives null.
     */
    private static String charsetFromWindowsName(final String nameString) {
        if (nameString == null) {
            return null;
        }
        if (ServerConfigCodec.charsetByName.containsKey(nameString) == false) {
            return null;
        }
        final String charset = ServerConfigCodec.charsetByName.get(nameString);
        return charset;
    }

    /**
     * Returns "" for a protocol with no entry, which toJson treats as a record it cannot save.
     */
    static String protocolName(final StorageProtocol protocolType) {
        if (ServerConfigCodec.protocolNames.containsKey(protocolType) == false) {
            return "";
        }
        return ServerConfigCodec.protocolNames.get(protocolType);
    }

    /**
     * The lookup is case-sensitive, so "SMB" gives ProtocolTypeUnknown while "smb" gives
     * ProtocolTypeSamba. A null name gives ProtocolTypeLocal.
     */
    static StorageProtocol protocolTypeOf(final String protocolName) {
        if (protocolName == null) {
            return StorageProtocol.ProtocolTypeLocal;
        }
        if (ServerConfigCodec.protocolsByName.containsKey(protocolName) == false) {
            return StorageProtocol.ProtocolTypeUnknown;
        }
        return ServerConfigCodec.protocolsByName.get(protocolName);
    }

    /**
     * Reads a loose yes/no string. yes or true in any case, or "1", gives true; no, false, "0",
     * null and empty give false. Any other text reaches Boolean.parseBoolean, which also returns
     * false, e.g. for "2" or "on".
     */
    static boolean parseFlag(final String flagString) {
        boolean result;
        try {
            if (flagString == null || flagString == "") {
                return false;
            }
            if (flagString.equalsIgnoreCase("yes") == true || flagString.equalsIgnoreCase("true") == true) {
                return true;
            }
            if (flagString.equalsIgnoreCase("no") == true || flagString.equalsIgnoreCase("false") == true) {
                return false;
            }
            if (flagString.equals("0") == true) {
                return false;
            }
            if (flagString.equals("1") == true) {
                return true;
            }
            result = Boolean.parseBoolean(flagString);
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Numeric code strings, as read from the apple charset key, mapped to Java charset names;
     * consulted only by charsetFromCode.
     */
    private static Map<String, String> charsetByCode = new HashMap<String, String>();

    /**
     * Windows-style charset names mapped to Java charset names; keys are case-sensitive and
     * consulted only by charsetFromWindowsName.
     */
    private static Map<String, String> charsetByName = new HashMap<String, String>();

    /**
     * Maps each protocol to the short name stored under the protocol JSON key; a protocol without
     * an entry cannot be saved by toJson.
     */
    static Map<StorageProtocol, String> protocolNames;

    /**
     * Inverse of protocolNames. Both maps must list the same pairs so that a saved protocol loads
     * back as the same value.
     */
    static Map<String, StorageProtocol> protocolsByName;

    //STATIC CONSTRUCTOR
    static
    {
        // Nothing in this class changes the tables after this block runs.
        ServerConfigCodec.charsetByCode.put("4", "UTF-8");
        ServerConfigCodec.charsetByCode.put("1", "US-ASCII");
        ServerConfigCodec.charsetByCode.put("3", "EUC-JP");
        ServerConfigCodec.charsetByCode.put("10", "UTF-16");
        ServerConfigCodec.charsetByCode.put("2147483654", "x-mac-greek");
        ServerConfigCodec.charsetByCode.put("2147483655", "x-mac-cyrillic");
        ServerConfigCodec.charsetByCode.put("2147483683", "x-mac-turkish");
        ServerConfigCodec.charsetByCode.put("2147484165", "ISO-8859-5");
        ServerConfigCodec.charsetByCode.put("2147484166", "ISO-8859-6");
        ServerConfigCodec.charsetByCode.put("2147484167", "ISO-8859-7");
        ServerConfigCodec.charsetByCode.put("2147484168", "ISO-8859-8");
        // Two codes map to GB18030, so this table is many-to-one.
        ServerConfigCodec.charsetByCode.put("2147485233", "GB18030");
        ServerConfigCodec.charsetByCode.put("2147485234", "GB18030");
        ServerConfigCodec.charsetByCode.put("2147486000", "HZ-GB-2312");
        ServerConfigCodec.charsetByCode.put("2147486016", "EUC-KR");
        ServerConfigCodec.charsetByCode.put("2147486209", "Shift_JIS");
        ServerConfigCodec.charsetByCode.put("2147486210", "KOI8-R");
        ServerConfigCodec.charsetByCode.put("2147486211", "Big5");
        ServerConfigCodec.charsetByCode.put("2147486216", "KOI8-U");
        ServerConfigCodec.charsetByCode.put("2214592768", "UTF-7");
        ServerConfigCodec.charsetByCode.put("2348810496", "UTF-32");
        ServerConfigCodec.charsetByCode.put("2415919360", "UTF-16BE");
        ServerConfigCodec.charsetByCode.put("2483028224", "UTF-16LE");
        ServerConfigCodec.charsetByCode.put("2550137088", "UTF-32BE");
        ServerConfigCodec.charsetByCode.put("2617245952", "UTF-32LE");
        ServerConfigCodec.charsetByName.put("utf-8", "UTF-8");
        ServerConfigCodec.charsetByName.put("big5", "Big5");
        ServerConfigCodec.charsetByName.put("DOS-862", "IBM862");
        ServerConfigCodec.charsetByName.put("euc-jp", "EUC-JP");
        ServerConfigCodec.charsetByName.put("EUC-JP", "EUC-JP");
        ServerConfigCodec.charsetByName.put("euc-kr", "EUC-KR");
        ServerConfigCodec.charsetByName.put("GB18030", "GB18030");
        // gb2312 and hz-gb-2312 both map to HZ-GB-2312.
        ServerConfigCodec.charsetByName.put("gb2312", "HZ-GB-2312");
        ServerConfigCodec.charsetByName.put("hz-gb-2312", "HZ-GB-2312");
        ServerConfigCodec.charsetByName.put("IBM00858", "IBM00858");
        ServerConfigCodec.charsetByName.put("IBM01140", "IBM01140");
        ServerConfigCodec.charsetByName.put("IBM01141", "IBM01141");
        ServerConfigCodec.charsetByName.put("IBM01142", "IBM01142");
        ServerConfigCodec.charsetByName.put("IBM01143", "IBM01143");
        ServerConfigCodec.charsetByName.put("IBM01144", "IBM01144");
        ServerConfigCodec.charsetByName.put("IBM01145", "IBM01145");
        ServerConfigCodec.charsetByName.put("IBM01146", "IBM01146");
        ServerConfigCodec.charsetByName.put("IBM01147", "IBM01147");
        ServerConfigCodec.charsetByName.put("IBM01148", "IBM01148");
        ServerConfigCodec.charsetByName.put("IBM01149", "IBM01149");
        ServerConfigCodec.charsetByName.put("IBM037", "IBM037");
        ServerConfigCodec.charsetByName.put("IBM1026", "IBM1026");
        ServerConfigCodec.charsetByName.put("IBM273", "IBM273");
        ServerConfigCodec.charsetByName.put("IBM277", "IBM277");
        ServerConfigCodec.charsetByName.put("IBM278", "IBM278");
        ServerConfigCodec.charsetByName.put("IBM280", "IBM280");
        ServerConfigCodec.charsetByName.put("IBM284", "IBM284");
        ServerConfigCodec.charsetByName.put("IBM285", "IBM285");
        ServerConfigCodec.charsetByName.put("IBM290", "IBM290");
        ServerConfigCodec.charsetByName.put("IBM297", "IBM297");
        ServerConfigCodec.charsetByName.put("IBM420", "IBM420");
        ServerConfigCodec.charsetByName.put("IBM424", "IBM424");
        ServerConfigCodec.charsetByName.put("IBM437", "IBM437");
        ServerConfigCodec.charsetByName.put("IBM500", "IBM500");
        // Some keys differ from their values, e.g. "ibm737" maps to "x-IBM737" and "x-mac-ce" to
        // "x-mac-centraleurroman". The value, not the key, is what gets stored as SERVER_CHARSET.
        ServerConfigCodec.charsetByName.put("ibm737", "x-IBM737");
        ServerConfigCodec.charsetByName.put("ibm775", "IBM775");
        ServerConfigCodec.charsetByName.put("ibm850", "IBM850");
        ServerConfigCodec.charsetByName.put("ibm852", "IBM852");
        ServerConfigCodec.charsetByName.put("IBM855", "IBM855");
        ServerConfigCodec.charsetByName.put("ibm857", "IBM857");
        ServerConfigCodec.charsetByName.put("IBM860", "IBM860");
        ServerConfigCodec.charsetByName.put("ibm861", "IBM861");
        ServerConfigCodec.charsetByName.put("IBM863", "IBM863");
        ServerConfigCodec.charsetByName.put("IBM864", "IBM864");
        ServerConfigCodec.charsetByName.put("IBM865", "IBM865");
        ServerConfigCodec.charsetByName.put("ibm869", "IBM869");
        ServerConfigCodec.charsetByName.put("IBM870", "IBM870");
        ServerConfigCodec.charsetByName.put("IBM871", "IBM871");
        ServerConfigCodec.charsetByName.put("iso-8859-1", "ISO-8859-1");
        ServerConfigCodec.charsetByName.put("iso-8859-13", "ISO-8859-13");
        ServerConfigCodec.charsetByName.put("iso-8859-15", "ISO-8859-15");
        ServerConfigCodec.charsetByName.put("iso-8859-2", "ISO-8859-2");
        ServerConfigCodec.charsetByName.put("iso-8859-3", "ISO-8859-3");
        ServerConfigCodec.charsetByName.put("iso-8859-4", "ISO-8859-4");
        ServerConfigCodec.charsetByName.put("iso-8859-5", "ISO-8859-5");
        ServerConfigCodec.charsetByName.put("iso-8859-6", "ISO-8859-6");
        ServerConfigCodec.charsetByName.put("iso-8859-7", "ISO-8859-7");
        ServerConfigCodec.charsetByName.put("iso-8859-8", "ISO-8859-8");
        ServerConfigCodec.charsetByName.put("iso-8859-9", "ISO-8859-9");
        ServerConfigCodec.charsetByName.put("koi8-r", "KOI8-R");
        ServerConfigCodec.charsetByName.put("koi8-u", "KOI8-U");
        ServerConfigCodec.charsetByName.put("shift_jis", "Shift_JIS");
        ServerConfigCodec.charsetByName.put("us-ascii", "US-ASCII");
        ServerConfigCodec.charsetByName.put("utf-16", "UTF-16");
        ServerConfigCodec.charsetByName.put("utf-16BE", "UTF-16BE");
        ServerConfigCodec.charsetByName.put("utf-32", "UTF-32");
        ServerConfigCodec.charsetByName.put("utf-32BE", "UTF-32BE");
        ServerConfigCodec.charsetByName.put("utf-7", "UTF-7");
        ServerConfigCodec.charsetByName.put("windows-1250", "windows-1250");
        ServerConfigCodec.charsetByName.put("windows-1251", "windows-1251");
        ServerConfigCodec.charsetByName.put("Windows-1252", "windows-1252");
        ServerConfigCodec.charsetByName.put("windows-1253", "windows-1253");
        ServerConfigCodec.charsetByName.put("windows-1254", "windows-1254");
        ServerConfigCodec.charsetByName.put("windows-1255", "windows-1255");
        ServerConfigCodec.charsetByName.put("windows-1256", "windows-1256");
        ServerConfigCodec.charsetByName.put("windows-1257", "windows-1257");
        ServerConfigCodec.charsetByName.put("windows-1258", "windows-1258");
        ServerConfigCodec.charsetByName.put("x-iscii-be", "x-iscii-be");
        ServerConfigCodec.charsetByName.put("x-iscii-gu", "x-iscii-gu");
        ServerConfigCodec.charsetByName.put("x-iscii-ka", "x-iscii-ka");
        ServerConfigCodec.charsetByName.put("x-iscii-ma", "x-iscii-ma");
        ServerConfigCodec.charsetByName.put("x-iscii-or", "x-iscii-or");
        ServerConfigCodec.charsetByName.put("x-iscii-pa", "x-iscii-pa");
        ServerConfigCodec.charsetByName.put("x-iscii-ta", "x-iscii-ta");
        ServerConfigCodec.charsetByName.put("x-iscii-te", "x-iscii-te");
        ServerConfigCodec.charsetByName.put("x-mac-ce", "x-mac-centraleurroman");
        ServerConfigCodec.charsetByName.put("x-mac-cyrillic", "x-mac-cyrillic");
        ServerConfigCodec.charsetByName.put("x-mac-greek", "x-mac-greek");
        ServerConfigCodec.charsetByName.put("x-mac-turkish", "x-mac-turkish");
        // S3 and NFS have names here but no protocol-specific blocks in either method, so only the
        // common fields are saved and loaded for them.
        ServerConfigCodec.protocolNames = new HashMap<StorageProtocol, String>();
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeSamba, "smb");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeFTP, "ftp");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeSFTP, "sftp");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeWebdav, "webdav");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeOwnCloud, "owncloud");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeDropbox, "dropbox");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeOneDrive, "onedrive");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeGoogleDrive, "gdrive");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeBox, "box");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeBaidu, "baidu");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeS3, "s3");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeNfs, "nfs");
        ServerConfigCodec.protocolNames.put(StorageProtocol.ProtocolTypeAliyun, "aliyun");
        // Example: toJson writes "gdrive" for ProtocolTypeGoogleDrive, and this map turns "gdrive"
        // back into the same constant on load.
        ServerConfigCodec.protocolsByName = new HashMap<String, StorageProtocol>();
        ServerConfigCodec.protocolsByName.put("smb", StorageProtocol.ProtocolTypeSamba);
        ServerConfigCodec.protocolsByName.put("ftp", StorageProtocol.ProtocolTypeFTP);
        ServerConfigCodec.protocolsByName.put("sftp", StorageProtocol.ProtocolTypeSFTP);
        ServerConfigCodec.protocolsByName.put("webdav", StorageProtocol.ProtocolTypeWebdav);
        ServerConfigCodec.protocolsByName.put("owncloud", StorageProtocol.ProtocolTypeOwnCloud);
        ServerConfigCodec.protocolsByName.put("dropbox", StorageProtocol.ProtocolTypeDropbox);
        ServerConfigCodec.protocolsByName.put("onedrive", StorageProtocol.ProtocolTypeOneDrive);
        ServerConfigCodec.protocolsByName.put("gdrive", StorageProtocol.ProtocolTypeGoogleDrive);
        ServerConfigCodec.protocolsByName.put("box", StorageProtocol.ProtocolTypeBox);
        ServerConfigCodec.protocolsByName.put("baidu", StorageProtocol.ProtocolTypeBaidu);
        ServerConfigCodec.protocolsByName.put("s3", StorageProtocol.ProtocolTypeS3);
        ServerConfigCodec.protocolsByName.put("nfs", StorageProtocol.ProtocolTypeNfs);
        ServerConfigCodec.protocolsByName.put("aliyun", StorageProtocol.ProtocolTypeAliyun);
    }
}

/*
 * Static helpers over the default SharedPreferences for the given Context, so every read and write
 * here shares one preference store. The generic getters return false, 0, 0L or null for a missing
 * key, while each named feature flag carries its own default. Writers commit with apply, so a new
 * value shows up in later reads at once while the disk write happens asynchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.browse.FavoriteItem;
import app.util.Utils;

public class AppPreferences {

    /**
     * Parses the stored FAVORITE_TYPE name as an enum constant. A missing or empty value yields
     * Recents. A name such as Foo that valueOf rejects also yields Recents, after the error is
     * logged.
     */
    public static FavoriteItem.Category getFavoriteType(Context context) {
        FavoriteItem.Category type = FavoriteItem.Category.Recents;
        String typeStr = getStringPref(context, "FAVORITE_TYPE");
        if (Utils.isNotEmpty(typeStr)) {
            try {
                type = FavoriteItem.Category.valueOf(typeStr);
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        }
        return type;
    }

    public static boolean isNetworkDiscoveryEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Discovery stays on unless the user has turned it off.
        return prefs.getBoolean("network_discovery", true);
    }

    public static boolean isSyncConnectionsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Syncing stays off until it is explicitly enabled.
        return prefs.getBoolean("sync_connections", false);
    }

    public static boolean getBooleanPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    /**
     * A missing integer key reads as 0, so callers cannot tell it apart from a stored 0.
     */
    public static int getIntPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

    public static long getLongPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, 0L);
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The null default lets callers tell a missing key from a stored empty string.
        return prefs.getString(key, null);
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putStringPref(Context context, String key, String value) {
        // A null value is ignored rather than stored, so any previous value stays in place.
        if (value == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Thumbnail generation and file extensions default to on, while hidden files and the external
     * player default to off.
     */
    public static boolean isAutoGenThumbsEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("auto_gen_thumbs", true);
    }


    public static boolean isShowFileExtension(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_file_extension", true);
    }

    public static boolean isShowHiddenFiles(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("show_hidden_files", false);
    }

    public static boolean isUseExternalPlayer(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("use_external_player", false);
    }
}

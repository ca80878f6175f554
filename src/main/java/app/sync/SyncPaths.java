/*
 * Static helpers: two timestamps count as equal when they differ by less than 1000 (5000 and 5999
 * match, 5000 and 6000 do not), and sync paths are built under a Synced folder in external
 * storage.
 */
package app.sync;

import android.os.Environment;

import java.io.File;

public class SyncPaths {

    public static boolean isWithinSecond(long compare, long with) {
        long duration = Math.abs(compare - with);
        return duration < 1000;
    }

    public static String getSyncDir() {
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "Synced";
        return new File(path).getPath();
    }

    public static String getSyncPath(final String suffix) {
        return getSyncDir() + File.separator + suffix;
    }
}

/*
 * Measures, limits and clears the app's on-disk caches, whose locations come from StoragePaths. A
 * cache's size is the byte total of the regular files found by walking its directory tree, and the
 * limit comes from the max_cache_size preference in megabytes. purgeCacheIfNeeded ties these
 * together in a BackgroundTasks job: it wipes the temp and trash folders and the DiskDataCache,
 * then empties the internal cache entirely when its size reaches the limit.
 */
package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import app.cachemgr.DiskDataCache;
import app.util.FileHelper;
import app.util.Utils;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class CacheSizeUtils {

    /**
     * Walks every file and directory under the internal cache path and adds up only regular file
     * lengths. Any exception is logged, and whatever was summed before it is returned.
     */
    public static long getInternalCacheSize(Context context) {
        long size = 0;
        try {
            String downloadPath = StoragePaths.getCachePath(context, false);
            File downloadDir = new File(downloadPath);
            Collection<File> c = FileUtils.listFilesAndDirs(downloadDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            for (File f : c) {
                if (f.isFile()) {
                    size += f.length();
                }
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        return size;
    }

    /**
     * Same walk as the internal measurement, run over the external cache path.
     */
    public static long getExternalCacheSize(Context context) {
        long size = 0;
        try {
            String downloadPath = StoragePaths.getCachePath(context, true);
            File downloadDir = new File(downloadPath);
            Collection<File> c = FileUtils.listFilesAndDirs(downloadDir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
            for (File f : c) {
                if (f.isFile()) {
                    size += f.length();
                }
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        return size;
    }

    public static long getMaxCacheSize(Context context) {
        // The preference holds megabytes as a string, so "500" gives 500 × 1,048,576 = 524,288,000
        // bytes.
        long cacheMBSize = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("max_cache_size", "0")) * (1024 * 1024);
        // 0, the default when the preference is unset, or any negative value falls back to
        // 1,073,741,824 bytes.
        if (cacheMBSize <= 0) {
            // default to 1GB
            cacheMBSize = 1024 * 1024 * 1024L;
        }
        return cacheMBSize;
    }

    public static void clearInternalCache(Context context) {
        String cachePath = StoragePaths.getCachePath(context, false);
        File cacheDir = new File(cachePath);
        FileHelper.delete(cacheDir);
    }

    /**
     * Deletes only the temp folder and the temp trash folder; the internal and external cache
     * directories are not touched here.
     */
    public static void clearAllCaches(Context context) {
        String tempFolder = StoragePaths.getTempPath(context);
        File tempDir = new File(tempFolder);
        FileHelper.delete(tempDir);

        tempFolder = StoragePaths.getTempTrashPath();
        tempDir = new File(tempFolder);
        FileHelper.delete(tempDir);
    }

    public static void clearExternalCache(Context context) {
        String cachePath = StoragePaths.getCachePath(context, true);
        File cacheDir = new File(cachePath);
        FileHelper.delete(cacheDir);
    }

    public static void purgeCacheIfNeeded(Context context) {
        BackgroundTasks.runJob(new BackgroundTasks.Job() {

            @Override
            public void execute() {
                CacheSizeUtils.clearAllCaches(context);
                DiskDataCache.getInstance(context).clear();

                long usedCacheSize = CacheSizeUtils.getInternalCacheSize(context);
                long maxCacheSize = CacheSizeUtils.getMaxCacheSize(context);
                // The limit test runs after temp files and the data cache have been cleared.
                // Reaching the limit exactly also clears the whole internal cache rather than
                // trimming it.
                if (usedCacheSize >= maxCacheSize) {
                    Utils.logDebug("Need Purge Cache: (used/max)=" + Utils.formatFileSize(usedCacheSize) + "/" + Utils.formatFileSize(maxCacheSize));
                    CacheSizeUtils.clearInternalCache(context);
                } else {
                    Utils.logDebug("Skip purge cache: (used/max)=" + Utils.formatFileSize(usedCacheSize) + "/" + Utils.formatFileSize(maxCacheSize));
                }
            }
        });
    }
}

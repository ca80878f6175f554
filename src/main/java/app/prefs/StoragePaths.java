/*
 * Builds the filesystem paths the app writes to: cache, thumbnail cache and temp folders under the
 * app's cache directory, the public Downloads folder, and trash folders. Most getters create the
 * folder if it is missing before returning its path; getTrashPath only builds the path. Per-volume
 * trash folders resolve volume ids through StorageVolumes and place a .nomedia file beside the
 * Contents folder.
 */
package app.prefs;

import android.content.Context;
import android.os.Environment;

import app.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class StoragePaths {

    public static String getCachePath(Context context, boolean thumbnail) {
        // Returns null instead of failing, so callers must handle a null path.
        if(context == null) {
            Utils.logErrorMessage("Context is null on getAppCachePath !");
            return null;
        }
        // cache to the application cache directory (which gets cleaned on unisntall)
        File externalCacheDir = context.getExternalCacheDir();
        // Falls back to the internal cache directory when external storage is unavailable.
        File base = (externalCacheDir != null ? externalCacheDir : context.getCacheDir());
        // thumbnail true gives "thumbcache", false gives "fecache", both under the same base.
        File file = new File(base.getPath() + File.separator + (thumbnail ? "thumbcache" : "fecache"));
        if(!file.exists()) {
            // The mkdirs result is ignored, so the returned path may not exist if creation failed.
            file.mkdirs();
        }
        return file.getPath();
    }

    public static String getTempPath(Context context) {
        File externalFilesDir = context.getExternalCacheDir();
        File base = (externalFilesDir != null ? externalFilesDir : context.getCacheDir());
        File file = new File(base.getPath() + File.separator + "temp");
        if(!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public static String getDownloadPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File downloadPath = new File(path);
        if(!downloadPath.exists()) {
            downloadPath.mkdirs();
        }
        return path;
    }

    public static String getTrashPath(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        File base = (externalCacheDir != null ? externalCacheDir : context.getCacheDir());
        // Not created here; callers must create the folder before writing into it.
        File trashDir = new File(base.getPath() + File.separator + "Trash");
        return trashDir.getPath();
    }

    public static String getVolumeTrashPath(Context context, String volumeId) {
        // Null or empty ids give null.
        if(Utils.isNullOrEmpty(volumeId)) {
            return null;
        }

        File storageBase;
        // The internal storage id maps to the primary external storage directory. Any other id
        // must be a key from StorageVolumes.getExternalVolumes; otherwise storageBase is null and
        // null is returned.
        if(volumeId.equals("Local~InternalStorage")) {
            storageBase = Environment.getExternalStorageDirectory();
        } else {
            Map<String,File> storageMap = StorageVolumes.getExternalVolumes(context);
            storageBase = storageMap.get(volumeId);
        }

        String path = null;
        if(storageBase != null) {
            String trashPath = storageBase.getPath() + File.separator + ".$OwlTrash$";
            // Files go into Contents, while .nomedia sits one level up in the trash root, so media
            // scanning skips the whole trash folder.
            path = trashPath + File.separator + "Contents";
            File trashDir = new File(path);

            if(!trashDir.exists()) {
                try {
                    // The .nomedia file is created only when this call created the folder; if
                    // Contents already existed, nothing is checked.
                    if(trashDir.mkdirs()) {
                        // create .nomedia
                        String nomediaPath = trashPath + File.separator + ".nomedia";
                        File nomediaFile = new File(nomediaPath);
                        if(!nomediaFile.exists()) {
                            nomediaFile.createNewFile();
                        }
                    }
                } catch (IOException e) {
                    Utils.logThrowable(e);
                }
            }
        }

        return path;
    }

    public static String getTempTrashPath() {
        String storageBase = Environment.getExternalStorageDirectory().getPath();
        String trashPath = storageBase + File.separator + ".$OwlTrash$";
        // Uses the same trash root as the internal-storage case of getVolumeTrashPath, but a Temp
        // subfolder instead of Contents.
        String path = trashPath + File.separator + "Temp";
        File tempDir = new File(path);

        if(!tempDir.exists()) {
            try {
                if(tempDir.mkdirs()) {
                    // create .nomedia
                    String nomediaPath = trashPath + File.separator + ".nomedia";
                    File nomediaFile = new File(nomediaPath);
                    if(!nomediaFile.exists()) {
                        nomediaFile.createNewFile();
                    }
                }
            } catch (IOException e) {
                Utils.logThrowable(e);
            }
        }

        return path;
    }

}

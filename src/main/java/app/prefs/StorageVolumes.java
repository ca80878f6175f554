/*
 * Finds storage volumes and classifies storage ids by their prefix. Internal storage is keyed
 * "Local~InternalStorage", and each mounted non-primary volume is keyed "Local~ExternalStorage~"
 * plus its UUID. findVolume and isRemovableVolume strip that 22-character prefix back off to match
 * a UUID. A volume counts as removable when its UUID equals the name of the SD card root, which is
 * found through the app's external DCIM directories.
 */
package app.prefs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StorageVolumes {
    public static Map<String,File> getStorageMap(Context context) {
        // The linked map keeps insertion order, so internal storage always comes first; external
        // volumes follow in HashMap order, which is unspecified.
        Map<String,File> map = new LinkedHashMap<>(10);

        // android internal storage (added first)
        map.put("Local~InternalStorage", Environment.getExternalStorageDirectory());

        // add external storage after local
        Map<String,File> externalVolumes = getExternalVolumes(context);
        map.putAll(externalVolumes);

        return map;
    }

    public static Map<String,File> getExternalVolumes(Context context) {
        Map<String,File> externalVolumes = new HashMap<>();

        // collect mounted, non-primary storage volumes
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = mStorageManager.getStorageVolumes();

        for (StorageVolume volume : volumes) {
            // Primary storage is left out because getStorageMap adds it separately; unmounted
            // volumes are skipped.
            if(!volume.isPrimary() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                String uuid = volume.getUuid();
                if(uuid == null) continue; // skip volumes without a uuid

                File directory;
                // getDirectory is used from API 30. Earlier versions guess the mount point, trying
                // /mnt/media_rw/<uuid> first and /storage/<uuid> otherwise, without checking that
                // the fallback exists.
                if(Build.VERSION.SDK_INT >= 30) {
                    directory = volume.getDirectory();
                } else {
                    directory = new File("/mnt/media_rw/" + uuid);
                    if (!directory.exists()) {
                        directory = new File("/storage/" + uuid);
                    }
                }

                // Only the getDirectory branch can leave this null.
                if (directory != null) {
                    String key = "Local~ExternalStorage~" + uuid;
                    externalVolumes.put(key, directory);
                }
            }
        }

        return externalVolumes;
    }

    private static File findSdCardRoot(Context context) {
        // derive the removable sd card root from the app's external DCIM directories
        File[] externalDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DCIM);
        // A single entry means only primary storage, so there is no SD card to find.
        if(externalDirs.length > 1) {
            for(File externalDir : externalDirs) {
                if(externalDir != null && Environment.isExternalStorageRemovable(externalDir)) {
                    String absPath = externalDir.getPath();
                    // Example: "/storage/1234-ABCD/Android/data/<pkg>/files/DCIM" splits into
                    // "/storage/1234-ABCD", the volume root.
                    String[] splits = absPath.split("/Android/data");
                    if(splits.length > 1) {
                        String sdPath = splits[0];
                        File sdRoot = new File(sdPath);
                        return sdRoot;
                    }

                    // Only the first removable directory is examined; if its path lacks the
                    // /Android/data part, the search stops with null.
                    break;
                }
            }
        }

        return null;
    }

    public static StorageVolume findVolume(Context context, String volumeId) {
        if(volumeId.startsWith("Local~ExternalStorage~")) {
            // Accepts either a full external id or a bare UUID; 22 is the prefix length.
            volumeId = volumeId.substring(22);
        }

        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumes = mStorageManager.getStorageVolumes();

        for (StorageVolume volume : volumes) {
            if (volumeId.equals(volume.getUuid())) {
                return volume;
            }
        }

        return null;
    }

    public static String getVolumeLabel(Context context, StorageVolume volume) {
        String label = volume.getDescription(context);
        // Falls back to the UUID when there is no description; the result can still be null.
        if(label == null) label = volume.getUuid();
        return label;
    }

    public static boolean isExternalVolumeId(String path) {
        if(path.startsWith("Local~ExternalStorage~")) {
            return true;
        }

        return false;
    }

    public static boolean isInternalStorageId(String path) {
        // This is a prefix test, so any id that starts with this text counts, not just the exact
        // id.
        if(path.startsWith("Local~InternalStorage")) {
            return true;
        }

        return false;
    }

    public static boolean isMediaStoreId(String path) {
        if(path.startsWith("MEDIA_STORE_")) {
            return true;
        }

        return false;
    }

    public static boolean isSafId(String path) {
        if(path.startsWith("SAF_Storage~")) {
            return true;
        }

        return false;
    }

    public static boolean isRemovableVolume(Context context, String path) {
        if(path.startsWith("Local~ExternalStorage~")) {
            // Example: "Local~ExternalStorage~1234-ABCD" gives "1234-ABCD", which matches an SD
            // root at "/storage/1234-ABCD". A root with another name, or no SD root found, gives
            // false.
            String name = path.substring(22);
            File sdCardDir = findSdCardRoot(context);
            if(sdCardDir != null && name.equals(sdCardDir.getName())) {
                return true;
            }
        }

        return false;
    }
}

package app.drive;

/**
 * Display names of the storages' fixed folders.
 */
public class DriveNames {

    public static String rootFolderName() {
        return "Root";
    }
}

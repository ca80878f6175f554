package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers for file copying, deletion and naming; deletion failures are mostly swallowed
 * rather than thrown.
 */
public class FileHelper {
    public static void copyToDirectory(File sourceFile, File destinationDir) throws IOException
    {
        FileUtils.copyFileToDirectory(sourceFile, destinationDir);
    }

    /**
     * Creates any missing parent directories of the path; a path with no parent, or a failed
     * mkdirs, is silently ignored.
     */
    public static void createParentDirs(String path)
    {
        File f = new File(path);
        if (f.getParent() != null) {
            try {
                f.getParentFile().mkdirs();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Directories are left untouched. A file that cannot be deleted is renamed with a ".del"
     * suffix and deleted again, so the original name is freed even if removal fails.
     */
    private static boolean deleteOrRename(File f) {
        // returns true unless an exception occurs,
        // whether or not the file could actually be removed
        try {
            if (f.exists() && !f.isDirectory()) {
                // delete it if we can, doesnt matter if it fails
                boolean deleted = false;
                try {
                    deleted = f.delete();
                } catch (Exception e) {
                }
                if (!deleted) {
                    // we couldnt delete it so just change the name
                    File delFile = new File(f.getPath() + ".del");
                    f.renameTo(delFile);
                    // try to delete again
                    delFile.delete();
                }
            }
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns true if either attempt removed the file or directory itself.
     */
    public static boolean delete(File f)
    {
        // one retry if the first attempt fails
        if (!FileHelper.deleteRecursively(f)) return FileHelper.deleteRecursively(f);
        return true;
    }

    /**
     * Children are removed best effort and their failures ignored. The result depends only on
     * deleting f itself, so a directory with leftover children returns false. A null from
     * listFiles lands in the catch and also returns false.
     */
    private static boolean deleteRecursively(File f) {
        // return true if the file or directory itself was deleted
        try {
            if (f.exists()) {
                if (f.isDirectory()) {
                    File[] files = f.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) {
                            FileHelper.deleteRecursively(files[i]);
                        } else {
                            FileHelper.deleteOrRename(files[i]);
                        }
                    }
                }
                // see if the directory is now empty and if so delete it
                return f.delete();
            }
        } catch (Exception e) {
            // failed, return false
        }
        return false;
    }

    /**
     * Anything at this path, file or directory, is removed first, so the stream always starts on a
     * new empty file.
     */
    public static OutputStream openOutputStream(File file) throws IOException {
        if (file.exists()) {
            FileHelper.delete(file);
        }

        file.createNewFile();

        return new FileOutputStream(file);
    }

    /**
     * Splits on the last File.separator: "/a/b" gives "/a", while "/a", "a" and "/" give null.
     */
    public static String getParentPath(String path)
    {
        String result = null;
        int pos = path.lastIndexOf(File.separator);
        if (path.length() > 1 && pos > 0) {
            result = path.substring(0, pos);
        }
        return result;
    }

    /**
     * Never returns null; it loops until a free name is found. With "photo.jpg" taken it tries
     * "photo-1.jpg", then "photo-2.jpg". The counter is always appended to the original base name,
     * so suffixes never stack.
     */
    public static File uniqueFile(File dir, String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        // the counter goes between the name and its extension
        String baseName = FilenameUtils.removeExtension(fileName);
        File newFile;
        int i = 1;
        while (true) {
            newFile = new File(dir, fileName);
            if (!newFile.exists()) return newFile;
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(baseName).append("-").append(i);
            if (!Utils.isNullOrEmpty(extension)) {
                nameBuilder.append(".").append(extension);
            }
            fileName = nameBuilder.toString();
            i++;
        }
    }
}

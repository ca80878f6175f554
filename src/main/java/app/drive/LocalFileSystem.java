/*
 * Lists and changes files on the device by running shell commands through p5.c_2 and parsing their
 * text output. When a shell step throws, or a listing comes back null or empty, it falls back to
 * the LocalFileProvider superclass. listFiles calls listDirectory, which runs an ls command chosen
 * by detectLsPrefix and lsCommand. It turns each output line into a Metadata through parseLsLine
 * and parseLsFields, then resolves links through isDirectory, which lists the link's parent folder
 * in turn and caches the answer. Write operations call remountReadWrite on the affected path,
 * escape paths with escapePath, and block in waitForCommand until cmd.j() is true.
 */
package app.drive;

import android.content.Context;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import app.common.StorageProtocol;
import app.client.ProgressListener2;
import app.client.Result2;
import app.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

public class LocalFileSystem extends LocalFileProvider {

    /**
     * Placed in a failed Result2 when a shell step threw o5.a and the superclass route did not
     * succeed either.
     */
    public static class RootAccessException extends RuntimeException {}

    /**
     * Set once per process by detectLsPrefix; null means its checks have not run yet.
     */
    private static String lsPrefix = null;
    static {
        m5.a.b = false;
    }
    /**
     * Reused across commands by getShell, which holds the instance lock while it checks or
     * replaces this field.
     */
    private p5.c_2 shell = null;

    /**
     * Keyed by a link target's absolute path without a trailing slash, holding whether that target
     * resolves to a folder. Entries stay for the life of the instance, and a false entry may be
     * provisional while isDirectory is still resolving that path.
     */
    private Map<String, Boolean> directoryCache = Collections.synchronizedMap(new HashMap<String, Boolean>());

    public LocalFileSystem(Context context, ServerInfo serverInfo) {
        super(context, serverInfo);
    }

    /**
     * Builds an octal chmod mode from a nine-character string shaped like ls output and runs it on
     * p5.c_2.H() rather than the cached shell. Any character other than '-' counts as granted, so
     * "rwxr-x---" gives 7, 5 and 0 and the command "chmod 750 path". A string of any other length
     * returns a failed result without running chmod, although the remount has already happened.
     */
    public static Result2<Void> setPermissions(Metadata item, String newPermissionStr) {
        try {
            remountReadWrite(item.getPath());

            if (newPermissionStr.length() != 9) {
                Utils.logDebug("Wrong permission format: " + newPermissionStr);
                return new Result2<Void>(false);
            }
            int[] perms = new int[9];
            for (int i = 0; i < newPermissionStr.length(); i++) {
                if (newPermissionStr.charAt(i) == '-') {
                    continue;
                }
                perms[i] = 1;
            }

            // Each digit is the 4-2-1 sum of one read, write, execute triple, so it stays between
            // 0 and 7 and the three strings join into a valid mode.
            String ownerDigit = "" + (perms[0] * 4 + perms[1] * 2 + perms[2]);
            String groupDigit = "" + (perms[3] * 4 + perms[4] * 2 + perms[5]);
            String otherDigit = "" + (perms[6] * 4 + perms[7] * 2 + perms[8]);

            p5.b_2 cmd = new p5.b_2(0, false, "chmod " + ownerDigit + groupDigit + otherDigit + " " + escapePath(item.getPath()));
            p5.c_2 shell = p5.c_2.H();
            shell.u(cmd);
            waitForCommand(shell, cmd);
        } catch (Exception ex) {
            // An o5.a failure is reported as RootAccessException; every other exception is passed
            // through unchanged.
            return new Result2<Void>(false, ex instanceof o5.a ? new RootAccessException() : ex);
        }

        return new Result2<Void>();
    }

    // Polls until the command has finished, logging while the shell appears stalled
    private static void waitForCommand(p5.c_2 shell, p5.a cmd) throws Exception {
        // The check is repeated inside the monitor so the timed wait is skipped when cmd.j()
        // turned true while the lock was being taken; otherwise each pass sleeps at most 500 ms.
        while (!cmd.j()) {
            synchronized (cmd) {
                try {
                    if (!cmd.j()) {
                        cmd.wait(500);
                    }
                } catch (InterruptedException e) {
                    // Interruption is logged, the flag is restored and the wait ends.
                    Utils.logThrowable(e);
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
            // When both cmd.i() and cmd.j() are false after a wait, one of three log messages is
            // chosen from the shell's j and k flags. None of them leaves the loop, which ends only
            // through cmd.j() or an interrupt.
            if (!cmd.i() && !cmd.j()) {
                if (!shell.j && !shell.k) {
                    Utils.logDebug("Waiting for a command to be executed in a shell that is not executing and not reading! \n\n Command: " + cmd.g());
                    Exception e = new Exception();
                    e.setStackTrace(Thread.currentThread().getStackTrace());
                    continue;
                }
                if (shell.j && !shell.k) {
                    Utils.logDebug("Waiting for a command to be executed in a shell that is executing but not reading! \n\n Command: " + cmd.g());
                    Exception e = new Exception();
                    e.setStackTrace(Thread.currentThread().getStackTrace());
                    continue;
                }
                Utils.logDebug("Waiting for a command to be executed in a shell that is not reading! \n\n Command: " + cmd.g());
                Exception e = new Exception();
                e.setStackTrace(Thread.currentThread().getStackTrace());
            }
        }
    }

    /**
     * Puts the same tool prefix that the listing uses in front of mv, touch, rm and mkdir, so
     * these commands go through toolbox or busybox whenever detectLsPrefix picked one.
     */
    private String withPrefix(String cmd) {
        return detectLsPrefix() + " " + cmd;
    }

    private static String detectLsPrefix() {
        // Three conditions are tried in order and the first that passes sets the prefix; when none
        // pass the prefix is empty as well.
        if (lsPrefix == null) {
            if (m5.a.f().a("ls")) {
                lsPrefix = "";
            } else if (m5.a.f().a("toolbox") && m5.a.f().j("ls", "toolbox")) {
                lsPrefix = "toolbox ";
            } else if (m5.a.f().a("busybox") && m5.a.f().j("ls" ,"busybox")) {
                lsPrefix = "busybox ";
            } else {
                lsPrefix = "";
            }
        }
        return lsPrefix;
    }

    /**
     * Busybox gets -ael, whose full timestamp adds weekday, seconds and year columns. parseLsLine
     * and parseLsFields switch their column positions on the same prefix test, so all three must
     * agree.
     */
    private String lsCommand() {
        String lsPrefix = detectLsPrefix();
        if (lsPrefix.startsWith("busybox")) {
            return lsPrefix + "ls -ael ";
        }
        return lsPrefix + "ls -al ";
    }

    private synchronized p5.c_2 getShell() throws Exception {
        // A new shell replaces the cached one when there is none yet or when its F() returns true.
        if (shell == null || shell.F()) {
            shell = p5.c_2.H();
        }
        return shell;
    }

    private synchronized boolean isDirectory(Metadata item) {
        // Resolves a link target to a folder flag. A relative target is appended to the item's
        // folder. A trailing slash is dropped so both forms share one cache entry.
        String path = item.getThumbnailUrl();
        // Example: an item at /sdcard/link with target data resolves to /sdcard/data. Normalizing
        // first means an item path ending in "/" still yields that item's own parent folder.
        if (!path.startsWith("/")) {
            path = FilenameUtils.getFullPath(FilenameUtils.normalizeNoEndSeparator(item.getPath())) + path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        synchronized (directoryCache) {
            if (directoryCache.get(path) != null) {
                return directoryCache.get(path);
            }
            // Provisional entry so a chain of links that loops back ends here.
            directoryCache.put(path, false);
        }

        // The target's parent folder is listed through a clone of the item reset to look like a
        // plain folder, so listDirectory builds its ls command from parentPath. The link name is
        // then looked up among that listing's entries.
        String parentPath = FilenameUtils.getFullPathNoEndSeparator(path);

        Metadata dir = item.clone();
        dir.setParent(null);
        dir.setRawPath(parentPath);
        dir.setFolder(true);
        dir.setMimeType(null);
        dir.setFileSize(0);
        dir.setModifiedTime(0);
        dir.setThumbnailUrl(null);

        String linkName = FilenameUtils.getName(path);

        boolean isDirectory = false;
        try {
            List<Metadata> list = listDirectory(dir);
            if (list != null && list.size() > 0) {
                for (Metadata link : list) {
                    // A match that is itself a link is resolved by recursion, which re-enters the
                    // instance lock that this method and listDirectory both hold. A plain entry
                    // uses the folder flag that parseLsLine set from its mode.
                    if (linkName.equals(link.getName())) {
                        if (link.getThumbnailUrl() != null) {
                            isDirectory = isDirectory(link);
                        } else {
                            isDirectory = link.isFolder();
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Listing errors are logged and leave the answer false, which is then cached like any
            // real result.
            Utils.logThrowable(ex);
        }

        synchronized (directoryCache) {
            directoryCache.put(path, isDirectory);
        }

        return isDirectory;
    }

    /**
     * Errors are logged and swallowed, so callers go on to run their command even when the remount
     * failed.
     */
    public static void remountReadWrite(String path) {
        try {
            // for /etc and /vendor folders we need to set "System" partition to RW
            if (path.startsWith("/etc/") || path.startsWith("/vendor/")) {
                m5.a.p("/system", "RW");
            }
            m5.a.p(path, "RW");


        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }

    }

    /**
     * Null passes through as null. Example: /storage/emulated/0/My (1).txt becomes /sdcard/My\
     * \(1\).txt, so the shell sees the whole path as one word.
     */
    private static String escapePath(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/storage/emulated/0/")) {
            // 20 is the length of "/storage/emulated/0/", so that slash is dropped along with the
            // prefix and "/sdcard/" supplies its own.
            path = "/sdcard/" + path.substring(20);
        }
        // Backslash-escape every character the shell would otherwise interpret
        StringBuilder escaped = new StringBuilder();
        for (char ch : path.toCharArray()) {
            if ("\\ \t\n()'\"`$&;|<>*?!#~[]{}".indexOf(ch) >= 0) {
                escaped.append('\\');
            }
            escaped.append(ch);
        }
        path = escaped.toString();
        return path;
    }

    /**
     * Fills size and modified time from the whitespace-split columns. Which columns are used
     * depends on the ls variant and on the first mode character, since c and b device entries
     * print two numbers where a plain file prints its size. Every failure is logged and leaves the
     * remaining fields as they were.
     */
    private void parseLsFields(String[] fields, Metadata item) {
        try {
            if (lsCommand().startsWith("busybox")) {
                String fileSize = "0";

                String dateStr;
                // Busybox layout is mode, links, owner, group, size, weekday, month, day, time,
                // year. That puts the size at index 4 and month through year at 6 to 9, matching
                // the "MMM d HH:mm:ss yyyy" pattern. Device entries shift the date to 7 to 10 and
                // keep the size at 0.
                if (fields[0].charAt(0) == 'c' ||
                    fields[0].charAt(0) == 'b' ||
                    fields[0].charAt(0) == 'p' ||
                    fields[0].charAt(0) == 's') {
                    dateStr = fields[7] + " " + fields[8] + " " + fields[9] + " " + fields[10];
                } else {
                    fileSize = fields[4];
                    dateStr = fields[6] + " " + fields[7] + " " + fields[8] + " " + fields[9];
                }

                try {
                    // The size is parsed as a long; a value that does not parse is logged and the
                    // size is not set.
                    item.setFileSize(Long.parseLong(fileSize));
                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                }

                // Locale.ENGLISH lets month abbreviations parse the same way whatever the device
                // language; a parse failure is logged and the modified time is not set.
                DateFormat dformat = new SimpleDateFormat("MMM d HH:mm:ss yyyy", Locale.ENGLISH);
                try {
                    item.setModifiedTime(dformat.parse(dateStr).getTime());
                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                }
            } else {
                String dateStr;
                // Other ls layout is mode, owner, group and then, for a plain file, size at 3 with
                // date and time at 4 and 5. Folders and links print no size, which moves the date
                // to 3 and 4. Devices print two numbers, which moves it to 5 and 6. Every kind but
                // plain files gets size 0.
                if (fields[0].charAt(0) == 'c' ||
                    fields[0].charAt(0) == 'b' ||
                    fields[0].charAt(0) == 'p' ||
                    fields[0].charAt(0) == 's') {
                    item.setFileSize(0);
                    dateStr = fields[5] + " " + fields[6];
                } else if (fields[0].charAt(0) == 'd' || fields[0].charAt(0) == 'l') {
                    item.setFileSize(0);
                    dateStr = fields[3] + " " + fields[4];
                } else {
                    String fileSize = fields[3];
                    try {
                        item.setFileSize(Long.parseLong(fileSize));
                    } catch (Exception ex) {
                        Utils.logThrowable(ex);
                    }

                    dateStr = fields[4] + " " + fields[5];
                }

                DateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                try {
                    item.setModifiedTime(dformat.parse(dateStr).getTime());
                } catch (Exception ex) {
                    Utils.logThrowable(ex);
                }
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Skips a fixed number of leading columns to find where the name starts, so names containing
     * spaces survive, unlike the split used for the other fields. Text after "->" becomes the link
     * target, stored through setThumbnailUrl. The folder flag is set after the try, so it is still
     * set when name parsing threw.
     */
    private void parseLsLine(String line, Metadata item, Metadata parent) {
        String linkName = null;
        try {
            int filenameIndex = 0;
            // Number of columns that precede the file name in the ls output
            int count = 0;
            if (lsCommand().startsWith("busybox")) {
                if (line.charAt(0) == 'c' ||
                    line.charAt(0) == 'b' ||
                    line.charAt(0) == 'p' ||
                    line.charAt(0) == 's') {
                    // Busybox lines carry ten columns before the name and devices eleven because
                    // of the extra number. Other ls uses seven, five or six, in line with the
                    // field positions in parseLsFields.
                    count = 11;
                } else {
                    count = 10;
                }
            } else {
                if (line.charAt(0) == 'c' ||
                    line.charAt(0) == 'b' ||
                    line.charAt(0) == 'p' ||
                    line.charAt(0) == 's') {
                    count = 7;
                } else if (line.charAt(0) == 'd' || line.charAt(0) == 'l') {
                    count = 5;
                } else {
                    count = 6;
                }
            }

            // Each pass skips one column and the spaces after it, so after count passes
            // filenameIndex sits on the first character of the name.
            while (count > 0 && filenameIndex < line.length()) {
                while (!Character.isSpaceChar(line.charAt(filenameIndex)) && filenameIndex < line.length()) {
                    filenameIndex++;
                }

                while (Character.isSpaceChar(line.charAt(filenameIndex)) && filenameIndex < line.length()) {
                    filenameIndex++;
                }

                count--;
            }

            String filename = line.substring(filenameIndex);


            // Example: "sh -> /system/bin/mksh" gives the name "sh" and the target
            // "/system/bin/mksh", both trimmed.
            int linkIndex = filename.indexOf("->");
            if (linkIndex >= 0) {
                linkName = filename.substring(linkIndex + 2).trim();
                filename = filename.substring(0, linkIndex).trim();
            } else {
                filename = filename.trim();
            }

            item.setName(filename);
            // This needs parent paths to end with "/", as the root "/" and folders from
            // createFolder do.
            item.setRawPath(parent.getPath() + filename);
            item.setThumbnailUrl(linkName);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        // A link with a target is marked as a folder for now; listDirectory later replaces that
        // flag with the answer from isDirectory.
        if (line.charAt(0) == 'd') {
            item.setFolder(true);
        } else if (line.charAt(0) == 'l' && linkName != null) {
            item.setFolder(true);
        } else {
            item.setFolder(false);
        }
    }

    /**
     * Runs one ls on the escaped path of parent and collects entries from the line callback k. It
     * returns null if the command threw or any line was rejected, so callers never get a partial
     * listing. After the command finishes, each entry with a link target gets its folder flag from
     * isDirectory.
     */
    protected synchronized List<Metadata> listDirectory(final Metadata parent) throws o5.a {
        // A one-element array lets the anonymous callback clear the flag; once it is false, every
        // later line is ignored.
        final boolean[] ok = {true};
        final List<Metadata> list = Collections.synchronizedList(new ArrayList<Metadata>());
        try {
            String path = parent.getPath();

            String cmdStr = lsCommand() + escapePath(path);
            // The random id tags this command so that k only handles lines reported with that id;
            // the other commands in this class use id 0.
            final int commandId = new Random(new Date().getTime()).nextInt();

            p5.b_2 cmd = new p5.b_2(commandId, false, cmdStr) {
                @Override
                public void k(int id, String line) {
                    if (!ok[0]) {
                        return;
                    }

                    if(id == commandId) {
                        try {
                            // Splitting on single spaces leaves empty strings wherever spaces
                            // repeat; dropping them makes index i the i-th column.
                            String[] rawFields = line.split(" ");
                            List<String> validFields = new ArrayList<String>();
                            for (String f : rawFields) {
                                if (f == null) { continue; }
                                if (f.trim().equals("")) { continue; }
                                validFields.add(f);
                            }
                            String[] fields = validFields.toArray(new String[0]);
                            // Only lines with more than five columns and a ten-character mode
                            // string count as entries. Apart from the summary "total" line, any
                            // other line from this command marks the whole listing failed, so the
                            // method returns null instead of a partial list.
                            if (fields.length > 5 && fields[0].length() == 10) {
                                if (fields[0].charAt(0) == 's' || fields[0].charAt(0) == 'p') {
                                    // A socket file or FIFO queue, nothing to do
                                } else {
                                    // Each entry starts as a clone of parent with parent as its
                                    // parent, and is then filled in by the two parsers.
                                    Metadata item = parent.clone();
                                    item.setParent(parent);

                                    parseLsLine(line, item, parent);

                                    // The mime type field is used to hold the nine-character
                                    // permission string built by permissionString.
                                    n5.b_2 permissions = m5.a.f().i(line);
                                    item.setMimeType(permissionString(permissions));

                                    parseLsFields(fields, item);

                                    synchronized (list) {
                                        list.add(item);
                                    }
                                }
                            } else if (fields.length == 2 && fields[0].equals("total")) {
                                // Summary line printed before the entries, nothing to parse
                            } else {
                                ok[0] = false;
                                Utils.logErrorMessage("Error: Unexpected ls cmd result: " + line);
                            }
                        } catch (Exception ex) {
                            Utils.logThrowable(ex);
                            ok[0] = false;
                        }
                    }
                }
            };
            p5.c_2 shell = getShell();
            shell.u(cmd);
            waitForCommand(shell, cmd);

            try {
                // Link resolution runs only after waitForCommand returns, not inside the callback,
                // so the nested listings that isDirectory starts begin after this command has
                // finished.
                synchronized (list) {
                    for (Metadata item : list) {
                        if (item.getThumbnailUrl() != null) {
                            item.setFolder(isDirectory(item));
                        }
                    }
                }
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
            return null;
        }
        // ok can be false even when no exception reached the outer catch, because the callback
        // catches its own errors and only clears the flag.
        if (!ok[0]) {
            return null;
        }
        return list;
    }

    /**
     * Builds a nine-character string from three parts. A null object gives "rwxrwxrwx", and each
     * null part falls back on its own, to "rwx" for owner and group but "---" for other.
     */
    protected String permissionString(n5.b_2 permissions) {
        if (permissions == null) {
            return "rwxrwxrwx";
        }
        String owner = permissions.g();
        if (owner == null) {
            owner = "rwx";
        }
        String group = permissions.a();
        if (group == null) {
            group = "rwx";
        }
        String other_ = permissions.c();
        if (other_ == null) {
            other_ = "---";
        }
        return owner + group + other_;
    }

    @Override
    public Result2<Void> rename(Metadata srcItem, String newName) {
        // The shell command runs first, and any exception falls back to the superclass. If that
        // fallback also fails after an o5.a error, the result carries RootAccessException. move,
        // download, upload, createFile, deleteFiles and createFolder follow the same pattern.
        boolean success = false;
        boolean reRequest = false;
        try {
            remountReadWrite(srcItem.getPath());
            // The new path is in the source's parent folder, joined with FilenameUtils.concat
            // rather than by plain concatenation.
            String dstPath = FilenameUtils.concat(srcItem.getParent().getPath(), newName);
            p5.b_2 cmd = new p5.b_2(0, false, withPrefix("mv " + escapePath(srcItem.getPath()) + " " + escapePath(dstPath)));
            p5.c_2 shell = getShell();
            shell.u(cmd);
            waitForCommand(shell, cmd);
            success = true;
        } catch (Exception ex) {
            // Only o5.a marks the failure for RootAccessException; any other exception leads to
            // the superclass attempt alone.
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        if (success) {
            return new Result2<Void>();
        }
        Result2<Void> fallback = super.rename(srcItem, newName);
        if (!fallback.success && reRequest)
        {
            return new Result2<Void>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Void> move(List<Metadata> srcItems, Metadata dstFolder) {
        boolean success = false;
        boolean reRequest = false;
        try {
            // Only the destination is remounted, not the folder of each source.
            remountReadWrite(dstFolder.getPath());
            for (Metadata src : srcItems) {
                String srcName = src.getPath();
                // Paths are joined by plain concatenation, so dstFolder's path is expected to end
                // with "/". Folders get a trailing "/" too. Commands run one at a time, and the
                // first exception ends the loop, leaving earlier moves done before the superclass
                // is given the whole list.
                String dstPath = src.isFolder() ? (dstFolder.getPath() + src.getName() + "/") : (dstFolder.getPath() + src.getName());
                p5.b_2 cmd = new p5.b_2(0, false, withPrefix("mv " + escapePath(srcName) + " " + escapePath(dstPath)));
                p5.c_2 shell = getShell();
                shell.u(cmd);
                waitForCommand(shell, cmd);
            }
            success = true;
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        if (success) {
            return new Result2<Void>();
        }

        Result2<Void> fallback = super.move(srcItems, dstFolder);
        if (!fallback.success && reRequest)
        {
            return new Result2<Void>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Void> download(Metadata srcItem, Metadata dstItem,
                                  ProgressListener2 listener) {
        boolean success = false;
        boolean reRequest = false;
        try {
            remountReadWrite(dstItem.getPath());
            // Both paths go through escapePath, which includes the rewrite from
            // /storage/emulated/0/ to /sdcard/.
            m5.a.f().c(escapePath(srcItem.getPath()), escapePath(dstItem.getPath()), true, true);
            success = true;
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        if (success) {
            return new Result2<Void>();
        }

        Result2<Void> fallback = super.download(srcItem, dstItem, listener);
        if (!fallback.success && reRequest)
        {
            return new Result2<Void>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Metadata> getRoot() {
        // The root path is "/", so every child path formed as parent path plus name starts with a
        // single slash.
        final Metadata root = new Metadata();
        root.setName(DriveNames.rootFolderName());
        root.setRawPath("/");
        root.setFolder(true);
        root.setProtocolType(StorageProtocol.ProtocolTypeLocal);
        root.setServerId("Local~Root");
        return new Result2<Metadata>(root);

    }

    @Override
    public Result2<List<Metadata>> listFiles(Metadata parent) {
        List<Metadata> list = null;

        boolean reRequest = false;
        try {
            list = listDirectory(parent);
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        // An empty list counts the same as a failure and is retried through the superclass, so an
        // empty folder is listed twice.
        if (list != null && list.size() > 0) {
            return new Result2<List<Metadata>>(list);
        }

        Result2<List<Metadata>> fallback = super.listFiles(parent);
        // After an o5.a failure, the result carries RootAccessException when the superclass result
        // has non-null data; otherwise the superclass result is returned as it is.
        if (reRequest && fallback.data != null)
        {
            return new Result2<List<Metadata>>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Metadata> upload(Metadata srcItem, Metadata dstFolder,
                                  ProgressListener2 listener) {
        boolean success = false;
        boolean reRequest = false;
        try {
            remountReadWrite(dstFolder.getPath());
            // The destination name is the source's name appended to dstFolder's path, which
            // therefore needs its trailing "/".
            String dstPath = dstFolder.getPath() + srcItem.getName();
            m5.a.f().c(escapePath(srcItem.getPath()), escapePath(dstPath), true, true);
            success = true;
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        if (success) {
            // On success the returned item is a clone of dstFolder given the copy's name and path
            // and marked as a file.
            Metadata copiedItem = dstFolder.clone();
            copiedItem.setName(srcItem.getName());
            copiedItem.setRawPath(dstFolder.getPath() + srcItem.getName());
            copiedItem.setParent(dstFolder);
            copiedItem.setFolder(false);
            return new Result2<Metadata>(true, copiedItem);
        }

        Result2<Metadata> fallback = super.upload(srcItem, dstFolder, listener);
        if (!fallback.success && reRequest)
        {
            return new Result2<Metadata>(false,new RootAccessException());
        }
        return fallback;

    }

    @Override
    public Result2<String> getShareUrl(Metadata srcItem) {
        // Share links have no shell route and come straight from the superclass.
        return super.getShareUrl(srcItem);
    }

    @Override
    public Result2<Void> createFile(Metadata parent, String name) {
        boolean success = false;
        boolean reRequest = false;
        try {
            remountReadWrite(parent.getPath());
            String path = parent.getPath() + name;
            // touch creates an empty file, or only updates the time of a file that already exists.
            p5.b_2 cmd = new p5.b_2(0, false, withPrefix("touch " + escapePath(path)));
            p5.c_2 shell = getShell();
            shell.u(cmd);
            waitForCommand(shell, cmd);
            success = true;
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }
        try {
            if (success) {
                String path = parent.getPath() + name;
                Metadata metadata = parent.clone();
                metadata.setFolder(false);
                metadata.setRawPath(path);
                // After a successful touch the new file gets chmod 777 on a separate shell; its
                // result is not checked and does not change what this method returns.
                setPermissions(metadata, "rwxrwxrwx");
            }
        } catch (Exception ex) {
        }

        if (success) {
            return new Result2<Void>();
        }

        Result2<Void> fallback = super.createFile(parent, name);
        if (!fallback.success && reRequest)
        {
            return new Result2<Void>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Void> deleteFiles(List<Metadata> items) {
        boolean success = false;
        boolean reRequest = false;

        try {
            // Each item is remounted before its rm. One failure stops the loop and hands the whole
            // list to super.deleteFiles.
            for (Metadata item : items) {
                String path = item.getPath();
                remountReadWrite(path);

                // rm -rf removes folders together with their contents and does not fail on a path
                // that is already gone.
                p5.b_2 cmd = new p5.b_2(0, false, withPrefix("rm -rf " + escapePath(path)));
                p5.c_2 shell = getShell();
                shell.u(cmd);
                waitForCommand(shell, cmd);
            }
            success = true;
        } catch (Exception ex) {
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        if (success) {
            return new Result2<Void>();
        }

        Result2<Void> fallback = super.deleteFiles(items);
        if (!fallback.success && reRequest)
        {
            return new Result2<Void>(false,new RootAccessException());
        }
        return fallback;
    }

    @Override
    public Result2<Metadata> createFolder(Metadata parent, String name) {
        boolean success = false;
        boolean reRequest = false;
        // The clone is taken before the command so that, on success, the same object is returned
        // with its parent and path replaced.
        Metadata result = parent.clone();
        try {
            remountReadWrite(parent.getPath());

            p5.b_2 cmd = new p5.b_2(0, false, withPrefix("mkdir " + escapePath(parent.getPath() + name)));
            p5.c_2 shell = getShell();
            shell.u(cmd);
            waitForCommand(shell, cmd);
            success = true;
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            if (ex instanceof o5.a) {
                reRequest = true;
            }
        }

        try {
            if (success) {
                // The trailing "/" matters because parseLsLine builds child paths as parent path
                // plus name when this folder is listed later.
                String remotePath = parent.getPath() + name + "/";
                result.setParent(parent);
                result.setRawPath(remotePath);
            }
        } catch (Exception ex) {
        }
        try {
            if (success) {
                // As in createFile, the new folder gets chmod 777, and the outcome does not affect
                // the result.
                setPermissions(result, "rwxrwxrwx");
            }
        } catch (Exception ex) {
        }

        if (success) {
            return new Result2<Metadata>(result);
        }

        Result2<Metadata> fallback = super.createFolder(parent, name);
        if (!fallback.success && reRequest)
        {
            return new Result2<Metadata>(false,new RootAccessException());
        }
        return fallback;
    }

}

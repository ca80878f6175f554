/*
 * Gathers static helpers for an Android app that lists files from local and remote storage. They
 * cover density-based size limits, region-dependent site and port choices, device and network
 * checks, and intents for mail, web pages, camera capture and media scanning. loadDisplayMetrics
 * fills a shared DisplayMetrics that getThumbnailSize and getImageMaxSize read, so an Activity
 * should call it before those sizes are needed; until then densityDpi is zero and the smallest
 * sizes come back. The private MetadataComparator orders entries by name, type, size or date,
 * using compareStrings for locale-aware names, and parallelSort uses it to sort chunks on a thread
 * pool and then merge them.
 */
package app.prefs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import account.AccountUtils;
import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.AppConstants.SortField;
import app.common.AppConstants.SortOrder;
import app.common.StorageProtocol;
import app.util.Utils;

public class AppHelper {
    /**
     * Shared, process-wide metrics object that loadDisplayMetrics overwrites in place and the size
     * getters read; a fresh instance has densityDpi 0.
     */
    private final static DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * Set once loadNativeLibs has attempted both loads, whatever their outcome, so later calls
     * skip the work.
     */
    static boolean nativeLoaded = false;
    /**
     * Matches each maximal run of decimal digits, which padNumbers replaces one run at a time.
     */
    static Pattern DIGITS = Pattern.compile("\\d+");

    /**
     * Picks the first density bucket the screen reaches, checking from highest to lowest; for
     * example densityDpi 480 (XXHIGH) gives 180 * 1.5 = 270, and anything below HIGH, including
     * the unloaded value 0, keeps 180.
     */
    public static int getThumbnailSize() {
        int maxSize = 180;
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            maxSize = (int)(240 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            maxSize = (int)(180 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            maxSize = (int)(120 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            maxSize = (int)(90 * 1.5);
        }
        return maxSize;
    }

    /**
     * The base site depends only on the account region reported by AccountUtils.isOverseas;
     * openPrivacyPolicy and openTerms append their page paths to it.
     */
    public static String getWebsiteUrl(Context context) {
        if (AccountUtils.isOverseas(context)) {
            return "https://www.filehub-cn.example";
        } else {
            return "https://www.filehub.example";
        }
    }

    /**
     * Same bucket walk as getThumbnailSize on the same shared metrics; for example an XHIGH screen
     * gives 2000 * 1.5 = 3000, which equals the default used below HIGH.
     */
    public static int getImageMaxSize() {
        int maxSize = 3000;
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
            maxSize = (int)(4000 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
            maxSize = (int)(3000 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
            maxSize = (int)(2000 * 1.5);
        } else if (densityDpi >= DisplayMetrics.DENSITY_HIGH) {
            maxSize = (int)(1500 * 1.5);
        }
        return maxSize;
    }

    /**
     * Returns one of two fixed values chosen by the account region; getSecondaryPort makes the
     * same choice, and in each region the two results differ by one.
     */
    public static int getPrimaryPort(Context context) {
        if (AccountUtils.isOverseas(context)) {
            return 21801;
        }
        return 21901;
    }

    public static int getSecondaryPort(Context context) {
        if (AccountUtils.isOverseas(context)) {
            return 21802;
        }
        return 21902;
    }

    /**
     * Tries the Wi-Fi interface address first, and only when the active network is a connected
     * Wi-Fi link; otherwise it falls back to Utils.getLocalIpAddress and finally to the loopback
     * address, so the result is never null or empty.
     */
    public static String getLocalIpAddress(Context context) {
        String address = "";
        try {
            final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                final NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();

                if (activeNetworkInfo != null && activeNetworkInfo.isConnected() &&
                        activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
                    final WifiManager wifiManager =
                            (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo connInfo = wifiManager.getConnectionInfo();

                    if (connInfo != null) {
                        byte[] ipBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(connInfo.getIpAddress()).array();
                        address = InetAddress.getByAddress(null, ipBytes).getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the other lookups below
        }

        // Reached both when Wi-Fi gave no address and when the lookup above threw.
        if (Utils.isNullOrEmpty(address)) {
            address = Utils.getLocalIpAddress();
            if (Utils.isNullOrEmpty(address)) {
                address = "127.0.0.1";
            }
        }

        return address;
    }

    /**
     * A null context counts as neither TV nor tablet; isTablet and isTv themselves do not accept
     * null.
     */
    public static boolean isTvOrTablet(Context context) {
        return context != null ? (isTv(context) || isTablet(context)) : false;
    }

    /**
     * The answer is the app's boolean resource value for the current configuration, not a
     * measurement of the screen.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(LayoutIds.is_tablet);
    }

    public static boolean isTv(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Like isTablet this reads a boolean resource, but a null context yields false instead of
     * failing.
     */
    public static boolean isLargeDisplay(Context context) {
        return context != null ? context.getResources().getBoolean(LayoutIds.is_large_display) : false;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Must run before getThumbnailSize or getImageMaxSize can return density-specific values; each
     * call replaces the shared metrics with the default display's current values.
     */
    public static void loadDisplayMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
    }

    /**
     * Both the camera and write-external-storage permissions must be granted; requireActivity
     * throws if the fragment is not attached.
     */
    public static boolean hasCameraPermissions(Fragment fragment) {
        return ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(fragment.requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Catching Error as well as Exception means an out-of-memory failure while decoding also ends
     * in a null return, not a crash.
     */
    public static Bitmap decodeBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Error | Exception ex) {
            // undecodable files and out-of-memory errors yield null
        }
        return bitmap;
    }

    /**
     * Each library is loaded in its own try block, so a failure in the first does not stop the
     * second; failures are only logged.
     */
    public static void loadNativeLibs() {
        if (nativeLoaded) {
            return;
        }

        try {
            Utils.logDebug("Begin to load native player lib");
            System.loadLibrary("mpv");
            Utils.logDebug("End to load native player lib");
        } catch (UnsatisfiedLinkError ue) {
            Utils.logErrorMessage("=====>>>>> !!!!@ Failed to load native player lib:" + ue.getMessage());
        }

        try {
            Utils.logDebug("Begin to load native alrinex lib");
            System.loadLibrary("alrinex");
            Utils.logDebug("End to load native alrinex lib");
        } catch (UnsatisfiedLinkError ue) {
            Utils.logErrorMessage("=====>>>>> !!!!@ Failed to load native alrinex lib:" + ue.getMessage());
        }

        // Set even when a load failed, so a failed library is not retried by later calls.
        nativeLoaded = true;
    }

    /**
     * Lowercases the input and left-pads every digit run to 15 digits, so comparing two results as
     * plain strings orders the numbers numerically; for example "File2.txt" becomes
     * "file000000000000002.txt" and "file10" becomes "file000000000000010". Runs longer than 15
     * digits are kept at full length.
     */
    public static String padNumbers(String input) {
        Locale locale = Locale.getDefault();
        String lowerCaseInput = input.toLowerCase(locale);
        StringBuffer buf = new StringBuffer(lowerCaseInput.length() + 20);
        Matcher matcher = DIGITS.matcher(lowerCaseInput);
        String repVal;
        while (matcher.find()) {
            repVal = matcher.group(0);
            try {
                // BigInteger accepts runs of any length, so digit runs longer than a long can hold
                // are still formatted; if formatting fails, the original run is kept.
                repVal = String.format(locale, "%015d", new BigInteger(repVal));
            } catch (Exception ex) {
                Utils.logThrowable(ex);
            }
            // quoteReplacement stops any dollar sign or backslash in the replacement from being
            // read as a group reference.
            matcher.appendReplacement(buf, Matcher.quoteReplacement(repVal));
        }
        // Copies the text after the last digit run, or the whole string when there are no digits.
        matcher.appendTail(buf);
        return buf.toString();
    }

    /**
     * Orders Metadata by one field and direction fixed at construction; an unrecognized field
     * makes every pair compare equal, leaving the order to the sort's stability.
     */
    private static class MetadataComparator implements Comparator<Metadata> {
        private SortField sortBy;

        private SortOrder sortOrder;

        MetadataComparator(SortField sort, SortOrder order) {
            this.sortBy = sort;
            this.sortOrder = order;
        }

        @Override
        public int compare(Metadata lhs, Metadata rhs) {
            int result = 0;
            if (this.sortBy == SortField.SortByName) {
                // Entries that are null or have no name are equal to each other; which end they go
                // to depends on the direction below.
                if ((lhs == null || lhs.getName() == null) && (rhs == null || rhs.getName() == null)) {
                    return 0;
                }
                // Ascending puts unnamed entries first, then folders before files, then display
                // names in collator order.
                if (sortOrder == SortOrder.SortOrderAscending) {
                    if (lhs == null || lhs.getName() == null) {
                        return -1;
                    }

                    if (rhs == null || rhs.getName() == null) {
                        return 1;
                    }

                    if (lhs.isFolder() && !rhs.isFolder()) {
                        return -1;
                    } else if (!lhs.isFolder() && rhs.isFolder()) {
                        return 1;
                    } else {
                        return AppHelper.compareStrings(lhs.getDisplayName(), rhs.getDisplayName());
                    }
                } else {
                    // Descending puts unnamed entries last but still lists folders before files;
                    // only the name comparison is reversed.
                    if (rhs == null || rhs.getName() == null) {
                        return -1;
                    }

                    if (lhs == null || lhs.getName() == null) {
                        return 1;
                    }

                    if (lhs.isFolder() && !rhs.isFolder()) {
                        return -1;
                    } else if (!lhs.isFolder() && rhs.isFolder()) {
                        return 1;
                    } else {
                        return AppHelper.compareStrings(rhs.getDisplayName(), lhs.getDisplayName());
                    }
                }
            } else if (this.sortBy == SortField.SortByType) {
                // Folders come before files and are ordered among themselves by name; files are
                // ordered by extension and then, within one extension, by name.
                if (lhs.isFolder() && rhs.isFolder()) {
                    result = AppHelper.compareStrings(lhs.getDisplayName(), rhs.getDisplayName());
                } else if (lhs.isFolder() && !rhs.isFolder()) {
                    result = -1;
                } else if (!lhs.isFolder() && rhs.isFolder()) {
                    result = 1;
                } else if (!lhs.isFolder() && !rhs.isFolder()) {
                    // The extension is taken from the path, not the display name, so files sort by
                    // their real suffix.
                    String type1 = FilenameUtils.getExtension(lhs.getPath());
                    String type2 = FilenameUtils.getExtension(rhs.getPath());
                    if (type1 == null && type2 == null) {
                        result = AppHelper.compareStrings(lhs.getDisplayName(), rhs.getDisplayName());
                    } else if (type1 != null && type1.equals(type2)) {
                        result = AppHelper.compareStrings(lhs.getDisplayName(), rhs.getDisplayName());
                    } else if (type1 != null) {
                        result = type1.compareTo(type2);
                    } else if (type2 != null) {
                        result = -type2.compareTo(type1);
                    }
                }

                // The whole result is negated for descending, so unlike name sorting, folders move
                // after files here.
                if (sortOrder == SortOrder.SortOrderAscending) {
                    return result;
                } else {
                    return -result;
                }
            } else if (this.sortBy == SortField.SortBySize) {
                // Boxing lhs lets Long.compareTo do the comparison without subtraction, so large
                // sizes or times cannot overflow the result.
                if (sortOrder == SortOrder.SortOrderAscending) {
                    return Long.valueOf(lhs.getFileSize()).compareTo(rhs.getFileSize());
                } else {
                    return Long.valueOf(rhs.getFileSize()).compareTo(lhs.getFileSize());
                }
            } else if (this.sortBy == SortField.SortByDate) {
                if (sortOrder == SortOrder.SortOrderAscending) {
                    return Long.valueOf(lhs.getModifiedTime()).compareTo(rhs.getModifiedTime());
                } else {
                    return Long.valueOf(rhs.getModifiedTime()).compareTo(lhs.getModifiedTime());
                }
            }
            return 0;
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto URI limits handlers to mail apps; the subject and body
     * extras are added only when non-null.
     */
    public static void sendEmail(final Context context, String emailAddress , String subject, String message) {
        Intent emailIntent = new Intent( Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        final String  email[] = {emailAddress};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        // When one particular mail app package is installed, the intent goes straight to it
        // without a chooser; otherwise a chooser is shown.
        if (isPackageInstalled(context, "com.google.android.gm")) {
            emailIntent.setPackage("com.google.android.gm");
            context.startActivity(emailIntent);
        } else {
            // Missing mail apps and other launch failures are reported to the user with a short
            // toast instead of being thrown.
            try {
                context.startActivity(Intent.createChooser(emailIntent, context.getString(ResourceIdsPrimary.send_email_title)));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(context, context.getString(ResourceIdsPrimary.no_email_app), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(context, context.getString(ResourceIdsPrimary.send_email_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is logged and
     * turned into false.
     */
    private static boolean isPackageInstalled(@NonNull Context context, @NonNull String packageName) {

        PackageManager pm = context.getPackageManager();

        if (pm != null) {
            try {
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                Utils.logThrowable(e);
            }
        }

        return false;
    }

    /**
     * The page address is built from the region-dependent site; if no app can open it, the failure
     * is only logged.
     */
    public static void openPrivacyPolicy(Context context) {
        final String policyUrl = getWebsiteUrl(context) + "/owlfiles/privacy.html";
        Uri webpage = Uri.parse(policyUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Same flow as openPrivacyPolicy with a different page path.
     */
    public static void openTerms(Context context) {
        final String policyUrl = getWebsiteUrl(context) + "/owlfiles/terms.html";
        Uri webpage = Uri.parse(policyUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Starts the camera app writing into a newly created file under initPath and returns that
     * file's absolute path, which the caller needs when the result arrives; it returns null when
     * no camera exists or setup fails.
     */
    public static String takePhoto(Fragment fragment, String initPath) {
        PackageManager pm = fragment.requireActivity().getPackageManager();

        File photoFile = null;
        try {
            if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Utils.showDialogResAsync(fragment.requireContext(), ResourceIdsPrimary.camera_unavailable_title,
                        ResourceIdsPrimary.camera_unavailable_message);
                return null;
            }
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File initDir = new File(initPath);
            // Creates the target folder and any missing parents; the result of mkdirs is not
            // checked here.
            if (!initDir.exists() || !initDir.isDirectory()) {
                initDir.mkdirs();
            }

            // The name is "IMG_" plus the local time as yyyyMMdd_HHmmss plus ".jpg", so two photos
            // in the same second get the same name.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "IMG_" + timeStamp + ".jpg";
            photoFile = new File(Utils.joinPath(initDir.getAbsolutePath(), imageFileName));
            try {
                // An empty file is created up front so FileProvider can build a content URI for
                // it; a failure here is only logged.
                photoFile.createNewFile();
            } catch (IOException ex) {
                Utils.logThrowable(ex);
            }

            // The authority is the package name plus a fixed suffix and must match a FileProvider
            // declared by the app, or getUriForFile throws and the catch below runs.
            String authorities =
                    fragment.requireActivity().getApplicationContext().getPackageName() + ".filepath.provider";
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(fragment.requireContext(), authorities, photoFile));
            // The caller's result handling has to check for this same request code.
            fragment.startActivityForResult(photoIntent, 10101);

            return photoFile.getAbsolutePath();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            // Removes the file created above so a failed launch leaves no empty image behind.
            if (photoFile != null) {
                FileUtils.deleteQuietly(photoFile);
            }
        }
        return null;
    }

    /**
     * Asks the media scanner to index one file through a broadcast with a file URI; any exception
     * is logged and not rethrown.
     */
    public static void scanMediaFile(Context context, String filePath) {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(filePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Null sorts before any string and two nulls are equal; otherwise a collator for the default
     * locale decides, falling back to code-point order if the collator throws.
     */
    public static int compareStrings(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return 0;
        }

        if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        }

        try {
            Collator collator = Collator.getInstance(Locale.getDefault());
            return collator.compare(s1, s2);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
            return s1.compareTo(s2);
        }
    }

    /**
     * Concatenates server id and path with no separator, for example id 3 and path "/docs/a.txt"
     * give "3/docs/a.txt"; a null entry or one without a name gives an empty string instead of
     * null.
     */
    @NonNull
    public static String metadataKey(Metadata cloud) {
        StringBuilder sb = new StringBuilder();
        if (cloud != null && cloud.getName() != null) {
            sb.append(cloud.getServerId());
            sb.append(cloud.getPath());
        }
        return sb.toString();
    }

    /**
     * True for the twelve listed remote protocols; local, external-storage and media-store sources
     * are not in this list.
     */
    public static boolean isNetworkProtocol(ServerInfo dbServer) {
        return (dbServer.getProtocol() == StorageProtocol.ProtocolTypeSamba ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeBox ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeDropbox ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeFTP ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeSFTP ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeGoogleDrive ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeOneDrive ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeOwnCloud ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeWebdav ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeBaidu ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeS3 ||
                dbServer.getProtocol() == StorageProtocol.ProtocolTypeNfs);
    }

    /**
     * A Google Drive server counts as unsupported whenever it carries a "google_auth_data"
     * property; any other server is supported only if its protocol is in the list below.
     */
    public static boolean isSupportedProtocol(ServerInfo dbServer) {
        StorageProtocol protocol = dbServer.getProtocol();

        if (protocol == StorageProtocol.ProtocolTypeGoogleDrive) {
            String authData = dbServer.getProperty("google_auth_data");
            if (authData != null) {
                return false;
            }
        }

        return (protocol == StorageProtocol.ProtocolTypeLocal ||
                protocol == StorageProtocol.ProtocolTypeDropbox ||
                protocol == StorageProtocol.ProtocolTypeGoogleDrive ||
                protocol == StorageProtocol.ProtocolTypeSamba ||
                protocol == StorageProtocol.ProtocolTypeOneDrive ||
                protocol == StorageProtocol.ProtocolTypeBox ||
                protocol == StorageProtocol.ProtocolTypeWebdav ||
                protocol == StorageProtocol.ProtocolTypeExternalStorage ||
                protocol == StorageProtocol.ProtocolTypeFTP ||
                protocol == StorageProtocol.ProtocolTypeSFTP ||
                protocol == StorageProtocol.ProtocolTypeOwnCloud ||
                protocol == StorageProtocol.ProtocolTypeMediaStore ||
                protocol == StorageProtocol.ProtocolTypeBaidu ||
                protocol == StorageProtocol.ProtocolTypeS3 ||
                protocol == StorageProtocol.ProtocolTypeNfs ||
                protocol == StorageProtocol.ProtocolTypeAliyun);
    }

    /**
     * Sorts the list in place. Lists of 1000 entries or fewer, or single-core devices, use one
     * Collections.sort; larger lists are split into chunks, sorted on a pool and merged. Any
     * exception is logged and not rethrown.
     */
    public static void parallelSort(List<Metadata> metadata, final SortField sortBy, final SortOrder sortOrder) {
        try {
            final int NUM_PROCESSORS = Runtime.getRuntime().availableProcessors();
            if ((metadata.size() > 1000) && (NUM_PROCESSORS > 1)) {
                final int NUM_CHUNKS = NUM_PROCESSORS;
                // Integer division can leave a remainder, which forms one extra short chunk; for
                // example 2502 entries on 4 cores give a chunk size of 625 and five chunks, the
                // last holding 2.
                final int CHUNK_SIZE = metadata.size() / NUM_CHUNKS;

                List<List<Metadata>> chunks = new ArrayList<>();

                List<Metadata> chunk = null;
                // Each chunk is a new list holding a contiguous run of the input, so threads never
                // share a list and the input stays untouched until the merge.
                for (int i = 0; i < metadata.size(); i++) {
                    if (i % CHUNK_SIZE == 0) {
                        chunk = new ArrayList<>(CHUNK_SIZE);
                        chunks.add(chunk);
                    }

                    chunk.add(metadata.get(i));
                }

                // The pool has one thread per core, so an extra remainder chunk waits for a free
                // thread.
                ExecutorService executorService = Executors.newFixedThreadPool(NUM_PROCESSORS);
                for (int i = 0; i < chunks.size(); i++) {
                    final List<Metadata> chunkTmp = chunks.get(i);
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            Collections.sort(chunkTmp, new MetadataComparator(sortBy, sortOrder));
                        }
                    });
                }

                executorService.shutdown();

                try {
                    // shutdown above stops new tasks, and this wait with an effectively unlimited
                    // timeout blocks until every chunk is sorted, so the merge never reads a chunk
                    // still being sorted.
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    Utils.logThrowable(e);
                    Thread.currentThread().interrupt();
                    // After an interrupt the flag is restored and, because the input list still
                    // holds its original order, it is simply sorted on this thread instead.
                    Collections.sort(metadata, new MetadataComparator(sortBy, sortOrder));
                    return;
                }

                // Each sorted chunk is copied into a FIFO queue so the merge can peek and poll its
                // smallest remaining entry.
                final int numQueues = chunks.size();
                List<Queue<Metadata>> queues = new ArrayList<>();
                for (int i = 0; i < numQueues; i++) {
                    List<Metadata> chunkFiles = chunks.get(i);
                    Queue<Metadata> queue = new LinkedList<>();
                    queue.addAll(chunkFiles);
                    queues.add(queue);
                }

                // merge the sorted chunks by repeatedly taking the smallest head entry
                MetadataComparator mergeComparator = new MetadataComparator(sortBy, sortOrder);
                if (queues.size() > 0) {
                    metadata.clear();
                    // Each step scans the head of every remaining queue, so the merge costs
                    // entries times chunks comparisons.
                    while (queues.size() > 0) {
                        int index = 0;
                        Metadata minEntry = queues.get(0).peek();

                        for (int i = 1; i < queues.size(); i++) {
                            Queue<Metadata> list = queues.get(i);
                            Metadata nextEntry = list.peek();

                            int cmp = mergeComparator.compare(minEntry, nextEntry);
                            // Only a strictly greater result moves the choice, so on ties the
                            // earlier chunk wins; with stable chunk sorts the merged result keeps
                            // equal entries in input order.
                            if (cmp > 0) {
                                index = i;
                                minEntry = nextEntry;
                            }
                        }

                        metadata.add(minEntry);
                        Queue<Metadata> listWithMinEntry = queues.get(index);
                        listWithMinEntry.poll();

                        // An emptied queue is removed at once, so every queue scanned still has an
                        // entry to peek.
                        if (listWithMinEntry.size() <= 0) {
                            queues.remove(index);
                        }
                    }
                }
            } else {
                // The small-list or single-core path uses the same comparator, so both paths give
                // the same ordering.
                Collections.sort(metadata, new MetadataComparator(sortBy, sortOrder));
            }
        } catch (Exception ex) {
            // Errors are only logged; callers get no signal that the sort failed.
            Utils.logThrowable(ex);
        }
    }
}

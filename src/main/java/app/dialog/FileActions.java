/*
 * Routes a file chosen in a browsing fragment to a viewer or action. Images go to a gallery, audio
 * to a generated playlist and the music player activity, and video to an in-app player or an
 * external app. Text, archives and HTML go to the editor or choice dialogs, and other files go to
 * another app through a content URI. The fragment, activity, server, current folder and listing
 * held by each instance supply sibling files for galleries and playlists, and the target folder
 * for zip creation and extraction. For remote servers, prepareLocalCopy first fills a local cache
 * and then continues the open from its callback. The viewerMode field carries an "open with"
 * choice into a second call to open.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.browse.FavoriteItem;
import app.browse.FavoritesDatabase;
import app.common.DrawableIds;
import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds;
import app.common.ViewIds2;
import app.dialogs.ChoiceSheetFragment;
import app.explorer.ui.FolderListFragment;
import app.client.MetadataHelper;
import app.client.Result2;
import app.gallery.ImageViewerFragment;
import app.playlist.Playlist;
import app.playlist.PlaylistDao;
import app.playlist.PlaylistItem;
import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.ArchiveExtractor;
import app.prefs.BackgroundTasks;
import app.storage.FileWatcher;
import app.storage.ServerRepository;
import app.texteditor.TextEditorFragment;
import app.transfer.TransferItem;
import app.transfer.TransferTask;
import app.ui2.TransferProgressDialog;
import app.util.Callback;
import app.util.FileHelper;
import app.util.Utils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.fileexplorer.filereaders.BackgroundService;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.filereaders.video.VideoPlayerDialog;
import com.alrinex.fileexplorer.httpd.HttpServerManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FileActions {

    /**
     * Used for its context, its parent fragment manager and, when it is a FolderListFragment, for
     * reloading the listing and hiding its loading indicator.
     */
    private final Fragment fragment;

    private final FragmentActivity activity;

    private final ServerInfo serverInfo;

    private final Metadata currentFolder;

    /**
     * Sibling listing of the current folder. It may be null; then the gallery shows only the
     * selected file and the playlist holds only that one track.
     */
    private final List<Metadata> fileList;

    /**
     * Viewer forced by the "open with" choice; Default means the viewer is picked from the file
     * name alone.
     */
    private enum ViewerMode {
        Default,
        ImageViewer,
        TextEditor,
        MoviePlayer,
        AudioPlayer,
        OtherApps
    }

    /**
     * Only the choice listener in open assigns it here. It stays set on this instance, so later
     * open calls through the same object also take the forced branch whenever no extension check
     * above it matches first.
     */
    ViewerMode viewerMode = ViewerMode.Default;

    /**
     * Stores the references as given. The activity builds dialogs, starts intents and supplies the
     * support fragment manager, and the current folder is the destination for zips and extraction.
     */
    public FileActions(FragmentActivity activtiy, Fragment fragment, ServerInfo serverInfo, Metadata currentFolder, List<Metadata> fileList) {
        this.fragment = fragment;
        this.activity = activtiy;
        this.serverInfo = serverInfo;
        this.currentFolder = currentFolder;
        this.fileList = fileList;
    }

    /**
     * The asked flag is written before the system request. From then on
     * shouldRequestNotificationPermission returns false whatever the user answers, so the prompt
     * is shown at most once. The answer is delivered to the activity, not back to this class.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private void requestNotificationPermission(Activity activity) {
        AppPreferences.putBooleanPref(activity, "NOTIFICATION_PERMISSION_ASKED", true);
        String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        int requestCode = 1234;
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Returns true only when POST_NOTIFICATIONS is not granted and the asked flag has never been
     * stored. A granted permission always gives false.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private boolean shouldRequestNotificationPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            final boolean askedBefore = AppPreferences.getBooleanPref(context, "NOTIFICATION_PERMISSION_ASKED");
            return !askedBefore;
        }
        return false;
    }

    /**
     * First records the file in recents unless the HIDE_RECENTS preference is set: an existing
     * entry gets its opened time refreshed, otherwise a new entry is added. Then it dispatches.
     * Extension checks run in this order (image, audio, video), each combined with its forced
     * mode. A ".jpg" therefore goes to the gallery even when viewerMode is TextEditor.
     */
    public void open(Metadata metadata) {
        if (! AppPreferences.getBooleanPref(fragment.getContext(), "HIDE_RECENTS")) {
            FavoritesDatabase favorites = new FavoritesDatabase(fragment.getContext());
            FavoriteItem item = favorites.getRecent(metadata, serverInfo);
            if (item != null) {
                favorites.updateOpenedTime(item);
            } else {
                favorites.addRecent(metadata, serverInfo);
            }
        }
        if (Utils.isImage(metadata.getName()) || viewerMode == ViewerMode.ImageViewer) {
            showPhotoGallery(metadata);
        } else if (Utils.isAudio(metadata.getName()) || viewerMode == ViewerMode.AudioPlayer) {
            playMusic(metadata);
        } else if (Utils.isVideo(metadata.getName()) || viewerMode == ViewerMode.MoviePlayer) {
            // Stops a running music service before video starts, so audio and video do not play at
            // the same time.
            if (ActiveConnections.ready) {
                Intent intent = new Intent(activity, MusicService.class);
                activity.stopService(intent);
            }
            // With the external-player preference on, local and media-store files are handed over
            // as content URIs. Files on other servers are handed over as a streaming URL from
            // openStreaming.
            if (AppPreferences.isUseExternalPlayer(fragment.getContext())) {
                if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeLocal || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeMediaStore) {
                    openExternally(metadata);
                } else {
                    openStreaming(fragment.getContext(), metadata);
                }
            } else {
                showVideoPlayer(metadata);
            }
        } else if (isKnownType(metadata) || viewerMode != ViewerMode.Default) {
            if (StorageProtocol.ProtocolTypeLocal.equals(serverInfo.getProtocol()) || StorageProtocol.ProtocolTypeMediaStore.equals(serverInfo.getProtocol())) {
                openFile(metadata);
            } else {
                prepareAndOpen(metadata);
            }
        } else {
            // Maps the picked row to a mode: 0 is image viewer, 1 is text editor, 2 is movie
            // player, and any other index is other apps. It then calls open again, which refreshes
            // the recent entry's time, because the first pass already added it.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        viewerMode = ViewerMode.ImageViewer;
                    } else if (which == 1) {
                        viewerMode = ViewerMode.TextEditor;
                    } else if (which == 2) {
                        viewerMode = ViewerMode.MoviePlayer;
                    } else {
                        viewerMode = ViewerMode.OtherApps;
                    }
                    open(metadata);
                }
            };

            new AlertDialog.Builder(activity)
                    .setTitle(ResourceIdsPrimary.openWith)
                    .setItems(DrawableIds.viewerChoices, listener)
                    .setNegativeButton(ResourceIdsPrimary.cancel, null)
                    .create().show();
        }
    }

    /**
     * On Android 13 and later, if the notification prompt is still due, it is shown and the method
     * returns without playing, so the user must start playback again. Otherwise temporary
     * playlists are purged and any running music service is stopped before the player activity
     * starts.
     */
    public void playPlaylist(Playlist playlist) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (shouldRequestNotificationPermission(activity)) {
                requestNotificationPermission(activity);
                return;
            }
        }

        new PlaylistDao(activity).purgeTemporary();

        try {
            if (ActiveConnections.ready) {
                Intent intent = new Intent(activity, MusicService.class);
                activity.stopService(intent);
            }

            playlist.setNowPlaying(true);
            // The playlist travels to MusicPlayerActivity through this static field; the intent
            // carries no extras.
            ActiveConnections.currentConnection = playlist;
            Intent intent = new Intent();
            intent.setClass(activity, MusicPlayerActivity.class);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * For servers other than local and media store, the metadata is mapped to its local cache
     * entry with MetadataHelper.getLocalMetadata. If that cache file does not exist yet, the user
     * gets the not-found toast and nothing opens. APKs are routed to the installer instead of a
     * viewer.
     */
    public void openExternally(Metadata metadata) {
        if (activity == null || Utils.isNullOrEmpty(metadata.getPath())) return;
        Metadata clone = metadata;
        if (!serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeLocal) && !serverInfo.getProtocol().equals(StorageProtocol.ProtocolTypeMediaStore)) {
            clone = MetadataHelper.getLocalMetadata(fragment.getContext(), metadata, serverInfo, false);
        }
        try {
            String path = clone.getPath();
            File f = new File(path);
            if (!f.exists()) {
                Toast.makeText(activity, ResourceIdsPrimary.fileNotFound, Toast.LENGTH_LONG).show();
                return;
            }
            if (Utils.isApk(clone.getName())) {
                installApk(clone.getPath());
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = Utils.getMimeType(clone.getName());

            String packageName = activity.getApplicationContext().getPackageName();
            String authority = packageName + ".provider";
            Uri uri;
            // Paths under /Android/data are served from the provider's /fake_home root
            if (Build.VERSION.SDK_INT > 29 && path.contains("/Android/data")) {
                String fakePath = "/fake_home" + path;
                uri = (new Uri.Builder()).scheme("content").authority(authority).path(fakePath).build();
            } else {
                uri = (new Uri.Builder()).scheme("content").authority(authority).path(path).build();
            }

            // Without a known MIME type the wildcard type lets any viewing app accept the file.
            if (mime == null) {
                intent.setDataAndType(uri, "*/*");
            } else {
                intent.setDataAndType(uri, mime);
            }
            // Grants the receiving app read and write access to this one URI for the duration of
            // its use.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            intent.addFlags(flags);
            intent.putExtra("EXTRA_PATH", Uri.fromFile(f).toString());
            // No resolvable app gives a toast. A start that still fails is caught below and offers
            // the text reader instead.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            // Offer the text reader only for files up to 20 MB
            if (clone.getFileSize() <= (1024 * 1024 * 20)) {
                final Metadata target = clone;
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceIdsPrimary.error)
                        .setMessage(ResourceIdsPrimary.openAsTextPrompt)
                        .setPositiveButton(activity.getResources().getString(ResourceIdsPrimary.openAsText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    showTextReader(target);
                                } catch (Exception e) {
                                    Utils.logThrowable(e);
                                } finally {
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton(ResourceIdsPrimary.close, null)
                        .create().show();
            } else {
                Toast.makeText(activity, ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * For Samba, external storage, FTP and SFTP, the local HTTP server is started for this file
     * first, so the share URL can be fetched by another app. For other protocols the client's
     * share URL is used directly. When getShareUrl reports failure, nothing is shown.
     */
    public void openStreaming(Context context, Metadata metadata) {
        try {
            if (serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSamba
                    || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeExternalStorage
                    || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeFTP
                    || serverInfo.getProtocol() == StorageProtocol.ProtocolTypeSFTP
            ) {
                // The background service flag is raised before the HTTP server starts serving the
                // file.
                BackgroundService.transferActive = true;
                HttpServerManager httpServer = HttpServerManager.getInstance();
                httpServer.start(context, serverInfo, metadata);
            }

            Result2<String> fileUrl = MetadataHelper.getFileClient(activity, serverInfo, null).getShareUrl(metadata);
            if (fileUrl.success)
            {
                Uri uri =  Uri.parse(fileUrl.data);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // setDataAndTypeAndNormalize lowercases the URI scheme and the MIME type before
                // the intent is sent.
                intent.setDataAndTypeAndNormalize(uri, Utils.getMimeType(metadata.getName()));
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(activity)
                    .setTitle(ResourceIdsPrimary.notice)
                    .setMessage(ResourceIdsPrimary.noVideoPlayer)
                    .setPositiveButton(ResourceIdsPrimary.installVlc, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // VLC
                            String videoUrl = "org.videolan.vlc";
                            Uri uri = Uri.parse("market://details?id=" + videoUrl);
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException ex) {
                                Utils.logThrowable(ex);
                            }
                        }
                    })
                    .setNegativeButton(ResourceIdsPrimary.installMxPlayer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // MX Player
                            String videoUrl = "com.mxtech.videoplayer.ad";
                            Uri uri = Uri.parse("market://details?id=" + videoUrl);
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            } catch (ActivityNotFoundException ex) {
                                Utils.logThrowable(ex);
                            }
                        }
                    })
                    .setNeutralButton(ResourceIdsPrimary.close, null)
                    .create().show();
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Zips the given files into the current folder. Name rules: a null or empty name becomes
     * "Archive.zip", and a name without a zip extension gets ".zip" added. For example, "photos"
     * in "/sdcard/Docs" gives "/sdcard/Docs/photos.zip", and "a.zip" stays as is.
     */
    public void compressFiles(List<Metadata> files, final String archiveName) {
        hideProgressQuietly();
        BackgroundTasks.runTask(
                new BackgroundTasks.Callback() {
                    // Runs once the background work ends. When hosted by a folder list, it leaves
                    // selection mode and reloads, so the new zip shows up.
                    @Override
                    public void onComplete() {
                        hideProgress();
                        if (fragment instanceof FolderListFragment) {
                            FolderListFragment folderListFragment = (FolderListFragment) fragment;
                            folderListFragment.exitSelectMode();
                            folderListFragment.reloadFolder();
                        }
                    }

                    @Override
                    public void runInBackground() {
                        // The entry listener does nothing, so no per-entry progress is reported.
                        ArchiveExtractor archive = new ArchiveExtractor(new ArchiveExtractor.ExtractListener() {
                            @Override
                            public void onEntry(String entry) {
                            }
                        });
                        List<String> filePaths = new ArrayList<>();
                        for (Metadata metadata : files) {
                            filePaths.add(metadata.getPath());
                        }
                        String entryName = archiveName;
                        if (Utils.isNullOrEmpty(entryName)) {
                            entryName = "Archive.zip";
                        }
                        if (!isZipName(entryName)) entryName = entryName + ".zip";
                        // Adds a slash only when the folder path lacks one, so "/sdcard/" and
                        // "/sdcard" both yield "/sdcard/photos.zip".
                        String zipFile = (currentFolder.getPath().endsWith("/")) ? currentFolder.getPath() + entryName : currentFolder.getPath() + "/" + entryName;
                        // The folder path, normalized to end in a slash like the zip path, is
                        // passed as the second argument to createZip.
                        archive.createZip(filePaths, currentFolder.getPath().endsWith("/") ? currentFolder.getPath() : currentFolder.getPath() + "/", zipFile);
                    }
                }
        );
    }

    public void openWith(Metadata metadata) {
        openExternally(metadata);
    }

    public void decompressFile(Metadata metadata) {
        decompressWithEncoding(metadata, null);
    }


    /**
     * The password is null on the first attempt and is set when retried from the password dialog.
     * The encoding comes from the CURRENT_DECOMPRESS_ENCODING preference. When that is empty, it
     * is detected from the archive on the calling thread before the task starts. Extraction always
     * targets the current folder.
     */
    public void decompressWithEncoding(final Metadata archive, final String password) {
        hideProgressQuietly();
        final String archivePath = archive.getPath();
        final String outputFolder = currentFolder.getPath().endsWith("/") ? currentFolder.getPath() : currentFolder.getPath() + "/";
        String decompressEncoding = AppPreferences.getStringPref(fragment.getContext(), "CURRENT_DECOMPRESS_ENCODING");
        if (Utils.isNullOrEmpty(decompressEncoding)) {
            // No encoding chosen: detect it from the archive, falling back to UTF-8
            ArchiveExtractor extractor = new ArchiveExtractor(FileActions::ignore);
            decompressEncoding = extractor.detectFileNameEncoding(archivePath);
            if (Utils.isNullOrEmpty(decompressEncoding)) {
                decompressEncoding = "UTF-8";
            }
        }
        final String charsetName = decompressEncoding;
        BackgroundTasks.runTask(
                new BackgroundTasks.Callback() {
                    // Set in runInBackground and read in onComplete. Keeping it on the callback
                    // object links the failed extraction to the password prompt.
                    private boolean needPassword = false;
                    @Override
                    public void onComplete() {
                        hideProgress();
                        if (needPassword) {
                            showPasswordDialog(archive);
                        } else {
                            refreshParent();
                        }
                    }

                    @Override
                    public void runInBackground() {
                        ArchiveExtractor archive = new ArchiveExtractor(new ArchiveExtractor.ExtractListener() {
                            @Override
                            public void onEntry(String entry) {
                            }
                        });
                        // The value "Automatic" leaves the extractor's own charset untouched; any
                        // other name is applied as given.
                        if (!"Automatic".equals(charsetName)) archive.charset = charsetName;
                        if (password != null) {
                            archive.password = password;
                        }
                        // Only a NeedPassword status leads to the password dialog. Any other
                        // failure just reloads the folder. Because the dialog calls this method
                        // again with the typed password, the prompt returns for as long as the
                        // extractor keeps reporting NeedPassword.
                        if (!archive.extract(archivePath, outputFolder)) {
                            if (archive.status == ArchiveExtractor.ExtractStatus.NeedPassword) {
                                this.needPassword = true;
                            }
                        }
                    }
                }
        );
    }

    /**
     * No-op entry listener used by the encoding detection.
     */
    private static void ignore(String s) {
    }

    /**
     * "backup.zip" passes, while "backup.tar" fails and so becomes "backup.tar.zip" in
     * compressFiles.
     */
    private boolean isZipName(String filename) {
        return Utils.hasExtension(filename, new String[]{"zip"});
    }

    private void hideProgress() {
        if (fragment instanceof FolderListFragment) {
            FolderListFragment folderListFragment = (FolderListFragment) fragment;
            folderListFragment.hideLoading();
        }
    }

    private void hideProgressQuietly() {
        if (fragment instanceof FolderListFragment) {
            FolderListFragment folderListFragment = (FolderListFragment) fragment;
            folderListFragment.hideLoadingQuietly();
        }
    }

    /**
     * Like openExternally, but it takes an already local copy (metadata) together with its remote
     * counterpart. There is no /fake_home mapping and no APK branch. For network servers, a
     * FileWatcher is registered on the local path just before the app starts. Later changes to
     * that file are then uploaded to the remote file's parent by uploadUpdatedFile.
     */
    public void openWithUpdate(Metadata remote, final Metadata metadata) {
        if (activity == null || Utils.isNullOrEmpty(remote.getPath())) return;
        try {
            String path = metadata.getPath();
            File f = new File(path);
            if (!f.exists()) {
                Toast.makeText(activity, ResourceIdsPrimary.fileNotFound, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = Utils.getMimeType(metadata.getName());

            String packageName = activity.getApplicationContext().getPackageName();
            String authority = packageName + ".provider";
            Uri uri;
            uri = (new Uri.Builder()).scheme("content").authority(authority).path(path).build();

            if (mime == null) {
                intent.setDataAndType(uri, "*/*");
            } else {
                intent.setDataAndType(uri, mime);
            }
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            intent.addFlags(flags);
            intent.putExtra("EXTRA_PATH", Uri.fromFile(f).toString());
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // Upload the local copy back to the server when it changes
                if (AppHelper.isNetworkProtocol(serverInfo)) {
                    FileWatcher.getInstance().watch(
                            path,
                            serverInfo,
                            remote,
                            (localCopy, srv, rem) -> uploadUpdatedFile(localCopy, srv, rem)
                    );
                }
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {
            if (metadata.getFileSize() <= (1024 * 1024 * 20)) {
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceIdsPrimary.error)
                        .setMessage(ResourceIdsPrimary.openAsTextPrompt)
                        .setPositiveButton(activity.getResources().getString(ResourceIdsPrimary.openAsText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    showTextReader(metadata);
                                } catch (Exception e) {
                                    Utils.logThrowable(e);
                                } finally {
                                    dialog.dismiss();
                                }
                            }
                        }).setNegativeButton(ResourceIdsPrimary.close, null)
                        .create().show();
            } else {
                Toast.makeText(activity, ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Checks run in order: text (or a forced text editor), then archive (encoding dialog), then
     * HTML (choice dialog), then any other app. Exceptions are only logged, so a failure leaves
     * the screen unchanged.
     */
    private void openFile(Metadata metadata) {
        try {
            if (Utils.isText(metadata.getName()) || viewerMode == ViewerMode.TextEditor) {
                showTextReader(metadata);
            } else if (Utils.isArchive(metadata.getName())) {
                showTextEncodingDialog(metadata);
            } else if (Utils.isHtml(metadata.getName())) {
                showOpenWithDialog(metadata);
            } else {
                openExternally(metadata);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Row meaning depends on whether a last encoding exists. With one, the rows are [auto, auto
     * (last), other]; without one, they are [auto, other], so row 1 opens the charset sheet. Row 0
     * clears the current encoding, which makes decompressWithEncoding detect the charset itself.
     */
    private void onEncodingChosen(Metadata finalMetadata, boolean finalHasLastEncoding, String finalLastEncoding, DialogInterface dialog, int which) {
        if (which == 0) {
            AppPreferences.putStringPref(fragment.getContext(), "CURRENT_DECOMPRESS_ENCODING", "");
            decompressFile(finalMetadata);
        } else if (which == 1 && finalHasLastEncoding) {
            AppPreferences.putStringPref(fragment.getContext(), "CURRENT_DECOMPRESS_ENCODING", finalLastEncoding);
            decompressFile(finalMetadata);
        } else {
            final List<ChoiceSheetFragment.Choice> items = new ArrayList<>();
            Map<String, Charset> charsetMap
                    = Charset.availableCharsets();
            // Charset.availableCharsets returns a map sorted by canonical name, so the sheet lists
            // charsets in that order.
            for (Charset charset : charsetMap.values()) {
                ChoiceSheetFragment.Choice choice = new ChoiceSheetFragment.Choice();
                choice.setName(charset.displayName());
                choice.setValue(charset.name());
                items.add(choice);
            }

            ChoiceSheetFragment choiceSheetFragment = new ChoiceSheetFragment();
            choiceSheetFragment.setItems(items);
            choiceSheetFragment.setType(101);
            choiceSheetFragment.setListener(new ChoiceSheetFragment.ChoiceListener() {
                @Override
                public void onChoiceSelected(int pos, ChoiceSheetFragment.Choice choice) {
                    if (choice == null) {
                        return;
                    }
                    // The choice's value is the charset name. UTF-8 becomes the current encoding
                    // but is never saved as the last one, so the shortcut row keeps the previous
                    // non-UTF-8 pick.
                    String encoding = (String) choice.getValue();
                    AppPreferences.putStringPref(fragment.getContext(), "CURRENT_DECOMPRESS_ENCODING", encoding);
                    if (!encoding.equalsIgnoreCase("UTF-8")) {
                        AppPreferences.putStringPref(fragment.getContext(), "LAST_DECOMPRESS_ENCODING", encoding);
                    }
                    decompressFile(finalMetadata);
                }
            });
            choiceSheetFragment.show(activity.getSupportFragmentManager(), "ItemPickerFragment");
        }
    }

    /**
     * Buttons are placed against their usual roles: the positive button cancels and the negative
     * one opens the file in another app. With nothing saved under a zh-CN default locale,
     * "GB18030" is offered as the shortcut row. Any other locale gets only the auto and other
     * rows.
     */
    private void showTextEncodingDialog(final Metadata metadata) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ResourceIdsPrimary.decompressTitle)
                .setIcon(ViewIds.archiveIcon)
                .setPositiveButton(ResourceIdsPrimary.cancel, null)
                .setNegativeButton(ResourceIdsPrimary.openWith, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openExternally(metadata);
                    }
                });
        String autoText = activity.getResources().getString(ResourceIdsPrimary.decompress);
        String lastEncoding = AppPreferences.getStringPref(fragment.getContext(), "LAST_DECOMPRESS_ENCODING");
        if (Utils.isNullOrEmpty(lastEncoding)) {
            Locale locale = Locale.getDefault();
            if (locale.getLanguage().equalsIgnoreCase("zh") && locale.getCountry().equalsIgnoreCase("CN")) {
                lastEncoding = "GB18030";
            }
        }
        boolean hasLastEncoding = !Utils.isNullOrEmpty(lastEncoding);
        String otherEncoding = autoText + " (" + activity.getResources().getString(ResourceIdsPrimary.otherEncoding) + ")...";
        final String finalLastEncoding = lastEncoding;
        String[] options;
        if (hasLastEncoding) {
            options = new String[] {
                    autoText,
                    autoText + " (" + lastEncoding + ")",
                    otherEncoding
            };
        } else {
            options = new String[] {
                    autoText,
                    otherEncoding
            };
        }
        String currentEncoding = AppPreferences.getStringPref(fragment.getContext(), "TEXT_ENCODING");

        final boolean finalHasLastEncoding = hasLastEncoding;
        builder.setItems(options,  (dialog, which) -> onEncodingChosen(
                metadata,
                finalHasLastEncoding,
                finalLastEncoding,
                dialog,
                which)).create().show();
    }

    /**
     * The video player receives the whole listing, not only videos, unlike the gallery and the
     * playlist, which filter by type.
     */
    private void showVideoPlayer(Metadata metadata) {
        VideoPlayerDialog videoPlayer = new VideoPlayerDialog();
        videoPlayer.setServerInfo(serverInfo);
        videoPlayer.setSelectedMetadata(metadata);
        videoPlayer.setMetadataList(fileList);
        videoPlayer.setFolderMetadata(currentFolder);
        videoPlayer.show(fragment.getParentFragmentManager(), "VideoPlayerFragment");
    }

    /**
     * Reuses the credentials layout with the save checkbox and username field hidden. OK retries
     * extraction with whatever was typed; an empty field sends "" rather than null. Cancel leaves
     * the archive unextracted.
     */
    private void showPasswordDialog(final Metadata metadata) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(StringIds.credentialsDialog, null);
        TextView message = (TextView) view.findViewById(ViewIds2.messageText);
        message.setText(ResourceIdsPrimary.enterPassword);
        final CheckBox saveSwitch = (CheckBox) view.findViewById(ViewIds2.saveCheck);
        saveSwitch.setVisibility(View.GONE);
        EditText usernameField = (EditText) view.findViewById(ViewIds2.usernameInput);
        usernameField.setVisibility(View.GONE);
        final EditText passwordField = (EditText) view.findViewById(ViewIds2.passwordInput);
        // Password variation masks the characters, and no-suggestions keeps them out of the
        // keyboard's suggestion strip.
        passwordField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("")
                .setView(view)
                .setPositiveButton(ResourceIdsPrimary.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordField.getText().toString();
                        decompressWithEncoding(metadata, password);
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        // Forces the soft keyboard open once the password field gains focus.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        alertDialog.show();
    }


    /**
     * Reloads the folder list whatever the arguments are. It serves as the text editor's callback.
     */
    private void refreshFragment(final Metadata metadata, Boolean refresh) {
        if (fragment != null && fragment instanceof FolderListFragment) {
            ((FolderListFragment) fragment).reloadFolder();
        }
    }

    /**
     * Builds a throwaway playlist from the listing's audio files. The notification and service
     * handling match playPlaylist. itemIndex counts only audio entries, so it matches positions in
     * the playlist. For example, [a.mp3, b.jpg, c.mp3] with c.mp3 tapped gives items [a, c] and
     * playing index 1.
     */
    private void playMusic(Metadata metadata) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (shouldRequestNotificationPermission(activity)) {
                requestNotificationPermission(activity);
                return;
            }
        }
        new PlaylistDao(activity).purgeTemporary();
        try {
            if (ActiveConnections.ready) {
                Intent intent = new Intent(activity, MusicService.class);
                activity.stopService(intent);
            }

            Playlist playlist = new Playlist();
            playlist.setTitle("Auto Generated Playlist");
            playlist.setCreatedByUser(false);
            playlist.setNowPlaying(true);

            if (fileList != null) {
                int itemIndex = 0;
                for (Metadata file : fileList) {
                    if (! Utils.isAudio(file.getName())) {
                        continue;
                    }
                    PlaylistItem item = new PlaylistItem();
                    item.setServer(serverInfo);
                    item.setMetadata(file);
                    playlist.addItem(item);
                    // Matching uses Metadata.equals. If the tapped file matches no entry, the
                    // playing index is never set here.
                    if (file.equals(metadata)) {
                        playlist.setPlayingItemIndex(itemIndex);
                    }
                    itemIndex++;
                }
            } else {
                PlaylistItem item = new PlaylistItem();
                item.setServer(serverInfo);
                item.setMetadata(metadata);
                playlist.addItem(item);
            }

            // A listing with no audio names gives an empty playlist, and the method returns
            // without starting the player.
            if (playlist.getItems().isEmpty()) return;
            ActiveConnections.currentConnection = playlist;
            Intent intent = new Intent();
            intent.setClass(activity, MusicPlayerActivity.class);
            activity.startActivity(intent);

        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Collects the listing's images for the gallery. A file not among them, such as "scan.dat"
     * opened through the forced image viewer, is appended at the end. The selection index then
     * points at that last entry.
     */
    private void showPhotoGallery(Metadata metadata) {
        try {
            ArrayList<Metadata> photos = new ArrayList<>();
            if (fileList != null) {
                for (Metadata file : fileList) {
                    if (Utils.isImage(file.getName())) {
                        photos.add(file);
                    }
                }
            }
            if (photos.size() <= 0 || !photos.contains(metadata)) {
                photos.add(metadata);
            }

            ImageViewerFragment photoGalleryFragment = new ImageViewerFragment();
            photoGalleryFragment.setServerInfo(serverInfo);
            photoGalleryFragment.setSelectedMetadata(metadata);
            photoGalleryFragment.setMetadataList(photos);
            photoGalleryFragment.setFolderMetadata(currentFolder);
            int position = photos.indexOf(metadata);
            if (position < 0 || photos.size() <= 0) return;
            photoGalleryFragment.setSelectionIndex(position);
            // The gallery reports item actions back. Only a true needDelete reloads the parent
            // listing.
            photoGalleryFragment.setListener2(new FileActionDialogFragment.OnItemActionListener() {
                @Override
                public void onItemAction(Metadata metadata, Boolean needDelete) {
                    if (needDelete) {
                        refreshParent();
                    }
                }
            });
            photoGalleryFragment.show(activity.getSupportFragmentManager(), "PhotoGalleryFragment");
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * The editor gets the server and the current folder. Its callback reloads the folder list
     * through refreshFragment.
     */
    private void showTextReader(Metadata metadata) {
        TextEditorFragment textReaderFragment = new TextEditorFragment();
        textReaderFragment.setServerInfo(serverInfo);
        textReaderFragment.setSelectedMetadata(metadata);
        textReaderFragment.setFolderMetadata(currentFolder);
        textReaderFragment.setListener2((m, refresh) -> this.refreshFragment(m, refresh));
        textReaderFragment.show(activity.getSupportFragmentManager(), "TextReaderFragment");
    }

    private void refreshParent() {
        if (fragment instanceof FolderListFragment) {
            FolderListFragment folderListFragment = (FolderListFragment) fragment;
            folderListFragment.reloadFolder();
        }
    }

    /**
     * Row 0 opens the text reader and row 1 hands the file to another app; other indices do
     * nothing.
     */
    private void showOpenWithDialog(final Metadata metadata) {
        new AlertDialog.Builder(activity)
                .setTitle(ResourceIdsPrimary.openWith)
                .setItems(DrawableIds.openWithChoices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case 0:
                                showTextReader(metadata);
                                break;
                            case 1:
                                openExternally(metadata);
                                break;
                        }
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.cancel, null)
                .create().show();
    }

    /**
     * Copies a remote file into the local cache, then calls recoverListener with the cache
     * metadata. When needsUpdate says the cache is current, the callback runs immediately on the
     * calling thread. Otherwise a TransferTask copies into the cache's parent folder on the
     * "Local~InternalStorage" server while a progress dialog tracks it.
     */
    final void prepareLocalCopy(Metadata remote, Callback recoverListener) {
        ServerRepository serverList = new ServerRepository(fragment.getContext());
        ServerInfo localServer = serverList.getServerInfo("Local~InternalStorage");

        List<Metadata> files = new ArrayList<>();
        files.add(remote);

        Metadata cache = MetadataHelper.getLocalMetadata(fragment.getContext(), remote, serverInfo, false);
        final Metadata cachedFolder = cache.clone();
        // Derives the cache folder from the cache file. For example, ".../cache/docs/a.pdf" gives
        // the path ".../cache/docs" and the name "docs". With no separator (index -1), the full
        // path is kept and is only marked as a folder.
        int slashPos = FilenameUtils.indexOfLastSeparator(cachedFolder.getPath());
        if (slashPos >= 0 && slashPos < cachedFolder.getPath().length()) {
            String folderPath = cachedFolder.getPath().substring(0, slashPos);
            cachedFolder.setRawPath(folderPath);
            cachedFolder.setName(FilenameUtils.getName(folderPath));
        }
        cachedFolder.setFolder(true);

        TransferProgressDialog progressDialog = new TransferProgressDialog(activity);
        final Metadata finalCache = cache;
        TransferItem.Listener transferListener = new TransferItem.Listener() {
            @Override
            public void onUpdate(TransferItem task) {
                progressDialog.update(task);
            }

            @Override
            public void onFailed(TransferItem task, String message) {
                // The end of the transfer arrives here. A Finished state passes the cache metadata
                // to the callback, and Failed shows the transfer's message or a generic error. The
                // progress dialog is dismissed in both cases.
                final TransferItem.State state = task.getState();
                final Metadata finalRemote = finalCache;
                if (state == TransferItem.State.Finished) {
                    recoverListener.onResult(finalRemote);
                } else if (state == TransferItem.State.Failed) {
                    String errorMessage = activity.getString(ResourceIdsPrimary.transferFailed);
                    if (!Utils.isNullOrEmpty(message)) {
                        errorMessage = message;
                    }
                    Utils.showDialogAsync(
                            activity,
                            activity.getString(ResourceIdsPrimary.error),
                            errorMessage);
                }
                progressDialog.dismiss();
            }
        };

        boolean needs = MetadataHelper.getFileClient(activity, serverInfo).needsUpdate(remote, cache);
        if (needs) {
            TransferTask transferTask = new TransferTask(activity, serverInfo, files, localServer, cachedFolder);
            transferTask.setListener(transferListener);
            progressDialog.setListener(transferTask);
            transferTask.start();
            progressDialog.show();
        } else {
            recoverListener.onResult(cache);
        }
    }

    /**
     * Decides whether open needs the "open with" dialog. Any name matching one of these type
     * checks counts as known.
     */
    private boolean isKnownType(Metadata metadata) {
        String fileName = metadata.getName();
        return Utils.isImage(fileName) || Utils.isAudio(fileName) || Utils.isVideo(fileName) || Utils.isText(fileName)
                || Utils.isArchive(fileName) || Utils.isHtml(fileName) || Utils.isApk(fileName) || Utils.isEpub(fileName)
                || Utils.isSubtitle(fileName) || Utils.isSpreadsheet(fileName) || Utils.isPdf(fileName) || Utils.isPresentation(fileName)
                || Utils.isWord(fileName) || Utils.isRtf(fileName) || Utils.isNumbers(fileName) || Utils.isPages(fileName)
                || Utils.isKeynote(fileName);
    }

    /**
     * canRequestPackageInstalls reports whether this app may install packages. If it may, the APK
     * is sent to the installer through the same provider URI form as openExternally, with read
     * access only. Otherwise the unknown-sources settings page for this package opens, and the
     * user has to open the APK again after allowing it.
     */
    private void installApk(String path) {
        PackageManager pm = activity.getPackageManager();
        boolean allowInstall = pm.canRequestPackageInstalls();
        if (allowInstall) {
            Intent apkIntent = new Intent(Intent.ACTION_VIEW);

            String packageName = activity.getApplicationContext().getPackageName();
            String authority = packageName + ".provider";
            Uri uri;

            uri = (new Uri.Builder())
                    .scheme("content")
                    .authority(authority)
                    .path(path)
                    .build();

            apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            apkIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(apkIntent);
        } else {
            Uri packageUri = Uri.parse("package:" + activity.getApplicationContext().getPackageName());
            Intent permission_intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
            activity.startActivity(permission_intent);
        }
    }

    /**
     * Shown for remote archives. Download copies the cached file into the public Downloads folder
     * and shows a toast. Open with copies the file and then hands it to another app. Cancel does
     * nothing. The dialog is dismissed as soon as the copy starts, not when it ends.
     */
    private void confirmDownload(final Metadata metadata) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ResourceIdsPrimary.notice)
                .setMessage(ResourceIdsPrimary.downloadArchivePrompt)
                .setPositiveButton(ResourceIdsPrimary.download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            prepareLocalCopy(metadata, new Callback() {
                                @Override
                                public void onResult(Object r) {
                                    File src = new File(((Metadata) r).getPath());
                                    File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    try {
                                        // A copy failure is only logged; the success toast appears
                                        // only after copyToDirectory returns.
                                        FileHelper.copyToDirectory(src, dst);
                                        String message = String.format(activity.getResources().getString(ResourceIdsPrimary.downloadedFormat), metadata.getName());
                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                    } catch (IOException ex) {
                                        Utils.logThrowable(ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Utils.logThrowable(ex);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(ResourceIdsPrimary.openWith, new OpenAfterPrepareListener(this, metadata))
                .setNeutralButton(ResourceIdsPrimary.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Archives go through the download dialog. Other files are copied locally first. The callback
     * ignores its result and passes the original remote metadata to openFile, whose openExternally
     * branch maps it back to the cache path.
     */
    private void prepareAndOpen(Metadata metadata) {
        try {
            if (Utils.isArchive(metadata.getName())) {
                confirmDownload(metadata);
            } else {
                prepareLocalCopy(metadata, new Callback() {
                    @Override
                    public void onResult(Object r) {
                        openFile(metadata);
                    }
                });
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    /**
     * Handles the "open with" button of the download dialog. It fills the cache through
     * prepareLocalCopy, then opens the file externally.
     */
    class OpenAfterPrepareListener implements DialogInterface.OnClickListener {

        final FileActions outer;
        final Metadata metadata;

        OpenAfterPrepareListener(FileActions outer, Metadata metadata) {
            this.outer = outer;
            this.metadata = metadata;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                outer.prepareLocalCopy(metadata, new OpenCallback(this));
            } catch (Exception e) {
                Utils.logThrowable(e);
            } finally {
                dialog.dismiss();
            }
        }

        /**
         * Reaches the outer FileActions through its parent listener. The cache metadata it
         * receives is ignored, because openExternally derives the cache path again from the remote
         * metadata.
         */
        class OpenCallback implements Callback {

            final OpenAfterPrepareListener parent;

            OpenCallback(OpenAfterPrepareListener parent) {
                this.parent = parent;
            }

            @Override
            public void onResult(Object r) {
                parent.outer.openExternally(parent.metadata);
            }
        }
    }

    /**
     * Called by the FileWatcher with the changed local copy. It uploads that copy into the remote
     * file's parent folder through the client for this instance's serverInfo field. Returns true
     * only on a successful upload; failures and exceptions are logged and give false.
     */
    private boolean uploadUpdatedFile(
            String localCopy,
            ServerInfo serverInfo,
            Metadata metadata) {
        try {
            Utils.logDebug("Update file: " + localCopy);
            Metadata localFile = Metadata.createLocal(localCopy, false);
            Result2<Metadata> result = MetadataHelper.getFileClient(activity, this.serverInfo).upload(localFile, metadata.getParent(), null);
            if (result.success) {
                Utils.logDebug("Upload succ.");
                return true;
            } else {
                Utils.logDebug("Failed to upload: " + result.error);
            }
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
        return false;
    }
}

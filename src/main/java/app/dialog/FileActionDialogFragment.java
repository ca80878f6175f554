/*
 * Base dialog fragment for acting on a selected remote file: callers fill it through setters with
 * server info, the folder, the selection, the list and a listener, and its protected helpers open
 * or share a local file through a chooser and switch the dialog into and out of fullscreen. Only
 * the server info and folder metadata survive recreation, saved in onSaveInstanceState and
 * restored in onViewCreated. The fullscreen helpers reach into both the dialog window and the
 * fragment's view, so they need the view to exist, and the fullscreen flag they share drives
 * toggleFullscreen.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.Utils;

import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.ViewIds2;

import app.prefs.ThemeUtils;

import com.alrinex.fileexplorer.Metadata;
import com.alrinex.fileexplorer.ServerInfo;

import java.io.File;
import java.util.List;

public class FileActionDialogFragment extends DialogFragment {

    protected OnItemActionListener listener;
    /**
     * Records whether enterFullscreen was applied last; it starts false, so the first toggle
     * enters fullscreen.
     */
    protected boolean fullscreen;
    protected ServerInfo serverInfo;
    protected Metadata selectedMetadata;
    protected Metadata folderMetadata;
    protected List<Metadata> metadataList;
    protected int selectionIndex;

    public FileActionDialogFragment() {
        super();
        // Applies the dialog style from resources at construction, before any dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogStyle);
    }

    /**
     * Opens an existing local file with a chooser of viewers; a missing file shows a toast, no
     * matching app shows another toast, and any other exception is only logged.
     */
    protected void openFile(String filePath, String contentType) {
        try {
            File file = new File(filePath);
            if (file.exists()) {

                // use the app's FileProvider authority
                String myPackage = getActivity().getApplicationContext().getPackageName() + ".provider";
                Intent viewIntent = new Intent();

                // The content URI uses the absolute file path as its path under the package name
                // plus .provider authority, so for /data/x.txt the URI path is /data/x.txt.
                Uri uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(myPackage)
                        .path(filePath)
                        .build();

                viewIntent.setAction(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, contentType);
                // Grants the chosen viewer both read and write access to the content URI for this
                // intent.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Also passes the plain file URI, as a string, in the EXTRA_PATH extra.
                viewIntent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());

                getActivity().getPackageManager();
                startActivity(Intent.createChooser(viewIntent, getResources().getText(ResourceIdsPrimary.openWithTitle)));

            } else {
                Toast.makeText(getActivity(), ResourceIdsPrimary.fileNotFound, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Utils.logThrowable(ex);
        }
    }

    public void setFolderMetadata(Metadata folderMetadata) {
        this.folderMetadata = folderMetadata;
    }

    public void setSelectedMetadata(Metadata selectedMetadata) {
        this.selectedMetadata = selectedMetadata;
    }

    public void setMetadataList(List<Metadata> metadataList) {
        this.metadataList = metadataList;
    }

    public void setListener2(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is requested here because window features can only be requested before
        // the dialog's content is set; a dialog without a window skips the request.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only server info and folder metadata are saved, each only when non-null; the selection,
        // list, index and listener are not saved and stay at their defaults after recreation
        // unless set again.
        if (serverInfo != null) {
            outState.putParcelable("serverInfo", serverInfo);
        }
        if (folderMetadata != null) {
            outState.putParcelable("folderMetadata", folderMetadata);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores each saved value only when it is present, so a missing entry never overwrites a
        // value already set through the setters.
        if (savedInstanceState != null) {
            Metadata metadata = savedInstanceState.getParcelable("folderMetadata");
            if (metadata != null) {
                folderMetadata = metadata;
            }
            ServerInfo tempServerInfo = savedInstanceState.getParcelable("serverInfo");
            if (tempServerInfo != null) {
                serverInfo = tempServerInfo;
            }
        }
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    /**
     * Shares an existing local file through a chooser, using ACTION_SEND with the content URI as
     * EXTRA_STREAM and read permission only. A missing file shows a toast, and
     * ActivityNotFoundException is the only exception caught.
     */
    protected void shareFile(String filePath, String contentType) {
        try {
            File file = new File(filePath);
            if (file.exists()) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.setType(contentType);

                // use the app's FileProvider authority
                String myPackage = getActivity().getApplicationContext().getPackageName() + ".provider";
                Uri uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(myPackage)
                        .path(filePath)
                        .build() ;

                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

                sendIntent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());

                Intent shareIntent = Intent.createChooser(sendIntent, getResources().getText(ResourceIdsPrimary.shareWithTitle));
                startActivity(shareIntent);

            } else {
                Toast.makeText(getActivity(), ResourceIdsPrimary.fileNotFound, Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), ResourceIdsPrimary.noAppFound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches between the two modes based on the shared fullscreen flag.
     */
    protected void toggleFullscreen() {
        if (fullscreen) {
            exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    /**
     * In a light theme the status bar stays visible but transparent, with dark icons, while a dark
     * theme also hides it through SYSTEM_UI_FLAG_FULLSCREEN. Both themes hide navigation with
     * sticky immersive behaviour. The top bar is hidden and the flag is set even when there is no
     * dialog window, and getView must be non-null.
     */
    protected void enterFullscreen() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            final View rootView = getDialog().getWindow().getDecorView();
            int visibility;
            if (ThemeUtils.isLightTheme(getActivity())) {
                getDialog().getWindow().setStatusBarColor(Color.TRANSPARENT);
                visibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                visibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            rootView.setSystemUiVisibility(visibility);
        }
        getView().findViewById(ViewIds2.topBar).setVisibility(View.GONE);
        fullscreen = true;
    }

    /**
     * Sets the title text only if the current view contains that TextView.
     */
    protected void setTitle(String title) {
        TextView mediaTitleTextView = getView().findViewById(ViewIds2.titleTextView);
        if (mediaTitleTextView != null) {
            mediaTitleTextView.setText(title);
        }
    }

    /**
     * Keeps the layout flags so content stays laid out behind the system bars and drops the hide
     * flags, which brings the bars back. It then shows the top bar again and clears the flag.
     */
    protected void exitFullscreen() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            final View rootView = getDialog().getWindow().getDecorView();
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            rootView.setSystemUiVisibility(visibility);
        }
        getView().findViewById(ViewIds2.topBar).setVisibility(View.VISIBLE);
        fullscreen = false;
    }

    /**
     * Callback taking a metadata item and a Boolean; setListener2 stores the instance in listener.
     */
    public interface OnItemActionListener {
        void onItemAction(Metadata metadata, Boolean action);
    }
}

/*
 * Shows a QR code in a dialog for one of two modes, set in mode before the view is created. In
 * Login mode it makes a random token, encodes a URL containing it into a temporary PNG via Kit,
 * and shows that image. A Timer then polls /ws/chkqr with the token every 5 seconds until the
 * login is confirmed or the retries run out. On confirmation it dismisses and passes the response
 * to callback. In Share mode it needs serverInfo, encodes that server's configuration into the QR
 * URL, and does not poll.
 */
package account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.ResourceIdsPrimary;
import app.common.StorageProtocol;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.promo.ApiClient;
import app.util.Utils;

import com.alrinex.fileexplorer.ServerInfo;
import com.alrinex.ndklibs.Kit;

import app.prefs.StoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import app.storage.ServerConfigCodec;

public class QrCodeDialogFragment extends DialogFragment {
    public enum QrMode {
        Login,
        Share // 共享
    }

    /**
     * These public fields are read in onViewCreated, so the caller must set them before the dialog
     * is shown.
     */
    public QrMode mode = QrMode.Login;
    public ServerInfo serverInfo = null;
    public ResultCallback callback = null;

    private Timer pollTimer = null;
    /**
     * Decremented once per poll. Starting from 20 with a 5 second period, requests go out on ticks
     * 1 to 19 (5 to 95 seconds), and the 20th tick, at 100 seconds, stops the timer and dismisses.
     */
    private int retryCount = 20;
    /**
     * Created by showLoginQr and sent with every poll, so the server can match the scanned code to
     * this dialog.
     */
    private String token = "";
    /**
     * Makes sure the confirmation path, and so the callback, runs at most once, even if several
     * polls finish after the login is confirmed.
     */
    private boolean loginConfirmed = false;

    private void onCloseClicked(View v) {
        this.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(StringIds.fragmentQrCode, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops any further poll after the fragment is destroyed.
        if (this.pollTimer != null) {
            try {
                this.pollTimer.cancel();
                this.pollTimer = null;
            } catch (Exception e) {

            }
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = this.requireContext();

        ImageButton closeButton = (ImageButton) view.findViewById(ViewIds2.qrCloseButton);
        closeButton.setOnClickListener(this::onCloseClicked);

        if (AppHelper.isTvOrTablet(context)) {
            closeButton.setVisibility(View.GONE);
        }

        // Share mode without serverInfo has nothing to encode, so the dialog closes.
        if (mode == QrMode.Share) {
            if (serverInfo == null) {
                this.dismiss();
                return;
            }

            TextView connDesc = (TextView) view.findViewById(ViewIds2.qrDescriptionText);
            connDesc.setText(getString(ResourceIdsPrimary.shareConnectionLabel) + " " + serverInfo.getName());

            showShareQr();
        } else if (mode == QrMode.Login) {
            showLoginQr();

            pollTimer = new Timer();
            // The first poll runs after 5 seconds and then every 5 seconds, on the Timer's own
            // thread rather than the main thread.
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    pollLoginStatus();
                }
            }, 5 * 1000, 5 * 1000);
        }
    }

    private void pollLoginStatus() {
        this.retryCount--;
        if (this.retryCount <= 0) {
            Timer timer = this.pollTimer;
            if (timer != null) {
                timer.cancel();
            }
            this.pollTimer = null;
            // Dismissal is routed through BackgroundTasks.runAction instead of being called
            // directly from the timer thread.
            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }

        // Falls back to "android" only when reading DEVICE_NAME throws.
        String hostname = "android";
        try {
            hostname = Settings.Global.getString(this.getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception ignore) {

        }
        final String host = hostname;

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            private Map<String, Object> result;

            @Override
            public void runInBackground() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("token", token);
                    params.put("host", host);
                    params.put("viaapp", "OFANDROID");
                    result = ApiClient.request(getContext(), "/ws/chkqr", params);
                } catch (Exception e) {
                    Utils.logThrowable(e);
                }
            }

            @Override
            public void onComplete() {
                // A failed request leaves result null, and this tick then waits for the next one.
                if (result == null) {
                    return;
                }

                boolean confirmed = false;
                boolean success = true;
                int errorCode = -1;

                Object succObj = result.get("succ");
                // Success requires a Boolean true under succ. The errorCode is used only when it
                // is an Integer, and is -1 otherwise.
                if (succObj instanceof Boolean && (Boolean) succObj) {
                    success = true;
                } else {
                    success = false;

                    Object errorCodeObj = result.get("errorCode");
                    errorCode = errorCodeObj instanceof Integer ? (int) errorCodeObj : -1;
                }

                // Error code 11050 counts as confirmed, just like success. For example, {succ:
                // false, errorCode: 11050} confirms the login.
                if (success || errorCode == 11050) {
                    confirmed = true;
                }

                if (confirmed && !loginConfirmed) {
                    loginConfirmed = true;
                    // Setting -1 means any tick already queued drops to 0 or below and takes the
                    // stop path instead of sending a request.
                    retryCount = -1;
                    // an earlier poll may already have stopped the timer
                    if (pollTimer != null) {
                        pollTimer.cancel();
                        pollTimer = null;
                    }

                    // The dialog is dismissed before the callback receives the response.
                    dismiss();

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // The no-title feature has to be requested before the dialog's content is set, which
            // is why it is done here.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * Each call makes a new token, so an earlier code no longer matches the polls. cn is "1" when
     * AccountUtils.isOverseas returns true and "0" otherwise.
     */
    private void showLoginQr() {
        try {
            Context context = this.requireContext();
            this.token = UUID.randomUUID().toString();

            String cn = "0";
            if (AccountUtils.isOverseas(context)) {
                cn = "1";
            }
            String qrcodeUrl = "http://owlfiles/qrcode?tk=" + token + "&from=OFANDROID&cn=" + cn;

            // Both modes use the same temporary file name. Deleting it first means the exists()
            // check reflects this write, not an older image.
            String qrcodeSavePath = StoragePaths.getTempPath(context) + "_temp_qr_.png";
            FileUtils.deleteQuietly(new File(qrcodeSavePath));

            Kit.writeQrcodePng(qrcodeSavePath, qrcodeUrl);

            File qrcodePng = new File(qrcodeSavePath);
            if (qrcodePng.exists()) {
                Drawable drawable = Drawable.createFromPath(qrcodeSavePath);
                if (drawable != null) {
                    // The image is shown only when the PNG was written and decoded. Any failure
                    // along the way is logged and leaves the image empty.
                    BackgroundTasks.runAction(() -> showLoginQrImage(drawable, qrcodeSavePath));
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void showShareQr() {
        try {
            Context context = this.requireContext();
            // serverInfo is serialized to JSON by ServerConfigCodec, with the constant as an
            // argument, then URL-base64 encoded into the si parameter.
            String url = "http://owlfiles/conn?si=" + UrlBase64Codec.encodeUrlBase64(ServerConfigCodec.toJson(context, serverInfo, 6234146L));

            String qrcodeSavePath = StoragePaths.getTempPath(context) + "_temp_qr_.png";
            FileUtils.deleteQuietly(new File(qrcodeSavePath));

            Kit.writeQrcodePng(qrcodeSavePath, url);

            File qrcodePng = new File(qrcodeSavePath);
            if (qrcodePng.exists()) {
                Drawable drawable = Drawable.createFromPath(qrcodeSavePath);
                if (drawable != null) {
                    BackgroundTasks.runAction(() -> showShareQrImage(drawable, qrcodeSavePath));
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    /**
     * Returns true for exactly seven protocol types: Samba, FTP, SFTP, Webdav, OwnCloud, S3 and
     * NFS.
     */
    public static boolean isRemoteProtocol(StorageProtocol protocol) {
        return protocol == StorageProtocol.ProtocolTypeSamba
                || protocol == StorageProtocol.ProtocolTypeFTP
                || protocol == StorageProtocol.ProtocolTypeSFTP
                || protocol == StorageProtocol.ProtocolTypeWebdav
                || protocol == StorageProtocol.ProtocolTypeOwnCloud
                || protocol == StorageProtocol.ProtocolTypeS3
                || protocol == StorageProtocol.ProtocolTypeNfs;
    }

    /**
     * The drawable was already decoded from the file, so the temporary PNG can be deleted once it
     * is on screen. showShareQrImage does the same.
     */
    private void showLoginQrImage(Drawable drawable, String qrcodeSavePath) {
        ImageView qrImageView = (ImageView) this.getView().findViewById(ViewIds2.qrImageView);
        qrImageView.setImageDrawable(drawable);

        FileUtils.deleteQuietly(new File(qrcodeSavePath));
    }

    private void showShareQrImage(Drawable drawable, String qrcodeSavePath) {
        ImageView qrImageView = (ImageView) this.getView().findViewById(ViewIds2.qrImageView);
        qrImageView.setImageDrawable(drawable);

        FileUtils.deleteQuietly(new File(qrcodeSavePath));
    }

    /**
     * Receives the /ws/chkqr response that confirmed the login. It is called at most once per
     * dialog, after dismissal.
     */
    public interface ResultCallback {
        void onResult(Map<String, Object> result);
    }
}

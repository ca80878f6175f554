/*
 * Full-screen camera scanner that reads QR codes and acts on two kinds of URL. One kind carries a
 * subscription token, which is sent to the server together with the account id. The other carries
 * an encoded server configuration, which is decoded and saved as a new server. handleResult routes
 * each code by its URL prefix, and every path that does not finish the activity calls
 * resumeCameraPreview, so scanning continues. The camera starts in onResume and stops in onPause.
 */
package com.alrinex.fileexplorer.purchase.account;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import account.AccountUtils;
import account.UrlBase64Codec;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.BackgroundTasks;
import app.promo.ApiClient;
import app.promo.PurchaseHelper;
import app.storage.ServerConfigCodec;
import app.storage.ServerRepository;
import app.storage.SettingsStore;
import app.util.Utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.alrinex.fileexplorer.ServerInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrcodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler
{
    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();// StatusBar Color
        window.setNavigationBarColor(ContextCompat.getColor(getBaseContext(), android.R.color.black));
        window.setStatusBarColor(getResources().getColor(android.R.color.black));

        setContentView(StringIds.activityQrcodeScanner);

        this.scannerView = findViewById(ViewIds2.scannerViewId);
        this.scannerView.setAutoFocus(true);

        // Only QR codes are decoded; other barcode formats are ignored.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        this.scannerView.setFormats(formats);
        this.scannerView.setAspectTolerance(0.5f);

        QrcodeScannerActivity qrcodeScannerActivity = this;
        ImageButton closeButton = findViewById(ViewIds2.closeButtonId);
        closeButton.setOnClickListener(v -> qrcodeScannerActivity.onCloseClicked(v));

        hideProgress();
    }

    @Override
    public void handleResult(Result rawResult) {
        Utils.logDebug("QRCode: " + rawResult.getText());
        try {
            String qrcodeString = rawResult.getText();
            if (qrcodeString.startsWith("http://owlfiles/qrcode")) {
                this.handleSubscribeUrl(qrcodeString);
            } else if (qrcodeString.startsWith("http://owlfiles/conn")) {
                this.handleConnectUrl(qrcodeString);
            } else {
                scannerView.resumeCameraPreview(this);
            }
        } catch (Exception ex) {
            // A malformed URL or query also resumes the preview instead of closing the activity.
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The result handler is set before the camera starts, so the first decoded frame has a
        // receiver.
        this.scannerView.setResultHandler(this);
        this.scannerView.startCamera();
    }

    private void hideProgress() {
        ProgressBar progressBar = (ProgressBar)findViewById(ViewIds2.progressBarId);
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        ProgressBar progressBar = (ProgressBar)findViewById(ViewIds2.progressBarId);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the code's region flag does not match this install; the preview resumes so that
     * another code can be scanned.
     */
    private void showHint() {
        TextView hintTextView = findViewById(ViewIds2.hintTextId);
        hintTextView.setText(ResourceIdsPrimary.hintRegionMismatch);

        scannerView.resumeCameraPreview(this);
    }

    private void onCloseClicked(View view) {
        try {
            if (scannerView != null) {
                scannerView.stopCamera();
            }
            finish();
        } catch (Exception ex) {

        }
    }

    /**
     * Reads tk, from and cn from the query; without both tk and from, scanning simply continues. A
     * cn other than "0" marks the code as cn-area, and the code is accepted only when that equals
     * AccountUtils.isOverseas: for example cn=1 is accepted only when isOverseas is true, and a
     * missing cn only when it is false.
     */
    private void handleSubscribeUrl(String subscribeUrlString) throws MalformedURLException {
        URL subscribeUrl = new URL(subscribeUrlString);
        String queryString = subscribeUrl.getQuery();
        String[] parameters = queryString.split("&");

        String tokenString = null;
        String fromString = null;
        boolean isCnArea = false;
        for (String parameter : parameters) {
            // A parameter without a value after "=" throws here, which handleResult catches before
            // resuming the preview.
            String paramKey = parameter.split("=")[0];
            String paramValue = parameter.split("=")[1];
            if (paramKey.equals("tk")) {
                tokenString = paramValue;
            } else if (paramKey.equals("from")) {
                fromString = paramValue;
            } else if (paramKey.equals("cn")) {
                isCnArea = !paramValue.equals("0");
            }
        }

        if (tokenString == null || fromString == null) {
            scannerView.resumeCameraPreview(this);
            return;
        }

        SettingsStore settingsStore = new SettingsStore(this);
        boolean needCnUid = AccountUtils.isOverseas(this);
        if (needCnUid && !isCnArea || !needCnUid && isCnArea) {
            QrcodeScannerActivity qrcodeScannerActivity = this;
            BackgroundTasks.runAction(()->{qrcodeScannerActivity.showHint();});
            return;
        }

        TextView hintTextView = findViewById(ViewIds2.hintTextId);
        hintTextView.setText("");
        showProgress();

        // Copied into a final local because tokenString is reassigned in the loop and so cannot be
        // captured by the inner class.
        final String tokenForRunnable = tokenString;
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            // Set by runInBackground; true makes onComplete resume the preview instead of
            // finishing the activity.
            boolean retry = false;

            @Override
            public void onComplete() {
                try {
                    hideProgress();

                    if (retry) {
                        scannerView.resumeCameraPreview(QrcodeScannerActivity.this);
                    } else {
                        QrcodeScannerActivity.this.finish();
                    }
                } catch (Exception ex) {
                    scannerView.resumeCameraPreview(QrcodeScannerActivity.this);
                }
            }

            @Override
            public void runInBackground() {
                try {
                    this.retry = false;
                    Map<String, String> request = new HashMap<>();
                    request.put("token", tokenForRunnable);
                    request.put("uid", String.valueOf(AccountUtils.getAccountId(QrcodeScannerActivity.this)));

                    Map<String, Object> response = ApiClient.request(QrcodeScannerActivity.this, "/ws/subqr", request);
                    Object succ = response.get("succ");
                    // Only a Boolean true under "succ" counts as success; the 4000 ms sleep delays
                    // the successful result by four seconds.
                    if (succ instanceof Boolean && (Boolean)succ) {
                        Thread.sleep(4000);
                    } else {
                        this.retry = true;
                    }
                } catch (Exception ex) {
                    this.retry = true;
                }
            }
        });
    }

    /**
     * Takes the value of the si parameter, decodes it with UrlBase64Codec and loads it into a new
     * ServerInfo.
     */
    private void handleConnectUrl(String connectUrlString) throws MalformedURLException {
        URL connectUrl = new URL(connectUrlString);
        String queryString = connectUrl.getQuery();
        String[] parameters = queryString.split("&");

        String infoString = "";
        for (String parameter : parameters) {
            String paramKey = parameter.split("=")[0];
            String paramValue = parameter.split("=")[1];
            if (paramKey.equals("si")) {
                infoString = paramValue;
            }
        }

        // An empty or missing si value resumes scanning.
        if (Utils.isNotEmpty(infoString)) {
            String decodedInfoString = UrlBase64Codec.decodeUrlBase64(infoString);
            final ServerInfo server = new ServerInfo();
            ServerConfigCodec.loadServerInfo(this, server, decodedInfoString, 6234146L);
            // A fresh random id and the removal of the sort id keep the imported server from
            // reusing the identity or position stored in the code.
            server.setId(UUID.randomUUID().toString());
            server.remove("SERVERINFO_SORT_ID");

            BackgroundTasks.runAction(new BackgroundTasks.Action() {
                @Override
                public void run() {
                    // When PurchaseHelper refuses another server, the purchase dialog opens and
                    // scanning resumes; otherwise the server is saved and the activity finishes.
                    boolean canAdd = PurchaseHelper.canAddServer(QrcodeScannerActivity.this);
                    if (!canAdd) {
                        PurchaseHelper.showPurchaseDialog(QrcodeScannerActivity.this, QrcodeScannerActivity.this.getSupportFragmentManager());
                        QrcodeScannerActivity.this.scannerView.resumeCameraPreview(QrcodeScannerActivity.this);
                        return;
                    }
                    new ServerRepository(QrcodeScannerActivity.this).addServer(server);
                    QrcodeScannerActivity.this.finish();
                }
            });
        } else {
            scannerView.resumeCameraPreview(this);
        }
    }
}

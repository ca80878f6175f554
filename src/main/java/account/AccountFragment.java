/*
 * Shows the signed-in account in a dialog and lets the user log out, scan a QR code, open the
 * purchase dialog, manage devices, link or unlink Google, Apple and Weixin sign-in, and delete the
 * account. reloadAccountInfo fetches /ws/loadaccountinfo in the background, stores the response in
 * accountInfo and in SettingsStore, and then updateAccountView draws it. Most button handlers read
 * accountInfo and do nothing until a load has filled it. Every unlink goes through
 * showDisconnectDialog and connectWithProvider, and then reloads. A receiver registered in
 * onViewCreated reloads after each completed-purchase broadcast and is unregistered in onDestroy.
 */
package account;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StringIds;
import app.common.ViewIds2;
import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.prefs.DateUtils;
import app.prefs.ValueConverter;
import app.promo.ApiClient;
import app.promo.ApiException2;
import app.promo.PurchaseHelper;
import app.storage.SettingsStore;
import app.util.Utils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.alrinex.fileexplorer.purchase.account.QrcodeScannerActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountFragment extends DialogFragment {

    /**
     * Holds the latest /ws/loadaccountinfo response, including error responses. It stays null
     * until a load assigns it, and the Google, Apple, Weixin, device and delete handlers return
     * early while it is null.
     */
    private Map<String, Object> accountInfo;
    /**
     * Built only when a Google connect starts, and used to get the sign-in intent.
     */
    private GoogleSignInClient googleClient;
    /**
     * Set in onViewCreated. If the view was never created it stays null, which is why onDestroy
     * checks it before unregistering.
     */
    private BroadcastReceiver purchaseReceiver;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is started. Results arrive in onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> onPermissionResult(result));

    private void onPermissionResult(Map<String, Boolean> result) {
        // Only an explicit denial shows the permission dialog. A missing CAMERA entry compares as
        // not FALSE and falls through to starting the scanner.
        if (Boolean.FALSE.equals(result.get(Manifest.permission.CAMERA))) {
            Utils.showDialogResAsync(getContext(), ResourceIdsPrimary.cameraPermissionTitle, ResourceIdsPrimary.cameraPermissionMessage);
        } else {
            new QrcodeScannerActivity();
            startActivity(new Intent(getActivity(), QrcodeScannerActivity.class));
        }
    }

    private void onCloseClicked(View v) {
        this.dismiss();
    }

    private void onScanClicked(View v) {
        openQrScanner();
    }

    private void onLogoutClicked(View v) {
        showLogoutDialog();
    }

    private void onDeviceListClicked(View v) {
        openDeviceManager();
    }

    private void onManageDevicesClicked(View v) {
        requestManageDevices();
    }

    private void onGoogleClicked(View v) {
        toggleGoogleConnection();
    }

    private void onAppleClicked(View v) {
        handleAppleAction();
    }

    private void onWeixinClicked(View v) {
        connectWeixin();
    }

    private void onDeleteAccountClicked(View v) {
        requestDeleteAccount();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(StringIds.fragmentAccount, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        if (this.purchaseReceiver != null) {
            // Unregisters through the fragment's context, the same context that registerReceiver
            // used in onViewCreated.
            this.requireContext().unregisterReceiver(this.purchaseReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = this.requireContext();

        ImageButton closeButton = (ImageButton) view.findViewById(ViewIds2.closeButton);
        closeButton.setOnClickListener(this::onCloseClicked);

        // On TV or tablet devices the close button is hidden, and so is the scan button below.
        if (AppHelper.isTvOrTablet(context)) {
            closeButton.setVisibility(View.GONE);
        }

        ImageButton scanButton = (ImageButton) view.findViewById(ViewIds2.scanButton);
        scanButton.setOnClickListener(this::onScanClicked);

        if (AppHelper.isTvOrTablet(context)) {
            scanButton.setVisibility(View.GONE);
        }

        Button logoutButton = (Button) view.findViewById(ViewIds2.logoutButton);
        logoutButton.setOnClickListener(this::onLogoutClicked);

        // The upgrade button opens the purchase dialog. updateAccountView shows it only for member
        // level 0.
        Button manageLibraryButton = (Button) view.findViewById(ViewIds2.upgradeButton);
        manageLibraryButton.setOnClickListener(this::onDeviceListClicked);

        Button manageDeviceButton = (Button) view.findViewById(ViewIds2.manageDeviceButton);
        manageDeviceButton.setOnClickListener(this::onManageDevicesClicked);

        Button googleConnectButton = (Button) view.findViewById(ViewIds2.googleConnectButton);
        googleConnectButton.setOnClickListener(this::onGoogleClicked);

        Button appleConnectButton = (Button) view.findViewById(ViewIds2.appleConnectButton);
        appleConnectButton.setOnClickListener(this::onAppleClicked);

        Button wxConnectButton = (Button) view.findViewById(ViewIds2.weixinConnectButton);
        wxConnectButton.setOnClickListener(this::onWeixinClicked);

        Button deleteAccountButton = (Button) view.findViewById(ViewIds2.deleteAccountButton);
        deleteAccountButton.setOnClickListener(this::onDeleteAccountClicked);

        // The first load runs before the receiver is registered, so a broadcast can only trigger
        // later reloads.
        this.reloadAccountInfo(this.getContext());

        this.purchaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadAccountInfo(context);
            }
        };

        // Reloads only for this exact action string, so the sender must use the same string.
        this.requireContext().registerReceiver(this.purchaseReceiver, new IntentFilter("com.alrinex.owlfiles.action.PURCHASE_COMPLETED"));
    }

    /**
     * Does nothing without the fragment's view, since getView() returns null before onCreateView
     * and after the view is destroyed. hideProgress does the same.
     */
    public void showProgress() {
        View v = getView();
        if (v == null) {
            return;
        }
        ProgressBar progress = (ProgressBar) v.findViewById(ViewIds2.progressBar);
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        View v = getView();
        if (v == null) {
            return;
        }
        ProgressBar progress = (ProgressBar) v.findViewById(ViewIds2.progressBar);
        progress.setVisibility(View.GONE);
    }

    private void openDeviceManager() {
        PurchaseHelper.showPurchaseDialog(getContext(), getParentFragmentManager());
    }

    /**
     * When the camera permission is missing, the scanner starts from onPermissionResult once it is
     * granted. Otherwise it starts here straight away.
     */
    private void openQrScanner() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
        } else {
            new QrcodeScannerActivity();
            startActivity(new Intent(getActivity(), QrcodeScannerActivity.class));
        }
    }

    /**
     * Signs out of Google locally and ignores any failure. It then calls /ws/logout in the
     * background and ignores ApiException2 too. onComplete always clears the stored account and
     * closes the dialog, so a failed server call still logs the user out locally.
     */
    private void logout() {
        final Context context = requireContext();
        this.showProgress();

        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            GoogleSignInClient gsc = GoogleSignIn.getClient(this.getContext(), gso);
            gsc.signOut();
        } catch (Exception e) {

        }

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void runInBackground() {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read here in the background, before onComplete clears the account,
                // so the server receives the current token.
                params.put("accessToken", AccountUtils.getAccessToken(context));

                try {
                    ApiClient.request(context, "/ws/logout", params);
                } catch (ApiException2 e) {
                }
            }

            @Override
            public void onComplete() {
                hideProgress();
                AccountUtils.clearAccount(context);
                dismiss();
            }
        });
    }

    /**
     * When the connectedWeixin flag is set, it asks to confirm unlinking through /ws/disconnectwx.
     * Otherwise it hands this fragment to WeixinLoginHelper to start linking.
     */
    private void connectWeixin() {
        if (accountInfo == null) {
            return;
        }
        Boolean connectWeixin = ValueConverter.asBoolean(accountInfo.get("connectedWeixin"));
        if (connectWeixin) {
            showDisconnectDialog("/ws/disconnectwx");
        } else {
            Context context = requireContext();
            WeixinLoginHelper.startConnect(context, this);
        }
    }

    /**
     * Fetches account data off the main thread and copies level, expiry, email and the current
     * time into SettingsStore. onComplete then either redraws the view or, after error 1002,
     * dismisses. It is called from the purchase receiver, after unlinking, and after a Google
     * connect.
     */
    public void reloadAccountInfo(final Context context) {
        this.showProgress();

         BackgroundTasks.runTask(new BackgroundTasks.Callback() {
           // Written in runInBackground and read in onComplete. It is true only when the error
           // code was 1002.
           private boolean failed = false;

           @Override
           public void runInBackground() {
               Map<String, String> params = new HashMap<String, String>();
               try {
                   params.put("uid", String.valueOf(AccountUtils.getAccountId(context)));
                   Map<String, Object> regs = ApiClient.request(getContext(), "/ws/loadaccountinfo", params);
                   // Assigned before the error check, so an error response still replaces the
                   // previous data and updateAccountView draws from it.
                   accountInfo = regs;

                   // An error response is reported, but the settings below are still written from
                   // whatever keys it contains.
                   if (AccountUtils.isResponseError(regs)) {
                       AccountUtils.showResponseErrorAsync(getContext(), regs);
                   }

                   SettingsStore settings = new SettingsStore(context);
                   // The member cache is cleared before the new level and expiry are written, so
                   // later reads use the stored values.
                   AccountUtils.clearMemberCache();
                   settings.setLongSetting("OWLFILES_MEMBER_LEVEL", ValueConverter.asLong(regs.get("memberLevel")));
                   settings.setLongSetting("OWLFILES_MEMBER_EXPIRED_AT", ValueConverter.asLong(regs.get("expireAt")));
                   settings.setSetting("OWLFILES_ACCOUNT_EMAIL", ValueConverter.asString(regs.get("email")));
                   // Stores the current time in epoch milliseconds as the time of the last
                   // successful load.
                   settings.setLongSetting("OWLFILES_LAST_VALIDATE_TIME", new Date().getTime());

               } catch (ApiException2 e) {
                   AccountUtils.showExceptionAsync(getContext(), e);
                   // Only code 1002 clears the stored account and makes onComplete dismiss. Other
                   // codes just show the error and leave accountInfo as it was.
                   if (e.code == 1002) {
                       AccountUtils.clearAccount(context);
                       failed = true;
                   }
               }
           }

           @Override
           public void onComplete() {
               hideProgress();
               if (failed) {
                   dismiss();
               } else {
                   updateAccountView();
               }
           }
       });
    }

    /**
     * Returns without touching the view until a load has set accountInfo, and once the view is
     * gone. The whole body is in one try, so an unexpected value is reported through
     * showExceptionAsync instead of throwing.
     */
    private void updateAccountView() {
        try {
            Map<String, Object> regs = accountInfo;
            View view = getView();
            if (regs == null || view == null) {
                return;
            }

            TextView nameTitle = view.findViewById(ViewIds2.accountNameLabel);
            TextView nameText = (TextView) view.findViewById(ViewIds2.accountNameText);

            String email = ValueConverter.asString(regs.get("email"));
            String dispName = ValueConverter.asString(regs.get("dispName"));

            if (email != null && email.endsWith("@wx")) {
                nameText.setText(ValueConverter.asString(regs.get("dispName")));
                nameTitle.setText(ResourceIdsPrimary.nicknameLabel);
            } else {
                if (Utils.isNotEmpty(dispName)) {
                    nameText.setText(dispName);
                } else {
                    nameText.setText(email);
                }
            }

            // 会员等级
            TextView levelText = (TextView) view.findViewById(ViewIds2.memberLevelText);
            long level = ValueConverter.asLong(regs.get("memberLevel"));
            boolean freeTier = false;
            // Levels 0, 1, 2 and 5 each set their own text. Any other level leaves the text
            // unchanged and freeTier false, so the upgrade button is hidden.
            if (level == 0) {
                levelText.setText(ResourceIdsPrimary.memberLevelFree);
                freeTier = true;
            } else if (level == 1) {
                levelText.setText(String.format("%1$s (%2$s)", getString(ResourceIdsPrimary.memberLevelPremium), getString(ResourceIdsPrimary.memberPlanLevelOne)));
            } else if (level == 2) {
                levelText.setText(String.format("%1$s (%2$s)", getString(ResourceIdsPrimary.memberLevelPremium), getString(ResourceIdsPrimary.memberPlanLevelTwo)));
            } else if (level == 5) {
                levelText.setText(String.format("%1$s (%2$s)", getString(ResourceIdsPrimary.memberLevelPremium), getString(ResourceIdsPrimary.memberPlanLifetime)));
            }

            if (freeTier) {
                view.findViewById(ViewIds2.upgradeButton).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(ViewIds2.upgradeButton).setVisibility(View.GONE);
            }

            // 过期时间
            TextView expireText = (TextView) view.findViewById(ViewIds2.expireText);
            // Level 5 never shows a date. Otherwise expireAt is compared with the current time in
            // milliseconds, and 0 or a negative value shows "--". An expireAt one second in the
            // past uses expiredAtFormat.
            if (level == 5) {
                expireText.setText(ResourceIdsPrimary.neverExpires);
            } else {
                long expireAt = ValueConverter.asLong(regs.get("expireAt"));
                if (expireAt > 0) {
                    long nowAt = new Date().getTime();
                    if (expireAt > nowAt) {
                        expireText.setText(String.format(getString(ResourceIdsPrimary.expiresAtFormat), DateUtils.formatDate(expireAt)));
                    } else {
                        expireText.setText(String.format(getString(ResourceIdsPrimary.expiredAtFormat), DateUtils.formatDate(expireAt)));
                    }
                } else {
                    expireText.setText("--");
                }
            }

            // Google Connect
            Button googleButton = (Button) view.findViewById(ViewIds2.googleConnectButton);
            // Each provider button reads its own connected flag. The same flags decide, at click
            // time, whether that button unlinks or links.
            if (ValueConverter.asBoolean(regs.get("connectedGoogle"))) {
                googleButton.setText(ResourceIdsPrimary.disconnect);
            } else {
                googleButton.setText(ResourceIdsPrimary.connect);
            }

            // Apple Connect
            Button appleButton = (Button) view.findViewById(ViewIds2.appleConnectButton);
            if (ValueConverter.asBoolean(regs.get("connectedApple"))) {
                appleButton.setText(ResourceIdsPrimary.disconnect);
            } else {
                appleButton.setText(ResourceIdsPrimary.connect);
            }

            Boolean connectWeixin = ValueConverter.asBoolean(regs.get("connectedWeixin"));
            Button weixinButton = (Button) view.findViewById(ViewIds2.weixinConnectButton);
            if (connectWeixin) {
                weixinButton.setText(ResourceIdsPrimary.disconnect);
            } else {
                weixinButton.setText(ResourceIdsPrimary.connect);
            }

            LinearLayout globalConnect =  (LinearLayout) view.findViewById(ViewIds2.globalConnectLayout);
            LinearLayout localConnect =  (LinearLayout) view.findViewById(ViewIds2.localConnectLayout);
                    // Exactly one group of connect buttons is visible, chosen by
                    // AccountUtils.isOverseas.
                    if (AccountUtils.isOverseas(getContext())) {
                globalConnect.setVisibility(View.VISIBLE);
                localConnect.setVisibility(View.GONE);
            } else {
                globalConnect.setVisibility(View.GONE);
                localConnect.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AccountUtils.showExceptionAsync(getContext(), e);
        }
    }

    /**
     * When Google is linked, it hides the progress bar and asks to confirm unlinking. Otherwise it
     * builds a client, clears any earlier Google session, and starts the sign-in intent. The
     * progress bar then stays visible until onActivityResult hides it.
     */
    private void toggleGoogleConnection() {
        if (accountInfo == null) {
            return;
        }
        Boolean connected = ValueConverter.asBoolean(accountInfo.get("connectedGoogle"));
        this.showProgress();
        if (connected) {
            this.hideProgress();
            showDisconnectDialog("/ws/disconnectgoogle");
        } else {
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

                googleClient = GoogleSignIn.getClient(requireContext(), gso);

                try {
                    googleClient.signOut();
                } catch (Exception e) {

                }

                this.showProgress();
                // Request code 10001 is the value onActivityResult checks before reading the
                // sign-in result.
                startActivityForResult(googleClient.getSignInIntent(), 10001);
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    /**
     * Accounts flagged withoutPasswd open the device dialog at once. Others first go through a
     * FileBrowserFragment shown under the tag VerifyPasswordFragment, whose callback runs the
     * action only when it passes true.
     */
    private void requestManageDevices() {
        Runnable action = this::showDevicesDialog;
        if (accountInfo == null) {
            return;
        }

        if (ValueConverter.asBoolean(accountInfo.get("withoutPasswd"))) {
            action.run();
            return;
        }

        FileBrowserFragment fragment = new FileBrowserFragment();
        // On displays that are not large, the verification screen uses the full-screen dialog
        // theme. The device and delete dialogs below do the same.
        if (!AppHelper.isLargeDisplay(getContext())) {
            fragment.setStyle(STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }

        fragment.verifyCallback = granted -> runIfVerified(action, granted);
        fragment.show(getParentFragmentManager(), "VerifyPasswordFragment");
    }

    /**
     * Follows the same gate as requestManageDevices, but the action is showing
     * DeleteAccountDialogFragment.
     */
    private void requestDeleteAccount() {
        Runnable action = this::showDeleteAccountFragment;
        if (accountInfo == null) {
            return;
        }

        if (ValueConverter.asBoolean(accountInfo.get("withoutPasswd"))) {
            action.run();
        } else {
            FileBrowserFragment fragment = new FileBrowserFragment();
            if (!AppHelper.isLargeDisplay(this.getContext())) {
                fragment.setStyle(STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
            }
            fragment.verifyCallback = verified -> runIfConfirmed(action, verified);
            fragment.show(this.getParentFragmentManager(), "VerifyPasswordFragment");
        }
    }

    /**
     * runIfVerified and runIfConfirmed behave the same way: they run the action only when the flag
     * is true.
     */
    private static void runIfVerified(Runnable action, boolean verified) {
        if (!verified) return;
        action.run();
    }

    private static void runIfConfirmed(Runnable action, boolean confirmed) {
        if (!confirmed) return;
        action.run();
    }

    private void showDeleteAccountFragment() {
        DeleteAccountDialogFragment fragment = new DeleteAccountDialogFragment();
        if (!AppHelper.isLargeDisplay(getContext())) {
            fragment.setStyle(STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }
        // The delete dialog is given this fragment through its loadingDialog field.
        fragment.loadingDialog = this;
        fragment.show(this.getParentFragmentManager(), "DeleteAccountFragment");
    }

    /**
     * Cancel does nothing. Logout runs logout() through onLogoutConfirmed.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(this.getContext())
                .setTitle(getString(ResourceIdsPrimary.logout))
                .setMessage(ResourceIdsPrimary.logoutConfirmMessage)
                .setNegativeButton(ResourceIdsPrimary.cancel, AccountFragment::ignoreCancel)
                .setPositiveButton(ResourceIdsPrimary.logout, this::onLogoutConfirmed)
                .create()
                .show();
    }

    private void showDevicesDialog() {
        DevicesDialog fragment = new DevicesDialog();
        if (!AppHelper.isLargeDisplay(getContext())) {
            fragment.setStyle(STYLE_NORMAL, ResourceIdsSecondary.fullScreenDialogTheme);
        }
        // The device dialog is given this fragment through its dialog field.
        fragment.dialog = this;
        fragment.show(this.getParentFragmentManager(), "ManageDeviceFragment");
    }

    private static void ignoreCancel(DialogInterface dialog, int which) {

    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        this.logout();
    }

    /**
     * When Apple is linked, it confirms unlinking through /ws/disconnectapple. Otherwise it stores
     * this fragment in the static AccountUtils.loginFragment and opens the sign-in URL in an
     * ACTION_VIEW activity. Any failure is logged.
     */
    private void handleAppleAction() {
        if (accountInfo == null) {
            return;
        }
        Boolean connected = ValueConverter.asBoolean(accountInfo.get("connectedApple"));
        if (connected) {
            showDisconnectDialog("/ws/disconnectapple");
        } else {
            try {
                AccountUtils.loginFragment = this;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AccountUtils.getSignInUrl(getContext()))));
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }
    }

    private static void ignoreClick(DialogInterface dialog, int which) {

    }

    private void onDisconnectConfirmed(String apiUrl, DialogInterface dialog, int which) {
        connectWithProvider(apiUrl);
    }

    /**
     * The lambda captures apiUrl, so the confirm button calls the same endpoint the caller chose.
     */
    private void showDisconnectDialog(String apiUrl) {
        String message = String.format(getString(ResourceIdsPrimary.disconnectConfirmMessage), getString(ResourceIdsPrimary.disconnectSubject));
        new AlertDialog.Builder(this.requireContext())
                .setTitle(ResourceIdsPrimary.disconnectTitle)
                .setMessage(message)
                .setNegativeButton(ResourceIdsPrimary.cancel, AccountFragment::ignoreClick)
                .setPositiveButton(ResourceIdsPrimary.disconnect, (dialog, which) -> onDisconnectConfirmed(apiUrl, dialog, which))
                .create()
                .show();
    }

    /**
     * provider is the API path to call, as passed from showDisconnectDialog. Any exception is
     * shown and leaves result null, and onComplete then reloads the account.
     */
    private void connectWithProvider(final String provider) {
        Context context = this.requireContext();
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            private Map<String, Object> result;

            @Override
            public void runInBackground() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", String.valueOf(AccountUtils.getAccountId(context)));
                    // On success, result holds the server response. The catch below resets it to
                    // null, and onComplete branches on that.
                    result = ApiClient.request(getContext(), provider, params);
                } catch (Exception e) {
                    result = null;
                    AccountUtils.showExceptionAsync(context, e);
                }
            }

            @Override
            public void onComplete() {
                // After a failed request it still reloads, so the buttons reflect the server's
                // actual state.
                if (result == null) {
                    reloadAccountInfo(context);
                    return;
                }

                if (AccountUtils.isResponseError(result)) {
                    // An error response is only shown, with no reload, so the view keeps its
                    // previous state.
                    AccountUtils.showResponseErrorAsync(context, result);
                } else {
                    // After a Google unlink succeeds, it also signs out locally, so the next
                    // connect does not reuse the old Google session.
                    if (provider.contains("google")) {
                        try {
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();
                            GoogleSignInClient gsc = GoogleSignIn.getClient(context, gso);
                            gsc.signOut();
                        } catch (Exception e) {
                            Utils.logThrowable(e);
                        }
                    }

                    reloadAccountInfo(context);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides the progress bar shown before startActivityForResult, whatever the request code.
        this.hideProgress();

        if (requestCode == 10001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            String googleEmail;
            String googleId;
            try {
                // getResult throws ApiException when sign-in fails, and its status code is shown.
                // Any other exception returns without a message.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                googleEmail = account.getEmail();
                googleId = account.getId();
            } catch (Exception e) {
                if (e instanceof ApiException) {
                    String message = "Connect failed: " + ((ApiException)e).getStatusCode();
                    AccountUtils.showErrorAsync(getContext(), message);
                }
                return;
            }

            // Both the email and the id are required. If either is null or empty, the connect
            // stops with an error.
            if (Utils.isNullOrEmpty(googleEmail) || Utils.isNullOrEmpty(googleId)) {
                Utils.logDebug("Failed to get email or uid");
                AccountUtils.showErrorAsync(getContext(), "Connect failed: cannot get email or uid");
                return;
            }

            final String email = googleEmail;
            final String userId = googleId;

            BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                private Map<String, Object> result;

                @Override
                public void runInBackground() {
                    Map<String, String> params = new HashMap<String, String>();
                    // The host stays "" when reading DEVICE_NAME throws.
                    String hostname = "";
                    try {
                        hostname = Settings.Global.getString(getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
                    } catch (Exception ignored) {

                    }

                    try {
                        params.put("uid", String.valueOf(AccountUtils.getAccountId(getContext())));
                        params.put("userid", userId);
                        params.put("email", email);
                        params.put("host", hostname);
                        params.put("viaapp", "OFANDROID");
                        result = ApiClient.request(getContext(), "/ws/connectgoogle", params);
                    } catch (ApiException2 e) {
                        AccountUtils.showExceptionAsync(getContext(), e);
                    }
                }

                @Override
                public void onComplete() {
                    hideProgress();
                    // An error response is shown. Otherwise the account is reloaded so the Google
                    // button switches to unlink.
                    if (AccountUtils.isResponseError(result)) {
                        AccountUtils.showResponseErrorAsync(getContext(), result);
                    } else {
                        reloadAccountInfo(getContext());
                    }
                }
            });
        }
    }
}

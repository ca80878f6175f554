/*
 * Sign-in dialog offering Google Sign-In, a web page in the browser, a QR-code dialog and Weixin
 * login; AccountUtils.isOverseas decides whether the Google or the Weixin button is shown. The
 * Google path runs through startActivityForResult with request code 10001, then onActivityResult,
 * then a background post to /ws/googlelogin. The QR path returns its reply through
 * handleLoginResult. Both of these paths end a success with saveLoginInfo,
 * ConnectionSync.enableSyncSetting and dismiss, and report server errors through AccountUtils
 * dialogs.
 */
package account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.Utils;

import app.common.ResourceIdsPrimary;
import app.common.StringIds;
import app.common.StyleIds;
import app.common.ViewIds2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.prefs.AppHelper;
import app.prefs.BackgroundTasks;
import app.prefs.ValueConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.promo.ApiClient;
import app.promo.ApiException2;

import app.storage.ConnectionSync;
import app.storage.SettingsStore;

public class LoginDialogFragment extends DialogFragment {
    private GoogleSignInClient signInClient;
    /**
     * Time of the last accepted Weixin click; repeats within 5 s of it are dropped.
     */
    private Date lastClickTime = null;

    private void openWebSignIn() {
        // Publishes this dialog in a static field before the app hands off to the browser.
        AccountUtils.loginFragment = this;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountUtils.getSignInUrl(this.getContext())));
        startActivity(intent);
    }

    private void startGoogleSignIn() {
        // Failures while building the client or launching the chooser are only logged. The
        // progress bar is shown just before the launch and hidden again in onActivityResult.
        try {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            signInClient = GoogleSignIn.getClient(requireContext(), signInOptions);
            try {
                // Signing out first clears any previously chosen Google account, so the sign-in
                // intent asks again instead of reusing it. Errors from this step are ignored.
                signInClient.signOut();
            } catch (Exception e1) {
            }
            showProgress();
            // 10001 is the request code that onActivityResult checks for.
            startActivityForResult(signInClient.getSignInIntent(), 10001);
        } catch (Exception e) {
            Utils.logThrowable(e);
        }
    }

    private void showQrcodeDialog() {
        DialogFragment f = new QrCodeDialogFragment();
        ((QrCodeDialogFragment) f).callback = this::handleLoginResult;
        // Small screens get the full-screen style; large displays keep the default dialog look.
        if (!AppHelper.isLargeDisplay(this.getContext())) {
            f.setStyle(STYLE_NORMAL, StyleIds.fullScreenDialog);
        }
        f.show(getParentFragmentManager(), "QrcodeShowFragment");
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Acts only while the input method reports that it is accepting text, and restores the
        // logo when it hides the keyboard.
        if (imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
            this.getView().findViewById(ViewIds2.loginLogo).setVisibility(View.VISIBLE);
        }
    }

    private void onBackgroundClick(View v) {
        hideKeyboard();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onGoogleSignInClick(View v) {
        startGoogleSignIn();
    }

    private void onWebSignInClick(View v) {
        openWebSignIn();
    }

    private void onQrcodeClick(View v) {
        showQrcodeDialog();
    }

    private void onWeixinClick(Context context, View v) {
        final Date curTime = new Date();
        // After an accepted click at t=0, a click at t=3000 ms is ignored and logged, while one at
        // t=5000 ms is accepted. Only accepted clicks move lastClickTime, so ignored clicks never
        // extend the wait.
        if (this.lastClickTime == null || curTime.getTime() - this.lastClickTime.getTime() >= 5000L) {
            this.lastClickTime = curTime;
            if (!WeixinLoginHelper.isWeixinInstalled(this.getContext())) {
                Utils.showDialogResAsync(context, ResourceIdsPrimary.weixinNotInstalledTitle, ResourceIdsPrimary.weixinNotInstalledMessage);
            } else {
                WeixinLoginHelper.startWeixinLogin(context, this);
            }
        } else {
            Utils.logDebug("Ignore duplicated weixin login button event");
        }
    }

    /**
     * A null reply is ignored with no message. An error reply shows a dialog and leaves this
     * dialog open.
     */
    private void handleLoginResult(Map res) {
        if (res != null) {
            if (AccountUtils.isResponseError(res)) {
                AccountUtils.showResponseErrorAsync(this.getContext(), res);
            } else {
                //success
                saveLoginInfo(this.getContext(), res);
                ConnectionSync.enableSyncSetting(this.getContext());
                dismiss();
            }
        }
    }

    public void showProgress() {
        ProgressBar pb = getView().findViewById(ViewIds2.loginProgress);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String email, uid;
        // Hidden before the request-code check, so the bar from startGoogleSignIn goes away for
        // any returning activity.
        hideProgress();
        if (requestCode == 10001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and its
                // status code goes into the message. Any other exception returns without a
                // message.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                email = account.getEmail();
                uid = account.getId();
            } catch (Exception e) {
                if (e instanceof ApiException) {
                    AccountUtils.showErrorAsync(getContext(), "Sign in failed: " + ((ApiException) e).getStatusCode());
                }
                // Returning here also keeps email and uid definitely assigned, which lets the
                // background callback capture them.
                return;
            }

            // A missing email or id aborts before any server call.
            if (Utils.isNullOrEmpty(email) || Utils.isNullOrEmpty(uid)) {
                Utils.logDebug("Failed to get email or uid");
                AccountUtils.showErrorAsync(getContext(), "Sign in failed: cannot get email or uid");
                return;
            }

            BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                private Map<String, Object> loginResult;

                @Override
                public void onComplete() {
                    hideProgress();
                    // null when the request threw (its exception was already shown) or the server
                    // returned nothing. In that case the dialog stays open with no further
                    // message.
                    if (loginResult != null) {
                        if (AccountUtils.isResponseError(loginResult)) {
                            AccountUtils.showResponseErrorAsync(getContext(), loginResult);
                        } else {
                            //success
                            Object s = loginResult.get("forceLogoutHost");
                            // A non-empty forceLogoutHost is formatted into forceLogoutMessage and
                            // shown, but the login still completes below.
                            if (s instanceof String && !Utils.isNullOrEmpty((String) s)) {
                                String dn = (String) s;
                                String msg = String.format(getString(ResourceIdsPrimary.forceLogoutMessage), dn);
                                Utils.showDialogAsync(getContext(), getString(ResourceIdsPrimary.errorTitle), msg);
                            }
                            saveLoginInfo(getContext(), loginResult);
                            ConnectionSync.enableSyncSetting(getContext());
                            dismiss();
                        }
                    }
                }

                @Override
                public void runInBackground() { //background thread
                    Map<String, String> data = new HashMap<>();
                    // The empty default keeps the host field present when the device name cannot
                    // be read.
                    String s = "";
                    try {
                        s = Settings.Global.getString(getContext().getContentResolver(), Settings.Global.DEVICE_NAME);
                    } catch (Exception e) {
                    }
                    try {
                        data.put("userid", uid);
                        data.put("email", email);
                        data.put("host", s);
                        data.put("viaapp", "OFANDROID");

                        // Written on the background thread and read in onComplete once the task
                        // has finished.
                        loginResult = ApiClient.request(getContext(), "/ws/googlelogin", data);
                    } catch (ApiException2 e) {
                        AccountUtils.showExceptionAsync(getContext(), e);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fragmentLogin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context ctx = requireContext();

        view.setOnClickListener(this::onBackgroundClick);
        ((ImageButton) view.findViewById(ViewIds2.loginCloseButton)).setOnClickListener(this::onCloseClick);
        View v = view.findViewById(ViewIds2.googleSignInButton);
        v.setOnClickListener(this::onGoogleSignInClick);

        // Google sign-in is hidden when isOverseas is true, and the Weixin button below shows only
        // then, so exactly one of the two is visible.
        if (AccountUtils.isOverseas(requireContext())) {
            v.setVisibility(View.GONE);
        }

        view.findViewById(ViewIds2.webSignInButton).setOnClickListener(this::onWebSignInClick);
        view.findViewById(ViewIds2.qrcodeSignInButton).setOnClickListener(this::onQrcodeClick);

        v = view.findViewById(ViewIds2.weixinSignInButton);
        // Passes the context captured at view creation into onWeixinClick.
        v.setOnClickListener(clicked -> onWeixinClick(ctx, clicked));
        if (!AccountUtils.isOverseas(ctx)) {
            v.setVisibility(View.GONE);
        }


        ((TextView) view.findViewById(ViewIds2.privacyPolicyText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.openPrivacyPolicy(requireContext());
            }
        });

        // Starts with the progress bar hidden; it appears only while a Google sign-in is in
        // flight.
        hideProgress();
    }

    public void hideProgress() {
        ProgressBar pb = getView().findViewById(ViewIds2.loginProgress);
        pb.setVisibility(View.GONE);
    }

    /**
     * Each key is written only when the reply carries it, so absent fields keep their earlier
     * stored values. A non-String token or email fails the cast and lands in the catch, which
     * shows the exception; keys written before the failure stay written.
     */
    public void saveLoginInfo(Context context, final Map<String, Object> res) {
        if (res == null) return;
        try {
            SettingsStore s = new SettingsStore(context);
            // Both sign-in flags are removed whichever path produced the reply.
            s.removeSetting("OWLFILES_USING_APPLE_SIGIN");
            s.removeSetting("OWLFILES_USING_GOOGLE_SIGIN");
            if (res.get("accessToken") != null) s.setSetting("OWLFILES_ACCESS_TOKEN", (String) res.get("accessToken"));
            if (res.get("accessTokenExpiredAt") != null) s.setLongSetting("OWLFILES_ACCESS_TOKEN_EXPIRE", ValueConverter.toLong(res.get("accessTokenExpiredAt")));
            if (res.get("refreshToken") != null) s.setSetting("OWLFILES_REFRESH_TOKEN", (String) res.get("refreshToken"));
            if (res.get("refreshTokenExpiredAt") != null) s.setLongSetting("OWLFILES_REFRESH_TOKEN_EXPIRE", ValueConverter.toLong(res.get("refreshTokenExpiredAt")));
            if (res.get("uid") != null) s.setLongSetting("OWLFILES_ACCOUNT_ID", ValueConverter.toLong(res.get("uid")));
            if (res.get("expireAt") != null) s.setLongSetting("OWLFILES_MEMBER_EXPIRED_AT", ValueConverter.toLong(res.get("expireAt")));
            if (res.get("memberLevel") != null) s.setLongSetting("OWLFILES_MEMBER_LEVEL", ValueConverter.toLong(res.get("memberLevel")));
            // Nulled after the level write so the next getMemberLevel reads the new value.
            AccountUtils.cachedMemberLevel = null;
            if (res.get("email") != null) s.setSetting("OWLFILES_ACCOUNT_EMAIL", (String) res.get("email"));
            // Stamping the validate time restarts the window that validateAccountAsync allows when
            // the server gives no reply.
            s.setLongSetting("OWLFILES_LAST_VALIDATE_TIME", new Date().getTime());
            s.removeSetting("OWLFILES_ACC_LINK_CHK_CNT");
        } catch (Exception e) {
            AccountUtils.showExceptionAsync(getContext(), e);
        }
    }
}

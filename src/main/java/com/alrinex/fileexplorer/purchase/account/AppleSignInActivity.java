/*
 * Handles the sign-in redirect. When the activity resumes with a URI carrying a non-empty "cred"
 * query parameter, and a fragment is registered in AccountUtils.loginFragment, it posts that
 * credential with the device name in the background. For an AccountFragment the request links the
 * credential to the current account id; for a LoginDialogFragment it logs in. When a response
 * arrives, onComplete either shows the error, or saves the login and enables sync, or reloads the
 * account; it then clears the registered fragment and finishes the activity.
 */
package com.alrinex.fileexplorer.purchase.account;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import account.AccountFragment;
import account.AccountUtils;
import account.LoginDialogFragment;

import app.prefs.BackgroundTasks;
import app.promo.ApiClient;
import app.promo.ApiException2;
import app.storage.ConnectionSync;
import app.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppleSignInActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // An activity that is already finishing is not processed again.
        if (isFinishing()) {
            return;
        }
        Uri data = getIntent().getData();
        if (data != null && AccountUtils.loginFragment != null) {
            try {
                final String cred = data.getQueryParameter("cred");
                // Without a credential the method returns and the activity stays open.
                if (Utils.isNullOrEmpty(cred)) {
                    return;
                }
                BackgroundTasks.runTask(new BackgroundTasks.Callback() {
                    // Set by runInBackground and read by onComplete; it stays null when the
                    // fragment is of neither type or the request threw.
                    private Map<String, Object> response;

                    @Override
                    public void onComplete() {
                        // A null response leaves the activity open and the fragment still
                        // registered.
                        if (response == null) {
                            return;
                        }

                        if (AccountUtils.isResponseError(response)) {
                            AccountUtils.showResponseErrorAsync(AccountUtils.loginFragment.getContext(), response);
                        } else {
                            DialogFragment loginFragment = AccountUtils.loginFragment;
                            if (loginFragment != null) {
                                if (loginFragment instanceof LoginDialogFragment) {
                                    ((LoginDialogFragment)loginFragment).saveLoginInfo(loginFragment.getContext(), response);
                                    // Sync is enabled only after a fresh login, not after linking
                                    // to an existing account.
                                    ConnectionSync.enableSyncSetting(AccountUtils.loginFragment.getContext());
                                    try {
                                        loginFragment.dismissAllowingStateLoss();
                                    } catch(Exception e) {
                                        Utils.logThrowable(e);
                                    }
                                } else if (loginFragment instanceof AccountFragment) {
                                    ((AccountFragment)loginFragment).reloadAccountInfo(loginFragment.getContext());
                                }
                            }
                        }
                        // Cleared on the error path and the success path alike, so a later
                        // redirect finds no fragment and does nothing until one is registered
                        // again.
                        AccountUtils.loginFragment = null;
                        AppleSignInActivity.this.finish();
                    }

                    @Override
                    public void runInBackground() {
                        Map<String, String> parameters = new HashMap<>();

                        // The host name is empty when the device name cannot be read.
                        String device_name = "";
                        try {
                            device_name = Settings.Global.getString(AppleSignInActivity.this.getContentResolver(), Settings.Global.DEVICE_NAME);
                        } catch (Exception ignored) {
                        }

                        try {
                            parameters.put("cred", cred);
                            parameters.put("host", device_name);
                            parameters.put("viaapp", "OFANDROID");

                            // The fragment type selects the endpoint: /ws/connectapple with the
                            // account id for an AccountFragment, or /ws/applelogin for a
                            // LoginDialogFragment.
                            DialogFragment loginFragment = AccountUtils.loginFragment;
                            if (loginFragment instanceof AccountFragment) {
                                parameters.put("uid", String.valueOf(AccountUtils.getAccountId(loginFragment.getContext())));
                                response = ApiClient.request(AccountUtils.loginFragment.getContext(), "/ws/connectapple", parameters);
                            } else if (loginFragment instanceof LoginDialogFragment) {
                                response = ApiClient.request(loginFragment.getContext(), "/ws/applelogin", parameters);
                            }
                        } catch (ApiException2 e) {
                            // API errors are shown asynchronously and leave response null.
                            AccountUtils.showExceptionAsync(AccountUtils.loginFragment.getContext(), e);
                        }
                    }
                });

            } catch (Exception e) {
            }
        }
    }
}

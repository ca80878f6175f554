/*
 * Keeps the signed-in account's state in SettingsStore keys and reads it back for the rest of the
 * app. validateAccountAsync checks the stored token with the server on a background task, rewrites
 * the member fields, and broadcasts ACCOUNT_STATUS_UPDATED once the account state is settled. The
 * member level is cached in a static field, so any code that writes OWLFILES_MEMBER_LEVEL must
 * null that cache. Error dialogs are always posted through BackgroundTasks.runAction rather than
 * shown directly.
 */
package account;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.util.Utils;

import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;

import app.prefs.BackgroundTasks;
import app.prefs.ValueConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.promo.ApiClient;
import app.promo.ApiException2;

import app.storage.SettingsStore;

public class AccountUtils {
    /**
     * LoginDialogFragment stores its own instance here just before it opens the web sign-in page.
     */
    public static DialogFragment loginFragment = null;

    public static String getAccessToken(Context context) {
        SettingsStore s = new SettingsStore(context);
        return s.getSetting("OWLFILES_ACCESS_TOKEN");
    }

    public static long getAccountId(Context context) {
        SettingsStore s = new SettingsStore(context);
        return s.getLongSetting("OWLFILES_ACCOUNT_ID");
    }

    /**
     * Returns one of two fixed sign-in page addresses, chosen by isOverseas; LoginDialogFragment
     * opens the result in a browser.
     */
    public static String getSignInUrl(Context context) {
        if (AccountUtils.isOverseas(context)) {
            return "https://www.vendor-cn.example/app/account/a-signin-android.html";
        } else {
            return "https://www.vendor.example/app/account/a-signin-android.html";
        }
    }

    //local cache
    static Long cachedMemberLevel = null;

    /**
     * Returns the cached level when one is set. Otherwise it computes the level once: 0 when not
     * logged in, else the stored level with 0 as the default. A 0 cached while logged out stays
     * until clearAccount, clearMemberCache, validation or saveLoginInfo nulls the cache.
     */
    public static long getMemberLevel(Context context) {
        if (cachedMemberLevel != null) return cachedMemberLevel;

        SettingsStore s = new SettingsStore(context);

        if (!isLoggedIn(context)) { //not logged in
            cachedMemberLevel = 0L;
        } else {
            cachedMemberLevel = s.getLongSettingOr("OWLFILES_MEMBER_LEVEL", 0L);
        }

        return cachedMemberLevel;
    }

    /**
     * A reply counts as failed when it is null, when succ is not a success value, or when
     * errorMessage is a non-empty String even though succ says success. An errorMessage of any
     * other type is ignored.
     */
    public static boolean isResponseError(Map<String, Object> result) {
        if (result == null) return true;

        if (!ValueConverter.isSuccess(result.get("succ"))) {
            return true;
        }

        Object s = result.get("errorMessage");
        if (s instanceof String) {
            if (!Utils.isNullOrEmpty((String) s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both parts are required: a token "abc" with account id 0 still counts as logged out, and so
     * does id 5 with an empty token.
     */
    public static boolean isLoggedIn(Context context) {
        SettingsStore s = new SettingsStore(context);
        String acct = s.getSettingOr("OWLFILES_ACCESS_TOKEN", "");
        long acctId = s.getLongSettingOr("OWLFILES_ACCOUNT_ID", 0L);

        return (!Utils.isNullOrEmpty(acct) && acctId > 0);
    }

    public static boolean isOverseas(@NonNull Context context) {
        return !context.getResources().getBoolean(LayoutIds.globalEdition);
    }

    //ui thread
    private static void showErrorDialog(Map res, Context context) {
        String msg = "Operation failed.";

        // errorCode is read only when errorMessage is present. The four listed codes swap in
        // localized strings, and any other code shows the server's own errorMessage text.
        if (res == null || res.get("errorMessage") == null) {
            msg = "Operation failed.";
        } else if (ValueConverter.toLong(res.get("errorCode")) == 11050L) {
            msg = context.getString(ResourceIdsPrimary.deviceLimitExceeded);
        } else if (ValueConverter.toLong(res.get("errorCode")) == 11040L) {
            msg = context.getString(ResourceIdsPrimary.licenseExpired);
        } else if (ValueConverter.toLong(res.get("errorCode")) == 11030L) {
            msg = context.getString(ResourceIdsPrimary.notMember);
        } else if (ValueConverter.toLong(res.get("errorCode")) == 11060L) {
            msg = context.getString(ResourceIdsPrimary.emailInUse);
        } else {
            msg = res.get("errorMessage").toString();
        }
        Utils.showDialogAsync(context, context.getString(ResourceIdsPrimary.errorTitle), msg);
    }

    private static void showExceptionDialog(Context context, Exception e) {
        String msg = e.getMessage();
        Utils.showDialogAsync(context, context.getString(ResourceIdsPrimary.errorTitle), msg);
    }

    private static void showMessageDialog(Context context, String msg) {
        Utils.showDialogAsync(context, context.getString(ResourceIdsPrimary.errorTitle), msg);
    }

    /**
     * Besides removing the keys, this stamps the validate time with now and drops the member
     * cache, so the next getMemberLevel call returns 0.
     */
    public static void clearAccount(Context context) {
        SettingsStore s = new SettingsStore(context);
        s.removeSetting("OWLFILES_ACCOUNT_ID");
        s.removeSetting("OWLFILES_ACCESS_TOKEN");
        s.removeSetting("OWLFILES_ACCESS_TOKEN_EXPIRE");
        s.removeSetting("OWLFILES_REFRESH_TOKEN");
        s.removeSetting("OWLFILES_REFRESH_TOKEN_EXPIRE");
        s.removeSetting("OWLFILES_MEMBER_LEVEL");
        s.removeSetting("OWLFILES_MEMBER_EXPIRED_AT");
        s.removeSetting("OWLFILES_ACCOUNT_EMAIL");
        s.setLongSetting("OWLFILES_LAST_VALIDATE_TIME", new Date().getTime());
        cachedMemberLevel = null;
    }

    public static void clearMemberCache() {
        cachedMemberLevel = null;
    }

    /**
     * These wrappers let the runInBackground bodies report errors, because the dialog work itself
     * goes through BackgroundTasks.runAction.
     */
    public static void showExceptionAsync(Context context, Exception e) {
        BackgroundTasks.runAction(() -> showExceptionDialog(context, e));
    }

    public static void showErrorAsync(Context context, String msg) {
        BackgroundTasks.runAction(() -> showMessageDialog(context, msg));
    }

    public static void showResponseErrorAsync(Context context, Map<String, Object> res) {
        BackgroundTasks.runAction(() -> showErrorDialog(res, context));
    }

    /**
     * Does nothing without a stored token and a positive account id. Otherwise it posts uid and
     * acctoken to /ws/validate.
     */
    public static void validateAccountAsync(final Context context) {
        final String token = getAccessToken(context);
        final long accountId = getAccountId(context);
        if (Utils.isNullOrEmpty(token) || accountId <= 0) return;

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            private boolean success = false;

            @Override
            public void runInBackground() { //background thread
                Map<String, String> data = new HashMap<>();

                try {
                    data.put("uid", String.valueOf(accountId));
                    data.put("acctoken", token);

                    Map<String, Object> res = ApiClient.request(context, "/ws/validate", data);
                    SettingsStore s = new SettingsStore(context);
                    // Any reply, even a failed one, first rewrites the member level, expiry and
                    // email. A non-success reply then wipes the account through clearAccount,
                    // which removes those keys again.
                    if (res != null) {
                        s.setLongSetting("OWLFILES_MEMBER_LEVEL", ValueConverter.toLong(res.get("memberLevel")));
                        cachedMemberLevel = null;
                        s.setLongSetting("OWLFILES_MEMBER_EXPIRED_AT", ValueConverter.toLong(res.get("expireAt")));
                        s.setSetting("OWLFILES_ACCOUNT_EMAIL", ValueConverter.toStringValue(res.get("email")));
                        s.setLongSetting("OWLFILES_LAST_VALIDATE_TIME", new Date().getTime());
                        if (!ValueConverter.isSuccess(res.get("succ"))) { //not success
                            clearAccount(context);
                        }
                        success = true;
                    } else {
                        // With no reply, the account is dropped only when the last validation is
                        // older than 864000000 ms. For example, 11 days gives 950400000 ms and
                        // clears the account, while 9 days keeps it and sends no broadcast.
                        if (new Date().getTime() - s.getLongSetting("OWLFILES_LAST_VALIDATE_TIME") > 864000000L) {
                            //10 days
                            clearAccount(context);
                            success = true;
                        }
                    }
                } catch (ApiException2 e) {
                }
            }

            @Override
            public void onComplete() {
                // success stays false after an ApiException2 or after an unreachable-server check
                // that was recent enough, so neither case sends the broadcast.
                if (success) {
                    Intent intent = new Intent("com.alrinex.owlfiles.action.ACCOUNT_STATUS_UPDATED");
                    context.sendBroadcast(intent);
                }
            }
        });
    }
}

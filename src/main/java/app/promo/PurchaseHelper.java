/*
 * Gates server limits and opens the login and purchase dialogs. canAddServer and isAccountBound
 * set limits from the account's member level and login state. fetchCoupon asks the account server
 * for a coupon through ApiClient and turns the reply into a Coupon, which
 * showPurchaseDialogWithCoupon can pass to the purchase dialog. Users who are not logged in are
 * sent to a login or QR-code dialog first, and a QR result is saved as the login and turns on
 * connection sync.
 */
package app.promo;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.common.LayoutIds;
import app.common.ResourceIdsPrimary;
import app.common.ResourceIdsSecondary;
import app.common.StorageProtocol;

import app.prefs.AppHelper;
import app.prefs.DateUtils;
import app.prefs.ValueConverter;

import app.storage.ConnectionSync;
import app.storage.ServerRepository;

import app.util.Utils;

import account.AccountUtils;
import account.LoginDialogFragment;
import account.QrCodeDialogFragment;

import com.alrinex.fileexplorer.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHelper {
    //if account bound, no limit
    //if account unbound, limit by 2 servers, or 3 when logged in
    public static boolean canAddServer(Context context) {
        if (isAccountBound(context)) {
            return true;
        }

        // Only servers with a supported protocol are counted, and external storage entries are
        // skipped below, so local storage never uses up the quota.
        List<ServerInfo> validList = new ArrayList<>();
        List<ServerInfo> list = new ServerRepository(context).getAllServers();
        for (ServerInfo server : list) {
            if (AppHelper.isSupportedProtocol(server)) {
                validList.add(server);
            }
        }

        int count = 0;
        for (ServerInfo server : validList) {
            if (server.getProtocol() == StorageProtocol.ProtocolTypeExternalStorage) {
                continue;
            }

            count++;
        }

        int maxServers;
        if (AccountUtils.isLoggedIn(context)) {
            maxServers = 3;
        } else {
            maxServers = 2;
        }

        // The comparison is strict: a logged-in user with 2 counted servers may add a third (2 <
        // 3), but one with 3 may not.
        return count < maxServers;
    }

    public static boolean isAccountBound(Context context) {
        long levelId = AccountUtils.getMemberLevel(context);
        return levelId != 0L;
    }

    /**
     * Ignores a null result and shows a server error asynchronously; otherwise it stores the reply
     * as login data and then enables sync.
     */
    private static void handleQrcodeResult(Context context, Map result) {
        if (result == null) {
            return;
        }

        if (AccountUtils.isResponseError(result)) {
            AccountUtils.showResponseErrorAsync(context, result);
            return;
        }

        new LoginDialogFragment().saveLoginInfo(context, result);
        ConnectionSync.enableSyncSetting(context);
    }

    /**
     * Returns null when the reply lacks has_coupon, when that field is false, or when the request
     * or parsing throws; failures are only logged.
     */
    public static Coupon fetchCoupon(Context context) {
        Coupon coupon = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("account_id", String.valueOf(AccountUtils.getAccountId(context)));

        try {
            Map response = ApiClient.request(context,  "/ws/coupon/retrieve_coupon", parameters);
            if (response != null) {
                boolean hasCoupon = false;
                if (response.get("has_coupon") != null) {
                    hasCoupon = ValueConverter.toBoolean(response.get("has_coupon"));
                }

                if (hasCoupon) {
                    coupon = new Coupon();
                    coupon.setCouponId(ValueConverter.toLong(response.get("coupon_id")));
                    coupon.setCouponCode(ValueConverter.toStr(response.get("coupon_code")));
                    coupon.setCouponType(ValueConverter.toInt(response.get("coupon_type")));
                    coupon.setDiscountType(ValueConverter.toInt(response.get("discount_type")));
                    coupon.setExpiration(DateUtils.toDate(response.get("expiration_time")));
                }
            }
        } catch (Exception e) {
            Utils.logThrowable(e);
        }

        return coupon;
    }

    private static void showLoginDialog(Context context, FragmentManager fm) {
        DialogFragment dialog = new LoginDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);

        dialog.show(fm, "AccountLoginFragment");
    }


    public static void showQrcodeDialog(Context context, FragmentManager fm) {
        QrCodeDialogFragment fragment = new QrCodeDialogFragment();
        // The callback captures context, so the scanned login result is handled by
        // handleQrcodeResult.
        fragment.callback = result -> handleQrcodeResult(context, result);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);

        fragment.show(fm, "QrcodeShowFragment");
    }

    public static void showPurchaseDialog(Context context, FragmentManager fm) {
        showPurchaseDialogWithCoupon(context, fm, null);
    }

    public static void showPurchaseDialogWithCoupon(Context context, FragmentManager fm, Coupon coupon) {
        // Purchasing needs a login: TV and tablet devices get the QR-code dialog, other devices
        // the login dialog, and no purchase dialog is shown on this call.
        if (!AccountUtils.isLoggedIn(context)) {
            if (AppHelper.isTvOrTablet(context)) {
                showQrcodeDialog(context, fm);
            } else {
                showLoginDialog(context, fm);
            }

            return;
        }

        // Logged-in TV and tablet users see only a notice instead of a store.
        if (AppHelper.isTvOrTablet(context)) {
            Utils.showDialogResAsync(context, ResourceIdsPrimary.purchaseNoticeTitle, ResourceIdsPrimary.purchaseNoticeMessage);
            return;
        }

        BaseCouponDialog fragment = null;
        // A boolean resource picks the store: the subscription fragment, or a purchase fragment
        // loaded by class name; if loading fails, the error is logged and fragment stays null.
        if (context.getResources().getBoolean(LayoutIds.useSubscriptionStore)) {
            fragment = new SubscriptionStoreFragment();
        } else {
            try {
                Class internalClass = Class.forName("com.alrinex.fileexplorer.purchase.CNPurchaseFragment");
                fragment = (BaseCouponDialog) internalClass.newInstance();
            } catch (Exception e) {
                Utils.logThrowable(e);
            }
        }


        // Nothing is shown when fragment is null; a coupon, when one is given, is applied before
        // the dialog is shown.
        if (fragment != null) {
            if (coupon != null) {
                fragment.applyCoupon(coupon);
            }

            // Large displays keep the fragment's default style, and all other displays get the app
            // dialog theme.
            if (!AppHelper.isLargeDisplay(context)) {
                fragment.setStyle(DialogFragment.STYLE_NORMAL, ResourceIdsSecondary.dialogTheme);
            }

            fragment.show(fm, "PurchaseFragment");
        }
    }
}

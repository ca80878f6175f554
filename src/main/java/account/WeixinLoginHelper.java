package account;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import app.common.ResourceIdsPrimary;
import app.util.Utils;

/**
 * Sign-in and account linking through the WeChat app. The WeChat SDK is not part of this build, so
 * login and connect report that WeChat is not available.
 */
public class WeixinLoginHelper {
    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public static boolean isWeixinInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startWeixinLogin(Context context, Fragment caller) {
        showUnavailable(context);
    }

    public static void startConnect(Context context, Fragment caller) {
        showUnavailable(context);
    }

    private static void showUnavailable(Context context) {
        Utils.showDialogResAsync(context, ResourceIdsPrimary.weixinNotInstalledTitle, ResourceIdsPrimary.weixinNotInstalledMessage);
    }
}

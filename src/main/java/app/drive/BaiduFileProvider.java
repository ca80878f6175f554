package app.drive;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alrinex.fileexplorer.R;

/**
 * Baidu cloud sign-in. The vendor's SDK and app keys are not part of this build, so sign-in only
 * tells the user that the service is unavailable and no server is added.
 */
public class BaiduFileProvider {
    public static void startLogin(Activity activity, Context context) {
        Toast.makeText(context, context.getString(R.string.labelBaidu) + ": unavailable", Toast.LENGTH_LONG).show();
    }
}

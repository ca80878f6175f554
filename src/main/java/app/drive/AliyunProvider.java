package app.drive;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alrinex.fileexplorer.R;

/**
 * Aliyun drive authorization. The vendor's app keys are not part of this build, so opening the
 * authorization page only tells the user that the service is unavailable and no server is added.
 */
public class AliyunProvider {
    public static void openAuthorizePage(Activity activity, Context context) {
        Toast.makeText(context, context.getString(R.string.labelAliyun) + ": unavailable", Toast.LENGTH_LONG).show();
    }
}

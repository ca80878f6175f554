package app.about;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.alrinex.fileexplorer.R;

import app.prefs.AppHelper;

/**
 * App name and version, with a link to the privacy policy.
 */
public class AboutDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setNeutralButton(R.string.privacy_policy_read, (d, which) -> AppHelper.openPrivacyPolicy(context))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

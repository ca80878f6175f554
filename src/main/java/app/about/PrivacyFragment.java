package app.about;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alrinex.fileexplorer.R;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;

/**
 * The privacy policy gate. Accepting stores policy version 1 and runs the host's startup checks;
 * declining closes the app.
 */
public class PrivacyFragment extends DialogFragment {

    public PrivacyFragment() {
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.privacy_policy_title)
                .setMessage(R.string.privacy_policy_message)
                .setPositiveButton(R.string.privacy_policy_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        FragmentActivity activity = requireActivity();
                        AppPreferences.putIntPref(activity, "PRIVACY_POLICY_VERSION_KEY", 1);
                        if (activity instanceof MainCallback) {
                            ((MainCallback) activity).startupChecks();
                        }
                    }
                })
                .setNegativeButton(R.string.privacy_policy_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        requireActivity().finish();
                    }
                })
                .setNeutralButton(R.string.privacy_policy_read, null)
                .create();
        // The read button opens the policy and keeps the dialog up.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> AppHelper.openPrivacyPolicy(requireContext()));
            }
        });
        return dialog;
    }
}

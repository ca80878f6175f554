package account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.common.ResourceIdsPrimary;
import app.prefs.BackgroundTasks;
import app.promo.ApiClient;
import app.promo.ApiException2;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the account password and checks it with the account server before a guarded account
 * action. verifyCallback gets true only when the server accepts the password.
 */
public class FileBrowserFragment extends DialogFragment {

    public interface VerifyCallback {
        void onVerified(boolean verified);
    }

    public VerifyCallback verifyCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(ResourceIdsPrimary.passwordHint);
        return new AlertDialog.Builder(context)
                .setTitle(ResourceIdsPrimary.enterPassword)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> verify(context, input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void verify(Context context, String password) {
        VerifyCallback callback = verifyCallback;
        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            private boolean verified;

            @Override
            public void runInBackground() {
                Map<String, String> params = new HashMap<>();
                params.put("uid", String.valueOf(AccountUtils.getAccountId(context)));
                params.put("acctoken", AccountUtils.getAccessToken(context));
                params.put("passwd", password);
                try {
                    Map<String, Object> res = ApiClient.request(context, "/ws/verifypasswd", params);
                    if (res == null || AccountUtils.isResponseError(res)) {
                        if (res != null) AccountUtils.showResponseErrorAsync(context, res);
                        return;
                    }
                    verified = true;
                } catch (ApiException2 e) {
                    AccountUtils.showExceptionAsync(context, e);
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onVerified(verified);
                }
            }
        });
    }
}

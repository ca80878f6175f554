/*
 * Confirmation dialog that deletes the signed-in account on the server. A 20-second countdown
 * keeps the confirm button disabled. After that, a click signs out of Google Sign-In, shows the
 * progress bar and posts the account id to /ws/deleteaccount on a background task. On success the
 * local account is cleared with AccountUtils.clearAccount; in every outcome the dialog then
 * dismisses itself, and an optional loadingDialog is dismissed shortly after.
 */
package account;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.StringIds;
import app.common.ViewIds2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import app.prefs.BackgroundTasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.promo.ApiClient;
import app.promo.ApiException2;

public class DeleteAccountDialogFragment extends DialogFragment {
    /**
     * Set by the caller. When non-null, it is dismissed about 500 ms after the delete request
     * finishes, whatever the outcome.
     */
    public AccountFragment loadingDialog = null;
    private Timer countdownTimer = null;
    /**
     * Decremented on the Timer thread; it drives both the number shown and the moment the confirm
     * button unlocks.
     */
    private int countdownSeconds = 20;

    /**
     * Failures from the Google sign-out are swallowed, so the server deletion still runs. The uid
     * sent is the stored OWLFILES_ACCOUNT_ID.
     */
    private void deleteAccount() {
        showProgress();

        try {
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
            mGoogleSignInClient.signOut();
        } catch (Exception e) {
        }

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void onComplete() {
                // Runs after the request whether it succeeded, failed or threw; runInBackground
                // has already posted any error dialog.
                hideProgress();

                AccountFragment f = loadingDialog;
                if (f != null) {
                    BackgroundTasks.runAction(new BackgroundTasks.Action() {
                        @Override
                        public void run(){
                            try {
                                // Delays the outer dialog's dismissal by half a second inside the
                                // posted action.
                                Thread.sleep(500);
                                f.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                dismiss();
            }

            @Override
            public void runInBackground() { //background thread
                Map<String, String> data = new HashMap<>();

                try {
                    data.put("uid", String.valueOf(AccountUtils.getAccountId(getContext())));
                    Map<String, Object> res = ApiClient.request(getContext(), "/ws/deleteaccount", data);
                    if (AccountUtils.isResponseError(res)) {
                        AccountUtils.showResponseErrorAsync(getContext(), res);
                    } else {
                        //success
                        AccountUtils.clearAccount(getContext());
                    }
                } catch (ApiException2 e) {
                    AccountUtils.showExceptionAsync(getContext(), e);
                }
            }
        });
    }

    private void hideProgress() {
        // getView() must be non-null here, so both progress helpers only work between
        // onViewCreated and onDestroyView.
        ProgressBar progress = getView().findViewById(ViewIds2.deleteAccountProgress);
        progress.setVisibility(View.GONE);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onDeleteClick(View v) {
        deleteAccount();
    }

    private void showProgress() {
        ProgressBar pb = getView().findViewById(ViewIds2.deleteAccountProgress);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        if (dialog.getWindow() != null) {
            // requestFeature has to run before the dialog's content is set, and the fragment
            // attaches its view only after this method returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StringIds.fragmentDeleteAccount, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideProgress();
        ((ImageButton) getView().findViewById(ViewIds2.deleteAccountCloseButton)).setOnClickListener(this::onCloseClick);

        final TextView countdownView = ((TextView) getView().findViewById(ViewIds2.deleteCountdownText));
        countdownView.setText(String.valueOf(countdownSeconds));

        final Button confirmButton = ((Button) getView().findViewById(ViewIds2.deleteConfirmButton));
        // Stays disabled until the countdown reaches 0.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this::onDeleteClick);

        countdownTimer = new Timer();
        // The first tick comes after 1000 ms and then one every 1000 ms. Starting from 20, the
        // ticks give 19, 18 and so on, and the twentieth tick yields 0, which enables the button
        // and hides the number about 20 s after the view appears.
        countdownTimer.schedule(new TimerTask() {
            private static void updateCountdown(int countdownSeconds, TextView countdownView, Button confirmButton) {
                if (countdownSeconds > 0) {
                    countdownView.setText(String.valueOf(countdownSeconds));
                } else {
                    confirmButton.setEnabled(true);
                    countdownView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void run() {
                // Decrements and captures the new value on the Timer thread, so each posted UI
                // update shows that tick's number rather than a later one.
                int remaining = --countdownSeconds;
                BackgroundTasks.runAction(() -> updateCountdown(remaining, countdownView, confirmButton));
            }
        }, 1_000, 1_000);
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks from touching views that have been destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroyView();
    }
}

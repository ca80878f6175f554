/*
 * Confirmation dialog shown after a purchase is saved. As soon as its view exists it starts an
 * asynchronous account validation and sends a purchase-completed broadcast so other components can
 * react. It then closes itself three seconds later, with no user action needed.
 */
package app.promo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.R;

import account.AccountUtils;

import app.prefs.BackgroundTasks;

public class PurchaseSuccessDialog extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qz_inline_media_image, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Account state is refreshed in the background; this dialog does not wait for the result.
        AccountUtils.validateAccountAsync(requireContext());

        // Broadcast purchase completed
        Intent intent = new Intent("com.alrinex.owlfiles.action.PURCHASE_COMPLETED");
        requireContext().sendBroadcast(intent);

        // A 3000 ms delay, run through BackgroundTasks, before the dialog dismisses itself.
        BackgroundTasks.runDelayed(3000L, new BackgroundTasks.Action() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}

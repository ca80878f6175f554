/*
 * Bottom sheet that shows a coupon's expiration date and, when tapped, notifies the caller through
 * the Handler it was given, then closes. The sheet holds the coupon and handler from construction.
 * A coupon-less instance closes itself as soon as its view exists.
 */
package app.promo;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.prefs.AppHelper;

import java.text.DateFormat;

public class CouponExpirationSheet extends BottomSheetDialogFragment {
    private final Coupon coupon;
    private final Handler handler;

    /**
     * Used when the framework recreates the fragment. Both fields are then null, so onViewCreated
     * dismisses before anything else reads them.
     */
    public CouponExpirationSheet() {
        this(null, null);
    }

    public CouponExpirationSheet(Coupon coupon, Handler handler) {
        this.coupon = coupon;
        this.handler = handler;
    }

    private void onOkClicked(View view) {
        // Message code 11 goes to the caller's handler before the sheet closes; the handler
        // decides what it means.
        handler.sendEmptyMessage(11);
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qz__copy_by_year, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // In landscape the sheet is forced to the expanded state, so all of it shows instead of
        // only the collapsed part.
        if (AppHelper.isLandscape(requireContext())) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (coupon == null) {
            dismiss();
            return;
        }

        // Default-locale date style, so the text follows the device's formatting.
        DateFormat df = DateFormat.getDateInstance();
        String message = String.format(
                getString(R.string.coupon_expiration_format), df.format(coupon.getExpiration()));
        TextView titleView = view.findViewById(R.id.coupon_expiration_text);
        titleView.setText(message);

        // The whole root view is the click target, so a tap anywhere on the sheet counts as OK.
        view.setOnClickListener(this::onOkClicked);
    }
}

/*
 * Promotional dialog for a single coupon. Its title and background image are chosen from the
 * coupon code. When shown, it stores the current time under "Promotion Date". Redeem hands the
 * coupon to the purchase helper and closes, and Close simply closes. The dialog cannot be
 * cancelled by back or outside taps, so these two buttons are the only ways out. Without a coupon
 * it dismisses immediately and records nothing.
 */
package app.promo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.R;

import app.prefs.AppPreferences;

import java.util.Date;

public class PromoOfferFragment extends DialogFragment {
    private final Coupon coupon;

    /**
     * The framework uses this constructor on recreation; the coupon is then null and onViewCreated
     * dismisses.
     */
    public PromoOfferFragment() {
        this(null);
    }

    public PromoOfferFragment(Coupon coupon) {
        this.coupon = coupon;
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onRedeemClicked(View view) {
        // The coupon travels on to the purchase dialog before this one closes; both use the parent
        // fragment manager.
        PurchaseHelper.showPurchaseDialogWithCoupon(requireContext(), getParentFragmentManager(), coupon);
        dismiss();
    }

    private void recordPromotionDate() {
        Date now = new Date();
        // Stores epoch milliseconds. It is overwritten every time the view is created with a
        // coupon, so only the most recent showing is kept.
        AppPreferences.putLongPref(requireContext(), "Promotion Date", now.getTime());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.qz_historical_exif, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (coupon == null) {
            dismiss();
            return;
        }

        // The code must be non-null, because equals is called on it directly.
        String couponCode = coupon.getCouponCode();
        int titleResId, backImgRes;

        // Exact string matches only. Unknown codes get the default title. Only the Christmas and
        // New Year codes get their own backgrounds, and every other case uses the generic image.
        if (couponCode.equals("promo_mid_season_sale")) {
            titleResId = R.string.promo_mid_season_title;
            backImgRes = R.drawable.img_promo_background;

        } else if (couponCode.equals("promo_summer_sale")) {
            titleResId = R.string.promo_summer_title;
            backImgRes = R.drawable.img_promo_background;

        } else if (couponCode.equals("promo_black_friday_sale")) {
            titleResId = R.string.promo_black_friday_title;
            backImgRes = R.drawable.img_promo_background;

        } else if (couponCode.equals("promo_cyber_monday_sale")) {
            titleResId = R.string.promo_cyber_monday_title;
            backImgRes = R.drawable.img_promo_background;

        } else if (couponCode.equals("promo_double_eleven_sale")) {
            titleResId = R.string.promo_double_eleven_title;
            backImgRes = R.drawable.img_promo_background;

        } else if (couponCode.equals("promo_xmas_sale")) {
            titleResId = R.string.promo_xmas_title;
            backImgRes = R.drawable.img_xmas_hat_background;

        } else if (couponCode.equals("promo_new_year_sale")) {
            titleResId = R.string.promo_new_year_title;
            backImgRes = R.drawable.img_fireworks_background;

        } else {
            titleResId = R.string.promo_default_title;
            backImgRes = R.drawable.img_promo_background;
        }

        TextView promoTitleView = view.findViewById(R.id.promo_title);
        promoTitleView.setText(titleResId);

        ImageView backImgView = view.findViewById(R.id.promo_background);
        backImgView.setImageResource(backImgRes);

        // Runs only after the null-coupon check, so a dismissed-at-once dialog leaves the stored
        // date untouched.
        recordPromotionDate();
        // Back press and outside taps are ignored from here on.
        setCancelable(false);

        Button redeemButton = view.findViewById(R.id.promo_redeem_button);
        Button closeButton = view.findViewById(R.id.promo_close_button);

        redeemButton.setOnClickListener(this::onRedeemClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
    }
}

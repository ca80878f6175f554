/*
 * Dialog base type whose subclasses accept a coupon through applyCoupon.
 */
package app.promo;

import androidx.fragment.app.DialogFragment;

public abstract class BaseCouponDialog extends DialogFragment {
    public abstract void applyCoupon(Coupon coupon);
}

/*
 * Plain data holder for one coupon, filled field by field through setters. Only the code and the
 * expiration have getters, so the id, coupon type and discount type are write-only here.
 */
package app.promo;

import java.util.Date;

public class Coupon {
    private long couponId;
    private String couponCode;
    private int couponType;
    private int discountType;
    private Date expiration;

    public String getCouponCode() {
        return couponCode;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public void setCouponId(long couponId) {
        this.couponId = couponId;
    }

    public void setCouponType(int couponType) {
        this.couponType = couponType;
    }

    public void setDiscountType(int discountType) {
        this.discountType = discountType;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }
}

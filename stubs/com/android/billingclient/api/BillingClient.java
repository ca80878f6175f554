// Stand-in for Google Play Billing (not served here): answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No store is reachable: setup reports BILLING_UNAVAILABLE, there are no products, and a purchase
 * flow never succeeds. Only a test's own call to {@link #setTestStore} makes a store appear.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static boolean testAvailable;
    private static List<SkuDetails> testSkus = Collections.emptyList();
    private static List<Purchase> testPurchases = Collections.emptyList();

    /** Test hook: a store with these products, whose next purchase flow yields these purchases. */
    public static synchronized void setTestStore(boolean available, List<SkuDetails> skus, List<Purchase> purchases) {
        testAvailable = available;
        testSkus = skus == null ? Collections.<SkuDetails>emptyList() : new ArrayList<>(skus);
        testPurchases = purchases == null ? Collections.<Purchase>emptyList() : new ArrayList<>(purchases);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(boolean ok) {
        return new BillingResult(ok ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            ready = testAvailable;
        }
        stateListener.onBillingSetupFinished(result(ready));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(ready);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        if (ready) {
            synchronized (BillingClient.class) {
                for (SkuDetails details : testSkus) {
                    if (details.getType().equals(params.getType()) && params.getSkusList().contains(details.getSku())) {
                        found.add(details);
                    }
                }
            }
        }
        responseListener.onSkuDetailsResponse(result(ready), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(false);
        }
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = testPurchases;
            testPurchases = Collections.emptyList();
        }
        if (listener != null) {
            if (purchases.isEmpty()) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            } else {
                listener.onPurchasesUpdated(result(true), purchases);
            }
        }
        return result(true);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        ackListener.onAcknowledgePurchaseResponse(result(ready));
    }
}

/*
 * Store dialog that lists subscription and lifetime products from Google Play Billing, lets the
 * user buy one, and registers the purchase with the app's server. Creating the view builds the
 * billing client and connects. A successful setup queries both product groups, and each result
 * goes to a show method that fills a price button and keeps the details in a shared list. A
 * coupon, fetched from the server or passed through applyCoupon, switches the yearly and lifetime
 * buttons to promo products. A bought product is acknowledged if needed, uploaded, and on success
 * replaced by a confirmation dialog.
 */
package app.promo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.R;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.prefs.AppHelper;
import app.prefs.AppPreferences;
import app.prefs.BackgroundTasks;
import app.prefs.DateUtils;
import app.prefs.ValueConverter;

import app.util.Utils;

import account.AccountUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @noinspection deprecation
 */
public class SubscriptionStoreFragment extends BaseCouponDialog {

    /**
     * Set by applyCoupon or by the first message from the expiration sheet. Once true, the yearly
     * and lifetime buttons buy promo products and the regular prices appear struck through.
     */
    private boolean promoApplied;
    /**
     * Gates every purchase. It becomes true when the server coupon request returns a non-empty
     * reply or when applyCoupon receives a coupon, and it is written from a background task.
     */
    private boolean couponFetched;
    /**
     * Allows at most one reconnect after a billing disconnect; it is never reset.
     */
    private boolean billingRetried;
    /**
     * Set in onDestroyView; the SKU result loops stop at the next item once it is true.
     */
    private boolean destroyed;

    private Coupon coupon;
    private BillingClient billingClient;
    /**
     * Every details object that reaches a show method with a live view is appended here.
     * launchPurchaseFlow takes the first entry whose SKU matches, so after a promo re-query the
     * first-stored copy of a SKU is used.
     */
    private final List<SkuDetails> skuDetails = new ArrayList<>();

    /**
     * Acts only on PURCHASED purchases; pending or other states are ignored. An unacknowledged
     * purchase is acknowledged first and uploaded only if that returns OK. An already acknowledged
     * one is uploaded at once.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            uploadPurchase(purchase);
                        }
                    }
                });

            } else {
                uploadPurchase(purchase);
            }
        }
    }

    /**
     * Only an OK setup leads to querySkus; any other setup result leaves the buttons without
     * prices and purchases unmatched.
     */
    private void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkus();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The first disconnect starts a new connection with a fresh listener, and later
                // disconnects are left alone.
                if (!billingRetried) {
                    billingRetried = true;
                    startBillingConnection();
                }
            }
        });
    }

    /**
     * Does nothing until a coupon exists, whether fetched or applied.
     */
    private void showCouponDialog() {
        if (coupon == null) {
            return;
        }

        // Runs on the main looper. Any message from the sheet turns on the promo and re-queries
        // both product groups, so promo prices load. The flag keeps repeated messages from
        // querying again.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (!promoApplied) {
                    promoApplied = true;
                    querySkus();
                }
            }
        };

        new CouponExpirationSheet(coupon, handler)
                .show(getParentFragmentManager(), "CouponFragment");
    }

    /**
     * With no view, the details are neither stored nor shown. With the promo on, the promo
     * lifetime price goes on the button and the regular price is struck through in its own label.
     * Otherwise only the regular price fills the button and promo results are ignored.
     */
    private void showLifetimeSku(SkuDetails details) {
        View view = getView();
        if (view == null) {
            return;
        }
        skuDetails.add(details);

        Button lifetime = view.findViewById(R.id.lifetime_button);

        if (promoApplied) {
            if (details.getSku().equals(PRODUCT_ID_PROMO_LIFETIME)) {
                lifetime.setText(details.getPrice());

            } else if (details.getSku().equals(PRODUCT_ID_LIFETIME)) {
                TextView oldPrice = view.findViewById(R.id.lifetime_original_price);
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPrice.setText(details.getPrice());
            }

        } else {
            if (details.getSku().equals(PRODUCT_ID_LIFETIME)) {
                lifetime.setText(details.getPrice());
            }
        }
    }

    /**
     * Monthly has no promo variant. For example, a price of "4.99" with the month string "month"
     * gives "4.99 / month".
     */
    private void showMonthlySku(SkuDetails details) {
        if (getView() == null) {
            return;
        }
        skuDetails.add(details);

        Button monthly = getView().findViewById(R.id.monthly_button);
        String text = String.format(
                "%s / %s",
                details.getPrice(),
                getText(R.string.month));
        monthly.setText(text);
    }

    /**
     * The same "price / year" text goes either on the button or in the struck-through label,
     * depending on promoApplied and on which yearly SKU arrived.
     */
    private void showYearlySku(SkuDetails details) {
        View view = getView();
        if (view == null) {
            return;
        }
        skuDetails.add(details);

        Button yearly = getView().findViewById(R.id.yearly_button);
        String text = String.format(
                "%s / %s",
                details.getPrice(),
                getText(R.string.year));

        if (promoApplied) {
            if (details.getSku().equals(PRODUCT_ID_PROMO_YEARLY)) {
                yearly.setText(text);

            } else if (details.getSku().equals(PRODUCT_ID_YEARLY)) {
                TextView oldPrice = view.findViewById(R.id.yearly_original_price);
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                oldPrice.setText(text);
            }

        } else {
            if (details.getSku().equals(PRODUCT_ID_YEARLY)) {
                yearly.setText(text);
            }
        }
    }

    /**
     * The subject is the support format filled with the app name; the body argument is null.
     */
    private void contactSupport(View view) {
        String title = String.format(
                getString(R.string.support_email_subject), getString(R.string.app_name));
        AppHelper.sendEmail(requireContext(), targetEmail, title, null);
    }

    private void onCouponClicked(View view) {
        showCouponDialog();
    }

    /**
     * Does nothing until couponFetched is true. With a ready client it launches the first stored
     * SKU whose id matches. If prices have not loaded yet, no entry matches and the click has no
     * effect. A client that is not ready shows an error dialog instead.
     */
    private void launchPurchaseFlow(String productId) {
        if (!couponFetched) {
            return;
        }

        if (billingClient.isReady()) {
            for (SkuDetails details : skuDetails) {
                if (details.getSku().equals(productId)) {
                    launchBillingFlow(details);
                    break;
                }
            }

        } else {
            Utils.showDialogResAsync(
                    requireContext(),
                    R.string.error_title,
                    R.string.billing_unavailable);
        }
    }

    /**
     * Lifetime products are one-time INAPP items, so they need their own query, separate from the
     * SUBS one.
     */
    private void queryLifetimeSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID_LIFETIME);
        skuList.add(PRODUCT_ID_PROMO_LIFETIME);

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        SkuDetailsParams params = builder.build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                             List<SkuDetails> skuList) {
                // A null list means no details came back, so no buttons change.
                if (skuList == null) {
                    return;
                }
                // Results are handed to BackgroundTasks, and the loop checks destroyed before each
                // item so a closed view is not touched further.
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        for (SkuDetails skuDetails : skuList) {
                            if (destroyed) {
                                break;
                            }

                            if (skuDetails.getSku().equals(PRODUCT_ID_LIFETIME) ||
                                    skuDetails.getSku().equals(PRODUCT_ID_PROMO_LIFETIME)) {
                                showLifetimeSku(skuDetails);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Both queries are asynchronous and independent, so their results can arrive in either order.
     */
    private void querySkus() {
        querySubscriptionSkus();
        queryLifetimeSkus();
    }

    /**
     * Requests monthly, yearly and promo yearly together; the loop below sends each result to its
     * show method.
     */
    private void querySubscriptionSkus() {
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID_MONTHLY);
        skuList.add(PRODUCT_ID_YEARLY);
        skuList.add(PRODUCT_ID_PROMO_YEARLY);

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        SkuDetailsParams params = builder.build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                             List<SkuDetails> skuList) {
                if (skuList == null) {
                    return;
                }
                BackgroundTasks.runAction(new BackgroundTasks.Action() {
                    @Override
                    public void run() {
                        for (SkuDetails skuDetails : skuList) {
                            if (destroyed) {
                                break;
                            }

                            if (skuDetails.getSku().equals(PRODUCT_ID_MONTHLY)) {
                                showMonthlySku(skuDetails);

                            } else if (skuDetails.getSku().equals(PRODUCT_ID_YEARLY) ||
                                    skuDetails.getSku().equals(PRODUCT_ID_PROMO_YEARLY)) {
                                showYearlySku(skuDetails);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the account id to the coupon endpoint off the main thread. Afterwards, onComplete
     * shows the coupon container if a coupon arrived, shows nothing if the reply had none, and
     * shows an error dialog if the request failed.
     */
    private void fetchCoupon() {
        final Map params = new HashMap();
        params.put("account_id", String.valueOf(AccountUtils.getAccountId(requireContext())));

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            @Override
            public void onComplete() {
                if (couponFetched) {
                    if (coupon != null) {
                        getView().findViewById(R.id.coupon_container).setVisibility(View.VISIBLE);
                    }

                } else {
                    Utils.showDialogResAsync(
                            requireContext(),
                            R.string.error_title,
                            R.string.coupon_retrieve_failed);
                }
            }

            @Override
            public void runInBackground() {
                try {
                    Map<String, Object> responseMap = ApiClient.request(
                            requireContext(),
                            "/ws/coupon/retrieve_coupon",
                            params);

                    // A null or empty reply counts as a failure and keeps purchases blocked.
                    if (responseMap == null || responseMap.size() == 0) {
                        couponFetched = false;
                        return;
                    }

                    // Any non-empty reply unblocks purchases, even one that carries no coupon.
                    couponFetched = true;
                    // A missing or false has_coupon leaves coupon null. Otherwise each field is
                    // converted from the reply and the new coupon replaces the stored one only
                    // when complete.
                    if (responseMap.get("has_coupon") != null) {
                        if (ValueConverter.toBoolean(responseMap.get("has_coupon"))) {
                            Coupon retrieved = new Coupon();

                            retrieved.setCouponId(ValueConverter.toLong(responseMap.get("coupon_id")));
                            retrieved.setCouponCode(ValueConverter.asString(responseMap.get("coupon_code")));
                            retrieved.setCouponType(ValueConverter.toInt(responseMap.get("coupon_type")));
                            retrieved.setDiscountType(ValueConverter.toInt(responseMap.get("discount_type")));
                            retrieved.setExpiration(DateUtils.toDate(responseMap.get("expiration_time")));
                            coupon = retrieved;
                        }
                    }

                } catch (Exception e) {
                    // Any exception marks the fetch as failed, so onComplete shows the error
                    // dialog.
                    Utils.logError(e.getMessage(), e);
                    couponFetched = false;
                }
            }
        });
    }


    /**
     * The progress bar is switched on through runOnUiThread, so this method can be called from
     * billing callbacks.
     */
    private void uploadPurchase(Purchase purchase) {
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressVisible(true);
            }
        });

        Context context = requireContext();
        String productId = null;

        // Only the first SKU of the purchase is used; a purchase with no SKUs returns here without
        // uploading.
        if (purchase.getSkus().size() > 0) {
            productId = purchase.getSkus().get(0);
        }
        if (productId == null) {
            return;
        }

        // The key joins product id and token with "::". For example, product "p" and token "t"
        // give "p::t". It is stored before the request, and the uploaded flag is stored after it.
        String purchaseKey = String.format("%s::%s", productId, purchase.getPurchaseToken());
        AppPreferences.putStringPref(context, "PURCHASE_QUERY_KEY", purchaseKey);
        long accountId = AccountUtils.getAccountId(context);

        final Map params = new HashMap<String, String>();
        params.put("account_id", String.valueOf(accountId));
        params.put("purchase_query_key", purchaseKey);

        BackgroundTasks.runTask(new BackgroundTasks.Callback() {
            // Written in runInBackground and read in onComplete. It stays false unless the server
            // reports success.
            boolean uploaded = false;

            @Override
            public void onComplete() {
                setProgressVisible(false);

                // On success the store closes in favour of the confirmation dialog. Otherwise it
                // stays open with the progress bar hidden.
                if (uploaded) {
                    new PurchaseSuccessDialog().show(
                            getParentFragmentManager(), "PurchaseSucceedFragment");
                    dismiss();
                }
            }

            @Override
            public void runInBackground() {
                try {
                    Map<String, Object> responseMap = ApiClient.request(
                            context,
                            "/ws/play_store/save_license",
                            params);

                    // A missing "successful" key leaves uploaded false, and that false is what
                    // gets stored.
                    if (responseMap.get("successful") != null) {
                        uploaded = ValueConverter.toBoolean(responseMap.get("successful"));
                    }
                    AppPreferences.putBooleanPref(context, "PURCHASE_QUERY_KEY_UPLOADED", uploaded);

                } catch (ApiException2 e) {
                    // Only ApiException2 is caught; the stored flag records the failed upload.
                    AppPreferences.putBooleanPref(context, "PURCHASE_QUERY_KEY_UPLOADED", false);
                    Utils.logError(e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Does nothing when the view or the progress bar is absent. Hiding uses GONE, so the bar also
     * gives up its space.
     */
    private void setProgressVisible(boolean visible) {
        if (getView() == null) {
            return;
        }

        View progressBar = getView().findViewById(R.id.purchase_progress);
        if (progressBar != null) {
            if (visible) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private void launchBillingFlow(SkuDetails skuDetails) {
        boolean doLaunch = true;
        // Only SUBS products check device support; INAPP lifetime products skip straight to
        // launch.
        if (skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            BillingResult featureResult = billingClient.isFeatureSupported(
                    BillingClient.FeatureType.SUBSCRIPTIONS);
            int featureResponseCode = featureResult.getResponseCode();

            // Only FEATURE_NOT_SUPPORTED blocks the launch; any other code from the support check
            // lets it proceed.
            if (featureResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                doLaunch = false;
                Utils.showDialogResAsync(
                        requireContext(),
                        R.string.error_title,
                        R.string.subscriptions_not_supported);
            }
        }

        if (doLaunch) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            BillingResult launchResult = billingClient
                    .launchBillingFlow(requireActivity(), flowParams);
            int launchResponseCode = launchResult.getResponseCode();

            // Only the launch itself is checked here. The purchase outcome arrives later through
            // the PurchasesUpdatedListener.
            if (launchResponseCode != BillingClient.BillingResponseCode.OK) {
                Utils.showDialogResAsync(
                        requireContext(),
                        R.string.error_title,
                        R.string.purchase_failed);
            }
        }
    }

    @Override
    public void applyCoupon(Coupon appliedCoupon) {
        // Null is ignored. A coupon turns on the promo and unblocks purchases without a server
        // fetch. If it is applied before the view is created, it also stops onViewCreated from
        // fetching.
        if (appliedCoupon != null) {
            coupon = appliedCoupon;
            promoApplied = true;
            couponFetched = true;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // The title bar is removed so the store layout fills the dialog.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qz_safe_area, container, false);
    }

    @Override
    public void onDestroyView() {
        // Marked first so in-flight SKU loops stop before the billing connection is closed.
        destroyed = true;

        if (billingClient != null) {
            billingClient.endConnection();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both notice texts are filled with the store name through format strings.
        String text1 = String.format(
                getString(R.string.store_notice_format), "Play Store");
        ((TextView) view.findViewById(R.id.store_notice_text)).setText(text1);

        String text2 = String.format(
                getString(R.string.store_detail_format), "Play Store");
        TextView helperTextView = view.findViewById(R.id.store_detail_text);
        helperTextView.setText(text2);

        ImageButton closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        PurchasesUpdatedListener purchasesUpdatedListener =
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(
                            @NonNull BillingResult billingResult,
                            List<Purchase> purchases) {
                        int responseCode = billingResult.getResponseCode();
                        // Only OK results that carry a list reach handlePurchase; cancellations
                        // and errors are dropped without a message.
                        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                };

        // The client accepts pending purchases, but handlePurchase acts only once a purchase is
        // PURCHASED.
        billingClient = BillingClient.newBuilder(requireContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Started after the listener is attached. Prices arrive only through the setup callback.
        startBillingConnection();

        Button monthlyButton = view.findViewById(R.id.monthly_button);
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPurchaseFlow(PRODUCT_ID_MONTHLY);
            }
        });

        Button yearlyButton = view.findViewById(R.id.yearly_button);
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product is chosen at click time, so a promo applied later changes what this
                // button buys.
                if (promoApplied) {
                    launchPurchaseFlow(PRODUCT_ID_PROMO_YEARLY);

                } else {
                    launchPurchaseFlow(PRODUCT_ID_YEARLY);
                }
            }
        });

        Button lifetimeButton = view.findViewById(R.id.lifetime_button);
        lifetimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (promoApplied) {
                    launchPurchaseFlow(PRODUCT_ID_PROMO_LIFETIME);

                } else {
                    launchPurchaseFlow(PRODUCT_ID_LIFETIME);
                }
            }
        });

        view.findViewById(R.id.privacy_policy_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openPrivacyPolicy(requireContext());
                    }
                });
        view.findViewById(R.id.terms_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.openTerms(requireContext());
                    }
                });

        view.findViewById(R.id.contact_support_button)
                .setOnClickListener(this::contactSupport);
        view.findViewById(R.id.coupon_button)
                .setOnClickListener(this::onCouponClicked);

        // Fetches only when no coupon came through applyCoupon; otherwise couponFetched is already
        // true.
        if (coupon == null) {
            fetchCoupon();
        }
    }

    /**
     * Recipient passed to the email helper by contactSupport.
     */
    private static final String targetEmail = "support@company.example";

    /**
     * Product ids must match the ones set up in Google Play. Promo variants exist only for yearly
     * and lifetime.
     */
    private static final String PRODUCT_ID_MONTHLY = "owlfiles_monthly_subscription";
    private static final String PRODUCT_ID_YEARLY = "owlfiles_yearly_subscription";
    private static final String PRODUCT_ID_PROMO_YEARLY = "owlfiles_yearly_subscription_promo";
    private static final String PRODUCT_ID_LIFETIME = "owlfiles_lifetime";
    private static final String PRODUCT_ID_PROMO_LIFETIME = "owlfiles_lifetime_promo";
}

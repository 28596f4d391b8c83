// Stand-in for Google Play Billing 4 (com.android.billingclient.api): a billing service that always answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Connecting works and every SKU asked for is found, but a billing flow always ends, as when the
 * user leaves the payment sheet without paying, in onPurchasesUpdated with USER_CANCELED and no
 * purchase.
 * <p>
 * Test hook, for code among the tests only (there is no public way to pay): the package-private
 * static {@link #answersPaid}. A test sets it by reflection, e.g.
 * {@code BillingClient.class.getDeclaredField("answersPaid")} then {@code setAccessible(true)} and
 * {@code setBoolean(null, true)}, or directly from a test class in this package. While it is
 * true, a billing flow ends with OK and one PURCHASED purchase (a new order ID "GPA.…" and
 * purchase token), and consuming that token answers OK once; a token not owned answers
 * ITEM_NOT_OWNED.
 * <p>
 * As in the library, every callback runs on the main thread.
 */
public class BillingClient {

    @VisibleForTesting
    static volatile boolean answersPaid = false;

    /** Purchase tokens bought and not yet consumed (ownership is per user, not per client). */
    private static final Set<String> ownedTokens = new HashSet<>();

    private static final Random random = new Random();

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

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

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            found.add(new SkuDetails(sku, params.skuType));
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** The payment sheet "opens" (OK); its outcome arrives later in onPurchasesUpdated. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (answersPaid) {
            final Purchase purchase = new Purchase(newOrderId(), UUID.randomUUID().toString(),
                    Purchase.PurchaseState.PURCHASED);
            synchronized (ownedTokens) {
                ownedTokens.add(purchase.getPurchaseToken());
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), purchases));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean owned;
        synchronized (ownedTokens) {
            owned = ownedTokens.remove(params.purchaseToken);
        }
        final BillingResult result = owned
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The form of a Play order ID: "GPA." and four groups of digits. */
    private static String newOrderId() {
        return String.format(Locale.ROOT, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000), random.nextInt(100000));
    }
}

// Stand-in for Google Play Billing 4 (com.android.billingclient.api): a purchase, made only by the billing stand-in.
package com.android.billingclient.api;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;

    /**
     * The library builds a purchase from its JSON and signature, not from these three values.
     */
    Purchase(String orderId, String purchaseToken, int purchaseState) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}

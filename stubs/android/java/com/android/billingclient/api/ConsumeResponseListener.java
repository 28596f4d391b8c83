// Stand-in for Google Play Billing 4 (com.android.billingclient.api): callback for the result of consuming a purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

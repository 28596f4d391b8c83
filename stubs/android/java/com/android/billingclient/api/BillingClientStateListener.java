// Stand-in for Google Play Billing 4 (com.android.billingclient.api): callback for the result of connecting.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

// Stand-in for Google Play Billing 4 (com.android.billingclient.api): callback for the outcome of a billing flow (purchases is null when nothing was bought).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

// Stand-in for Google Play Billing 4 (com.android.billingclient.api): a found in-app product.
package com.android.billingclient.api;

public class SkuDetails {

    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }
}

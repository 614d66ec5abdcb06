package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's product details (see BillingClient): the id as title, no price.
 */
public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}

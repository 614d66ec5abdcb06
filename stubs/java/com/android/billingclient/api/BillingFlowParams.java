/*
 * Carries only the product, none of the library's other options.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's purchase flow request (see BillingClient).
 */
public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}

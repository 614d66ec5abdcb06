/*
 * Keeps no debug message, unlike the library's result.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's result code holder (see BillingClient).
 */
public final class BillingResult {
    int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}

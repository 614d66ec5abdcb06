package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's client (the billing library is not served by any registry, and no
 * store is reachable here). It lists the asked subscriptions but sells nothing: every purchase
 * flow ends unpaid. Only the members the app calls.
 */
public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
    }

    final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        PurchasesUpdatedListener listener;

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

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    /** Answers with one entry per asked product, titled by its id, with no price. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus) {
            list.add(new SkuDetails(sku, params.type));
        }
        responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
    }

    /** No store is reachable: the flow reports no purchase to the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult unpaid = result(BillingResponseCode.BILLING_UNAVAILABLE);
        listener.onPurchasesUpdated(unpaid, null);
        return unpaid;
    }

    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}

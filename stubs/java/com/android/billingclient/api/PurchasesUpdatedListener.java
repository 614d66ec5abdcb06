package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's purchase callback (see BillingClient); purchases is null when
 * nothing was bought.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

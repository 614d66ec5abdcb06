package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for Play Billing's purchase record (see BillingClient), read from the purchase JSON
 * ("productIds", "purchaseState"). The stand-in client makes none.
 */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }
}

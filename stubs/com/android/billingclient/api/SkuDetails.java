/*
 * Stand-in for Google Play Billing's SkuDetails (no billing service can be reached here), the older form of ProductDetails: read from its JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String getPrice() {
        return json.optString("price");
    }
}

/*
 * Stand-in for Google Play Billing's ConsumeResponseListener (no billing service can be reached here).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

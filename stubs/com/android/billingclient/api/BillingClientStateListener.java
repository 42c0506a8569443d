/*
 * Stand-in for Google Play Billing's BillingClientStateListener (no billing service can be reached here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}

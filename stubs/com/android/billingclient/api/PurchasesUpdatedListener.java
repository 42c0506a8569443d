/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (no billing service can be reached here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

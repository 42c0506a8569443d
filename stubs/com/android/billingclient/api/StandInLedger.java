/*
 * Part of the Google Play Billing stand-in (no billing service can be reached here): the purchase
 * tokens the stand-in issued, for the backend stand-in to check, and which of them were consumed.
 */
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class StandInLedger {
    private static final Set<String> issued = new HashSet<>();
    private static final Set<String> consumed = new HashSet<>();
    private static final Set<String> nextPurchases = new HashSet<>();

    private StandInLedger() {
    }

    /** Whether the billing stand-in issued this purchase token. */
    public static synchronized boolean issued(String purchaseToken) {
        return issued.contains(purchaseToken);
    }

    /**
     * For tests only: the next purchase flow for this product ends with a purchase instead of being
     * cancelled. Nothing else makes a purchase.
     */
    public static synchronized void setNextPurchase(String productId) {
        nextPurchases.add(productId);
    }

    /** Takes the purchase a test set for this product, if any. */
    static synchronized boolean takeNextPurchase(String productId) {
        return nextPurchases.remove(productId);
    }

    static synchronized void issue(String purchaseToken) {
        issued.add(purchaseToken);
    }

    /** Marks an issued, unconsumed token consumed; false otherwise. */
    static synchronized boolean consume(String purchaseToken) {
        return issued.contains(purchaseToken) && consumed.add(purchaseToken);
    }
}

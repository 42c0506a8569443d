/*
 * Stand-in for Google Play Billing's Purchase (no billing service can be reached here): one bought product.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final String productId;

    Purchase(String orderId, String purchaseToken, String productId) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.productId = productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        // Always one product; Play Billing reads the list from the purchase's JSON.
        return Collections.singletonList(productId);
    }

    /** The older name of getProducts. */
    public List<String> getSkus() {
        return getProducts();
    }
}

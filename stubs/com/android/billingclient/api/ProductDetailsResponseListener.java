/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener (no billing service can be reached here).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}

/*
 * Stand-in for Google Play Billing's BillingClient (no billing service can be reached here). It
 * connects at once; lists each product asked for under its id, at a price in the currency of the
 * default locale; and ends every purchase flow unpaid (USER_CANCELED, no purchases), unless a test
 * has set the next purchase of that product (StandInLedger.setNextPurchase): then the listener gets
 * a Purchase with a fresh token, recorded in StandInLedger. Consuming answers OK once per issued
 * token. Answers come on the main looper, as the service's would.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    /** The stand-in's catalogue price of every product. */
    private static final BigDecimal PRICE = new BigDecimal("4.99");

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Goes straight to CONNECTED and always reports OK, while the library passes through
        // CONNECTING and can fail setup; this stub never calls onBillingServiceDisconnected.
        connectionState = ConnectionState.CONNECTED;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (connectionState != ConnectionState.CONNECTED) {
            main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        Currency currency;
        try {
            currency = Currency.getInstance(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            currency = Currency.getInstance("EUR"); // the locale names no country
        }
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        String price = format.format(PRICE);
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(),
                    new ProductDetails.OneTimePurchaseOfferDetails(price, currency.getCurrencyCode())));
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * The activity is ignored and no purchase screen is shown, unlike the library, which opens
     * Google Play's purchase sheet.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connectionState != ConnectionState.CONNECTED) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (params.getProductDetailsParamsList().isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        if (StandInLedger.takeNextPurchase(productId)) {
            String token = new BigInteger(256, random).toString(36);
            String orderId = "GPA." + new BigInteger(64, random).toString(10);
            StandInLedger.issue(token);
            Purchase purchase = new Purchase(orderId, token, productId);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = connectionState != ConnectionState.CONNECTED ? BillingResponseCode.SERVICE_DISCONNECTED
                : StandInLedger.consume(token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), token));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds even when no listener was set or enablePendingPurchases was never called, where
         * the library's builder throws IllegalArgumentException; a missing listener fails here
         * only once a purchase flow answers.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

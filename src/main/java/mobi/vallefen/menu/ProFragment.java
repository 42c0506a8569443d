/*
 * Sells a one-time Google Play in-app product and unlocks it through a server check. onCreateView
 * shows either the buy panel or the extend panel, depending on Sailing.getInstance().isPro, covers
 * both with the loader and connects billing. A successful setup leads to queryProducts, which
 * fills the price views, stores proProductDetails and hides the loader. Either button calls buyPro
 * to launch the billing flow, and the purchase listener passes each purchase to
 * verifyProPurchaseRest. A positive server answer leads to consumeProduct, which updates shared
 * state and switches to the extend panel. The fragment is registered on EventBus from onCreate to
 * onDestroy, so onProDateCallback can refresh the expiry date.
 */
package mobi.vallefen.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.ProDateCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ProFragment extends Fragment {
    public static final String TAG = "ProFragment";
    /**
     * Theme wrapper and inflater built in onCreateView so the layout always inflates with
     * R.style.AppTheme, whatever theme the host context has.
     */
    Context contextThemeWrapper;
    LayoutInflater localInflater;
    View rootView;
    SharedPreferences sharedPreferences;
    LinearLayout rootLinearLayout;
    MaterialToolbar closeMaterialToolbar;
    MaterialToolbar materialToolbar;
    ConstraintLayout loaderConstraintLayout;
    NestedScrollView buyNestedScrollView;
    NestedScrollView lengtheningNestedScrollView;
    /**
     * Rebuilt by each connectToGooglePlay call. buyPro and consumeProduct use whichever client is
     * current.
     */
    BillingClient billingClient;
    LinearLayoutManager layoutManager;
    /**
     * Product list sent in the details query. queryProducts appends the configured product id to
     * it on each call.
     */
    private List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    Button buyButton;
    Button lengtheningButton;
    TextView priceLengtheningTextView;
    TextView expireDateTextView;
    TextView priceBuyTextView;
    TextView priceBuyCurrencyTextView;
    TextView priceLengtheningCurrencyTextView;
    /**
     * Stays null until a product details response arrives. buyPro does nothing while it is null,
     * so the buttons have no effect before prices load.
     */
    ProductDetails proProductDetails = null;
    boolean isPro = false;
    /**
     * Gate for onPurchasesUpdated. buyPro sets it to false right before launching a flow, and the
     * listener sets it to true on the first update it handles.
     */
    public boolean purchaseInProgress = false;
    /**
     * Set in onCreate from the arguments. When true, onCreateView swaps the back toolbar for a
     * close toolbar that dismisses the whole parent sheet.
     */
    public boolean isPopUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Only an argument "type" equal to "pro" turns popup mode on. A missing bundle, a missing
        // key or any other value keeps the default false.
        Bundle b = getArguments();
        if( b != null ){
            if( b.containsKey("type") ){
                String type = b.getString("type", "none");
                if( type.equals("pro") ){
                    this.isPopUp = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_pro, container, false);
        // app bar
        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        // The back arrow asks the enclosing MenuBottomSheetDialogFragment to go back one step.
        // With no parent fragment the tap does nothing.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                if(parentFragment != null)
                    parentFragment.navigateBack();
            }
        });
        if( getActivity() != null){
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        closeMaterialToolbar = rootView.findViewById(R.id.closeMaterialToolbar);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        buyNestedScrollView = rootView.findViewById(R.id.buyNestedScrollView);
        buyButton = rootView.findViewById(R.id.buyButton);
        priceBuyTextView = rootView.findViewById(R.id.priceBuyTextView);
        priceBuyCurrencyTextView = rootView.findViewById(R.id.priceBuyCurrencyTextView);
        lengtheningNestedScrollView = rootView.findViewById(R.id.lengtheningNestedScrollView);
        lengtheningButton = rootView.findViewById(R.id.lengtheningButton);
        priceLengtheningTextView = rootView.findViewById(R.id.priceLengtheningTextView);
        priceLengtheningCurrencyTextView = rootView.findViewById(R.id.priceLengtheningCurrencyTextView);
        expireDateTextView = rootView.findViewById(R.id.expireDateTextView);
        // on popup hide top toolbar
        if(isPopUp){
            materialToolbar.setVisibility(View.GONE);
            closeMaterialToolbar.setVisibility(View.VISIBLE);
            closeMaterialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuBottomSheetDialogFragment parentFragment = ((MenuBottomSheetDialogFragment) getParentFragment());
                    if(parentFragment != null){
                        parentFragment.dismiss();
                    }
                }
            });
        }
        // loader
        toggleLoader(true);
        // Users who already have pro see the extend panel and the rest see the buy panel. Both
        // buttons start the same purchase through buyPro.
        if ( Sailing.getInstance().isPro ) {
            lengtheningNestedScrollView.setVisibility(View.VISIBLE);
            buyNestedScrollView.setVisibility(View.GONE);
            lengtheningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyPro();
                }
            });
        } else {
            lengtheningNestedScrollView.setVisibility(View.GONE);
            buyNestedScrollView.setVisibility(View.VISIBLE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyPro();
                }
            });
        }
        // Called after the views are bound, because the billing callbacks write straight into the
        // price views and the loader.
        connectToGooglePlay();
        // stretch the root and the loader (below the toolbar) to the window height
        ViewGroup.LayoutParams layoutParams = this.rootLinearLayout.getLayoutParams();
        // Uses the window height despite the variable name. For example, if Pop.getWindowHeight
        // returns 2000 and Pop.dpToPx(60, …) returns 180, the root becomes 2000 tall and the
        // loader 1820 tall with a top margin of 180, leaving the top strip uncovered.
        int popupWidth = (int)( Pop.getWindowHeight(getContext()));
        if (layoutParams != null) {
            layoutParams.height = popupWidth;
        }
        this.rootLinearLayout.setLayoutParams(layoutParams);
        // The cast assumes the loader's parent is a CoordinatorLayout. Any other parent type would
        // throw ClassCastException here.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        popupWidth = (int)( Pop.getWindowHeight(getContext()));
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = popupWidth - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // An empty click listener makes the loader absorb taps, so the buttons underneath cannot
        // be pressed while it is visible.
        loaderConstraintLayout.setOnClickListener(view -> {});
        Date date = new Date();
        // Records when the screen was last shown under "proSeenDate", formatted with
        // Names.SIMPLE_DATE_FORMAT. apply() writes asynchronously.
        sharedPreferences.edit().putString("proSeenDate", Names.SIMPLE_DATE_FORMAT.format(date)).apply();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate. Events posted after this no longer reach
        // onProDateCallback.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates a fresh billing client with its own purchase listener. Nothing runs if the fragment
     * has no context.
     */
    public void connectToGooglePlay(){
        if( getContext() != null ){
            // A connected previous client is closed first, so repeated calls do not leave extra
            // connections open.
            if( billingClient != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
                billingClient.endConnection();
            }
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener(){
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    // Only the first update of each flow gets past this flag; buyPro clears it.
                    if( !purchaseInProgress ){
                        purchaseInProgress = true;
                        // Each purchase in a successful update goes to the server for
                        // verification. A cancelled flow, an error code or a null list ends here
                        // with no UI change.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                verifyProPurchaseRest(purchase);
                            }
                        }
                    }
                }
            };
            // Pending purchases are enabled for one-time products. Such purchases still arrive
            // through the listener above and are sent for verification like completed ones.
            PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
            billingClient = BillingClient.newBuilder(getContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only a successful setup loads the products. A failed setup or a disconnect
                    // does nothing, so the loader stays visible until connectToGooglePlay is
                    // called again.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The billing client is ready, load the product details.
                        queryProducts();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Queries details for the single product id from R.string.pro_product_id as an INAPP product.
     * The response fills both panels' price views and hides the loader.
     */
    public void queryProducts() {
        QueryProductDetailsParams.Product productDetail = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(getString(R.string.pro_product_id))
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        productList.add(productDetail);

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                try {

                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                            && productDetailsList != null) {
                        // Each returned product overwrites proProductDetails, so the last entry is
                        // the one buyPro will sell.
                        for (ProductDetails productDetails : productDetailsList) {
                            proProductDetails = productDetails;
                            // Billing callbacks may arrive off the main thread, so view updates
                            // are posted to the UI thread. The surrounding catch only covers
                            // exceptions thrown while posting, such as a null activity after
                            // detach. Code inside run() executes later and is outside it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The formatted price is split into number and symbol. For
                                    // example, "$4.99" with a currency whose symbol resolves to
                                    // "$" shows "4.99" in the price view and "$" followed by
                                    // R.string.pro_currency_month in the currency view. If the
                                    // symbol does not occur in the formatted text, the price is
                                    // shown unchanged.
                                    String priceSource = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                    String currencySymbol = Currency.getInstance(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()).getSymbol();
                                    priceSource = priceSource.replace(Currency.getInstance(productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()).getSymbol(), "");
                                    currencySymbol += getString(R.string.pro_currency_month);
                                    priceBuyTextView.setText(priceSource);
                                    priceBuyCurrencyTextView.setText(currencySymbol);
                                    priceLengtheningTextView.setText(priceSource);
                                    priceLengtheningCurrencyTextView.setText(currencySymbol);
                                    // The expiry date is filled only for existing pro users.
                                    // onProDateCallback refreshes it later when a new date
                                    // arrives.
                                    if ( Sailing.getInstance().isPro ) {
                                        expireDateTextView.setText(Names.DOT_SIMPLE_DATE_FORMAT.format(Sailing.getInstance().proExpire));
                                    }
                                    // Hides the loader only once a product has been returned. An
                                    // empty or failed response leaves it visible.
                                    toggleLoader(false);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    public void toggleLoader(boolean visible){
        if( visible ){
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the Play purchase sheet for the loaded product. The result comes back through the
     * listener built in connectToGooglePlay, not through this method.
     */
    public void buyPro(){
        if ( proProductDetails != null ) {
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(proProductDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            if ( getActivity() != null ) {
                // Cleared just before the launch so the purchases listener accepts the first
                // update of this new flow.
                purchaseInProgress = false;
                billingClient.launchBillingFlow(getActivity(), billingFlowParams);
            }
        }
    }

    /**
     * Posts the order id, the purchase token and the purchase's first product id to the
     * "purchase_pro_a" endpoint. The loader is shown when the request starts.
     */
    public void verifyProPurchaseRest(Purchase purchase) {
        RequestParams params = new RequestParams();
        params.add("oid", purchase.getOrderId());
        params.add("pt", purchase.getPurchaseToken());
        params.add("pid", purchase.getProducts().get(0));
        RestClient.post("purchase_pro_a", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if( getActivity() != null ){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleLoader(true);
                        }
                    });
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is handled. A "result" of true moves on to consuming the
                // purchase, and anything else hides the loader and shows an alert.
                if(statusCode == 200){
                    try {
                        if( response.getBoolean("result") ){
                            consumeProduct(purchase);
                        } else {
                            if( getActivity() != null ) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleLoader(false);
                                        // Each known error key, an unknown key and a missing
                                        // "error" object all end in the same R.string.rest_error
                                        // alert with type 1.
                                        if(response.has("error")){
                                            try {
                                                JSONObject errors = response.getJSONObject("error");
                                                if(errors.has("add")){
                                                    if( getActivity() != null ) {
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                    }
                                                } else if(errors.has("notFound")){
                                                    if( getActivity() != null ) {
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                    }
                                                } else if(errors.has("consumption")){
                                                    if( getActivity() != null ) {
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                    }
                                                } else if(errors.has("status")){
                                                    if( getActivity() != null ) {
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                    }
                                                } else {
                                                    if( getActivity() != null ) {
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        } else {
                                            if( getActivity() != null ) {
                                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException | ParseException e) {
                        // A missing or malformed "result" lands here. The loader is hidden and the
                        // same error alert is shown on the UI thread.
                        if( getActivity() != null ) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoader(false);
                                    if( getActivity() != null ) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                    }
                                }
                            });
                        }
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Network or HTTP errors hide the loader and show the error alert before the
                // default handling in super runs.
                if( getActivity() != null ) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleLoader(false);
                            if( getActivity() != null ) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    });
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Consumes the verified purchase by its token, which lets the same one-time product be bought
     * again later through the extend panel.
     */
    public void consumeProduct(Purchase purchase){
        /**
         * Consume the purchased product.
         */
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Only an OK response is acted on. Any other code leaves the loader that
                // verifyProPurchaseRest turned on still visible.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if( getActivity() != null ) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toggleLoader(false);
                                // The token passed to the callback is compared with the purchase
                                // this consume was started for. Success side effects run only on a
                                // match, and a mismatch shows the error alert.
                                if( purchase.getPurchaseToken().equals(purchaseToken) ) {
                                    // Turns on map layers, posts a LoadToMapEvent("bats") and
                                    // clears Sailing.getInstance().purchasesCheck and the
                                    // "purchases" entry in MainActivity.timers.
                                    sharedPreferences.edit().putBoolean("showMapsLayers", true).apply();
                                    EventBus.getDefault().post(new LoadToMapEvent("bats"));
                                    Sailing.getInstance().purchasesCheck = null;
                                    MainActivity.timers.put("purchases", null);
                                    toggleLoader(false);
                                    if( getActivity() != null ) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.pro_success), 0);
                                    }
                                    // After a successful purchase, the screen switches to the
                                    // extend panel and rewires its button to buyPro, matching what
                                    // onCreateView shows for pro users.
                                    buyNestedScrollView.setVisibility(View.GONE);
                                    lengtheningNestedScrollView.setVisibility(View.VISIBLE);
                                    lengtheningButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            buyPro();
                                        }
                                    });
                                } else {
                                    if( getActivity() != null ) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Refreshes the shown pro expiry date.
     */
    @Subscribe
    public void onProDateCallback(ProDateCallback callback) {
        if ( Sailing.getInstance().isPro ) {
            // Uses Names.DOT_SIMPLE_DATE_FORMAT like queryProducts. Nothing changes unless
            // Sailing.getInstance().isPro is true. With EventBus's default thread mode, this runs
            // on the thread that posted the event.
            expireDateTextView.setText(Names.DOT_SIMPLE_DATE_FORMAT.format(Sailing.getInstance().proExpire));
        }
    }
}

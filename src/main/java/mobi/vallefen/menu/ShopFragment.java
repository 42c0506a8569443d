/*
 * Runs the in-app map shop. A REST call to get_maps loads the user's pro status, the map products
 * and past orders. A Google Play BillingClient is then connected and asked for details of each
 * map's Play product id, and every match is added to ProductsAdapter, marked as bought when an
 * order names that map. A buy request arriving over EventBus launches the Play purchase flow; each
 * purchase Play reports is posted to the server for verification, then consumed, after which the
 * shop reloads. The fields mapProducts, productList and orders are filled by the REST callback and
 * read by the billing callbacks, so the Play query must follow the load.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.ProductsAdapter;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.ProductBuyEvent;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.SystemMessage;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MapProduct;
import mobi.vallefen.models.objects.Order;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to sit inside MenuBottomSheetDialogFragment, because the toolbar handler casts its parent
 * to that type. Its EventBus subscribers receive events only between onStart and onStop.
 */
public class ShopFragment extends Fragment{

    //constants
    public static final String TAG = "ShopFragment";

    //Views
    View rootView;
    LinearLayout rootLinearLayout;
    RecyclerView productsRecyclerView;
    ConstraintLayout loaderConstraintLayout, errorConstraintLayout;
    ProductsAdapter productsAdapter;
    LinearLayoutManager layoutManager;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    //context wrapper
    public Context contextThemeWrapper;
    /**
     * These two public fields are assigned from onCreateView's locals of the same names, which
     * shadow them until that assignment runs.
     */
    public LayoutInflater localInflater;
    /**
     * Set in onCreateView only when an activity is attached; the get_maps reply writes the isPro
     * flag into it.
     */
    public SharedPreferences sharedPreferences;

    //Billing variables
    private BillingClient billingClient;
    /**
     * Play product queries, one for each map with a non-empty androidProductId, rebuilt on every
     * good get_maps reply and read by queryProducts.
     */
    private List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
    /**
     * Maps from the last get_maps reply; queryProducts matches Play details against these by
     * androidProductId.
     */
    ArrayList<MapProduct> mapProducts = new ArrayList<>();
    /**
     * Orders from the last reply; a map counts as bought when any order's idMapProduct equals its
     * own.
     */
    ArrayList<Order> orders = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cloning the inflater with the AppTheme wrapper makes the inflated views take that theme
        // whatever the host activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_shop, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // getParentFragment is null when this fragment is not nested, so back does nothing
                // then; a parent of another type would make the cast throw.
                MenuBottomSheetDialogFragment parentController = (MenuBottomSheetDialogFragment) getParentFragment();
                if (parentController != null) parentController.navigateBack();

            }
        });

        if(getActivity() != null) sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        // Kept on the fragment so other code can inflate with the same themed context after
        // onCreateView returns.
        this.contextThemeWrapper = contextThemeWrapper;
        this.localInflater = localInflater;

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        productsRecyclerView = rootView.findViewById(R.id.productsRecyclerView);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        // Starts empty; rows arrive later from queryProducts on the UI thread.
        productsAdapter = new ProductsAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        productsRecyclerView.setLayoutManager(layoutManager);
        productsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        productsRecyclerView.setAdapter(productsAdapter);

        //adjust view height
        ViewGroup.LayoutParams layoutParams = rootLinearLayout.getLayoutParams();
        int windowHeightPx =  Pop.getWindowHeight(getContext());
        // The list area is sized to the window height less Pop.dpToPx(60, …); when the params are
        // null the inflated height stays.
        if(layoutParams != null) layoutParams.height = windowHeightPx - Pop.dpToPx(60, getResources().getDisplayMetrics());
        rootLinearLayout.setLayoutParams(layoutParams);

        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int windowHeigth = Pop.getWindowHeight(getContext());
        if(coordinatorLayoutParams != null) {
            // The loader gets the same height and is pushed down by the same amount through its
            // top margin, so it covers the list area but leaves the top band uncovered.
            coordinatorLayoutParams.height = windowHeigth - Pop.dpToPx(60, getResources().getDisplayMetrics());
            coordinatorLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(coordinatorLayoutParams); //set layout params to view
        //disabling click on background constraint layout
        loaderConstraintLayout.setOnClickListener(v -> {

        });

        //Set error layout height
        CoordinatorLayout.LayoutParams coordinatorErrorConstraintLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if(coordinatorLayoutParams != null){
            coordinatorLayoutParams.height = windowHeigth - Pop.dpToPx(60, getResources().getDisplayMetrics());
            coordinatorLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(coordinatorLayoutParams);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Loading starts only once the view exists, because the REST and billing callbacks write
        // to the loader, error pane and adapter.
        getProductsRest();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Swaps between the product list and the error pane. With error true, conn picks the header:
     * true gives the no-connection text, false the generic one. Retry is wired only while the
     * error pane shows.
     */
    public void setErrorView(boolean error, boolean conn) {

        if (error) {
            if (conn) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }

            productsRecyclerView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry runs the full load again, which also rebuilds the billing client once
                    // the reply succeeds.
                    getProductsRest();
                }
            });

        } else {

            productsRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            // Dropping the listener means a hidden retry button cannot start a second load.
            errorRefreshButton.setOnClickListener(null);

        }

    }

    /**
     * Fetches maps and orders from the server and, on a good reply, hands off to
     * connectToGooglePlay. The loader shown in onStart stays up until queryProducts or a failure
     * handler hides it. For a reply of
     * {"result":true,"maps":{"7":{"androidProductId":"a","wo":[3,5]}},"orders":[]}, one MapProduct
     * is built with waterObjects 3 and 5, and one INAPP query for "a" is added.
     */
    public void getProductsRest() {

        // Clears any earlier error so the list is visible while the request runs.
        setErrorView(false, false);
        RestClient.get("get_maps", new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            //clear previously loaded data
                            mapProducts.clear();
                            // Old maps, queries, orders and adapter rows are dropped only after a
                            // good reply, so a reload after a purchase or refresh does not list
                            // any map twice.
                            productList.clear();
                            orders.clear();

                            productsAdapter.clearData();

                            Gson gson = new Gson();
                            if( response.has("pro")) {
                                // The pro flag is kept both on the Sailing singleton and in
                                // preferences; a reply without "pro" leaves both unchanged.
                                Sailing.getInstance().isPro = response.getBoolean("pro");
                                sharedPreferences.edit().putBoolean("isPro", Sailing.getInstance().isPro).apply();
                            }

                            // The server can send the literal string "null"; that and a missing
                            // key both leave the old expiry in place. A date that does not fit
                            // Names.SIMPLE_DATE_TIME_FORMAT throws, which the catch below only
                            // prints.
                            if( response.has("proExpire") && !response.getString("proExpire").equals("null")){
                                Sailing.getInstance().proExpire= Names.SIMPLE_DATE_TIME_FORMAT.parse(response.getString("proExpire"));
                            }

                            if(response.has("proExpireTime") && !response.getString("proExpireTime").equals("null")){
                                Sailing.getInstance().proExpireTimeInterval = response.getInt("proExpireTime");
                            }

                            // "maps" is compared as text first, so an empty array or "null" skips
                            // parsing. Otherwise it must be an object keyed by arbitrary ids, each
                            // value being one map.
                            if(!response.getString("maps").equals("[]") && !response.getString("maps").equals("null")) {
                                JSONObject mapsJSONObject = response.getJSONObject("maps");
                                Iterator<String> keys = mapsJSONObject.keys();
                                while (keys.hasNext()) {
                                    MapProduct mapProduct;
                                    String currentDynamicKey = keys.next();
                                    JSONObject currentDynamicValue = mapsJSONObject.getJSONObject(currentDynamicKey);
                                    mapProduct = gson.fromJson(String.valueOf(currentDynamicValue), MapProduct.class);
                                    // Gson builds the MapProduct from the whole object; the
                                    // integers under "wo" are then added to waterObjects one by
                                    // one.
                                    JSONArray jsonArray = currentDynamicValue.getJSONArray("wo");
                                    for(int i = 0; i < jsonArray.length(); i++){
                                        mapProduct.waterObjects.add(jsonArray.getInt(i));
                                    }
                                    mapProducts.add(mapProduct);

                                    // A map with an empty androidProductId is left out of the Play
                                    // query, so queryProducts gets no details to match it with.
                                    if(!mapProduct.androidProductId.equals("")){
                                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(mapProduct.androidProductId).setProductType(BillingClient.ProductType.INAPP).build());
                                    }
                                }
                            }

                            // Unlike "maps", "orders" is read as an array; each entry becomes an
                            // Order through Gson.
                            if(!response.getString("orders").equals("[]") && !response.getString("orders").equals("null")) {
                                JSONArray orderJsonArray = response.getJSONArray("orders");
                                for (int i = 0; i < orderJsonArray.length(); i++) {
                                    Order order;
                                    JSONObject orderObject = orderJsonArray.getJSONObject(i);
                                    order = gson.fromJson(String.valueOf(orderObject), Order.class);
                                    orders.add(order);
                                }
                            }

                            //connect to google play and query the products
                            connectToGooglePlay();

                        } else {
                            // A reply whose result is false shows the generic error and hides the
                            // loader; no billing connection is made.
                            setErrorView(true, false);
                            toggleLoader(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStart() {
                // Runs as the request starts: the loader covers the list, and any earlier error
                // pane is hidden.
                setErrorView(false, false);
                toggleLoader(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // When Pop.isHostOk rejects the throwable's message, conn is true and the
                // no-connection header is shown.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // A non-JSON failure body always gets the generic error header.
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, res, throwable);
            }
        });

    }

    /**
     * Sends a purchase's order id, token and product id to purchase_map_a. A true result goes on
     * to consumeProduct; any other outcome hides the loader and shows the rest_error alert.
     */
    public void verifyMapPurchaseRest(Purchase purchase){
        RequestParams requestParams = new RequestParams();
        requestParams.add("oid", purchase.getOrderId());
        requestParams.add("pt", purchase.getPurchaseToken());
        // Only the first product id in the purchase is sent.
        requestParams.add("pid", purchase.getSkus().get(0));
        RestClient.post("purchase_map_a", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,  Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if(response.getBoolean("result")) {
                            // Consuming only after the server accepts keeps an unverified purchase
                            // unconsumed with Play.
                            consumeProduct(purchase);
                        } else {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleLoader(false);
                                        // Every error key, and a reply with none, leads to the
                                        // same rest_error alert.
                                        if (response.has("error")) {
                                            try {
                                                JSONObject jsonObject = response.getJSONObject("error");
                                                if (jsonObject.has("add") ) {
                                                    if (getActivity() != null)
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                } else if (jsonObject.has("notFound")) {
                                                    if (getActivity() != null)
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                } else if (jsonObject.has("consumption")) {
                                                    if (getActivity() != null)
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                } else if (jsonObject.has("status")) {
                                                    if (getActivity() != null)
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                } else {
                                                    if (getActivity() != null)
                                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        } else {
                                            if (getActivity() != null)
                                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException | ParseException e) {
                        // A reply that cannot be read shows the alert and hides the loader, both
                        // on the UI thread, and only while an activity is attached.
                        if (getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if ( getActivity() != null ) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                    }
                                    e.printStackTrace();
                                    toggleLoader(false);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                // The loader covers the shop from the moment verification starts until a reply or
                // failure hides it.
                toggleLoader(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The alert and loader change run only while an activity is attached; otherwise
                // the failure passes silently.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toggleLoader(false);
                            if (getActivity() != null)
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    });
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public void toggleLoader(boolean show) {
        if(show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new BillingClient for each load and connects it; queryProducts runs only when setup
     * reports OK. Returns early without a context, since the builder needs one.
     */
    public void connectToGooglePlay(){

        //if fragment context is null, do not proceed with the connection
        if(getContext() == null) return;

        // A still-connected client from an earlier load is closed before being replaced, so only
        // one connection stays live from this path.
        if(billingClient != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED){
            billingClient.endConnection();
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {

                // Other response codes, or a null list, are ignored here; every purchase reported
                // with OK goes to the server before any consume.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                    for(Purchase purchase : purchases){

                        verifyMapPurchaseRest(purchase);

                    }
                }

            }

        };

        // Turning on pending purchases for one-time products lets Play report purchases that are
        // not yet paid.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams
                .newBuilder()
                .enableOneTimeProducts()
                .build();

        billingClient = BillingClient
                .newBuilder(getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build();

        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only after a successful setup, since the query needs a
                // connected client.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {

            }
        };

        billingClient.startConnection(stateListener);

    }

    /**
     * Asks Play for details of the ids in productList and turns each match into an adapter row.
     * Must follow a good get_maps reply and a connected billingClient, since it reads productList,
     * mapProducts and orders.
     */
    public void queryProducts(){

        final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
             @Override
             public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
                 try{
                     if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && list != null) {
                         boolean noProducts = true;
                         for(ProductDetails productDetails : list){
                             // Every map sharing a returned product id gets its own row, so two
                             // maps with the same androidProductId both appear with the same Play
                             // details.
                             for(MapProduct productSearch: mapProducts){
                                 if(productDetails.getProductId().equals(productSearch.androidProductId)){
                                     MapProduct mapProduct = productSearch;
                                     boolean purchased = false;
                                     for(Order order : orders){
                                         // Example: with orders for maps 2 and 4, map 4 is marked
                                         // bought and map 5 is not.
                                         if(order.idMapProduct == mapProduct.idMapProduct)purchased = true;
                                     }
                                     final boolean finalPurchased = purchased;
                                     if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             productsAdapter.addItem(productDetails, mapProduct, finalPurchased);
                                         }
                                     });
                                     noProducts = false;
                                 }
                             }
                         }
                         // noProducts stays true when no returned detail matched any map,
                         // including an empty list, and the adapter then shows its empty state.
                         if(noProducts){
                             if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     productsAdapter.setNoData(true);
                                 }
                             });
                         }
                         // Hidden only after an OK response; the loader stays up for any other
                         // code.
                         if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 toggleLoader(false);
                             }
                         });
                     }
                 } catch (Exception e){
                     e.printStackTrace();
                 }
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);

    }

    /**
     * Consumes a purchase that the server has verified, so the one-time product can be bought
     * again. On success the shop reloads, the map view is told through LoadToMapEvent to load, and
     * the purchases timer runs again so the bought maps are named. A consume error code shows
     * nothing and leaves the loader visible.
     */
    public void consumeProduct(Purchase purchase) {

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {

                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                            if(getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoader(false);
                                    // The consumed token must equal this purchase's token before
                                    // the shop reloads; any other token shows the rest_error
                                    // alert.
                                    if(purchase.getPurchaseToken().equals(outToken)){
                                        getProductsRest();
                                        EventBus.getDefault().post(new LoadToMapEvent("bats"));
                                        // The bought maps' names are read again on the next tick.
                                        MainActivity.timers.put("purchases", null);
                                    } else {
                                        if(getActivity() != null) AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                    }
                                }
                            });

                        }
                    }
                };

        billingClient.consumeAsync(consumeParams, listener);
    }

    @Subscribe
    public void onProductBuyEvent(ProductBuyEvent productBuyEvent) {
        // Wraps the ProductDetails carried by the event, which came from queryProducts through the
        // adapter rows, as the one item in the flow.
        ImmutableList productList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productBuyEvent.skuDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();

        // Needs billingClient set by connectToGooglePlay; the outcome arrives later in that
        // client's purchasesUpdatedListener, not here.
        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }

    @Subscribe
    public void onRefreshEvent(RefreshEvent refreshEvent) {
        // Only the "products" value reloads; maps and orders are cleared at once, and the queries
        // and adapter rows are cleared when the new reply arrives.
        if(refreshEvent.refresh.equals("products")){
            mapProducts.clear();
            orders.clear();
            getProductsRest();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so buy, refresh and system message events
        // reach this fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingClient != null) {
            // The billing connection lives as long as the fragment, not just its view, so it is
            // closed here.
            billingClient.endConnection();
        }

    }

    @Subscribe
    public void onSystemMessage(SystemMessage systemMessage){

        // Shows the message and its type as a simple alert, and only while an activity is
        // attached.
        if(getActivity() != null) AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), systemMessage.message, systemMessage.type);

    }
}

/*
 * Shows a list of promotions inside a parent bottom sheet, with a row of category filter chips
 * above it. handleRefresh either calls the "promos" endpoint through RestClient or reuses the
 * static cache if it is fresh enough. Each time the data or the filter selection changes, the same
 * three steps run in order: filterPromos rebuilds filteredPromos from the static promos and
 * categories, showFilters redraws the chips, and printPromos sends the result to the adapter. Item
 * taps arrive as EventBus events only while the fragment is started. A tap either opens a details
 * screen or toggles a favourite through the "promo_fav" endpoint.
 */
package mobi.vallefen.promos;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.PromosAdapter;
import mobi.vallefen.callbacks.PromoEvent;
import mobi.vallefen.callbacks.PromoReloadEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Promo;
import mobi.vallefen.models.objects.PromoCategory;
import mobi.vallefen.models.objects.PromosFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromosFragment extends Fragment {

    public static final String TAG = "PromosFragment";

    HorizontalScrollView filtersHorizontalScrollView;
    LinearLayout filtersLinearLayout;
    LinearLayout rootLinearLayout;
    RecyclerView promosRecyclerView;
    LinearLayoutManager layoutManager;
    ConstraintLayout loaderConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    View rootView;
    Context contextThemeWrapper;
    LayoutInflater localInflater;

    PromosAdapter promosAdapter;
    /**
     * The promos, categories and lastRefresh fields are static, so they outlive this fragment
     * instance and every instance shares them; that shared state is what allows handleRefresh to
     * skip the network.
     */
    public static ArrayList<Promo> promos = new ArrayList<>();
    public static ArrayList<PromoCategory> categories = new ArrayList<>();
    public static Date lastRefresh = null;

    /**
     * Holds the promos currently shown. filterPromos rebuilds it and printPromos reads it, so
     * printPromos must run after filterPromos.
     */
    ArrayList<Promo> filteredPromos = new ArrayList<Promo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are inflated through a clone of the inflater wrapped in AppTheme, so the layout is
        // styled by that theme whatever the host's theme is. The getData handler also reads
        // localized strings from this wrapper.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_promos, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow relies on the parent fragment being a
                // MenuBottomSheetDialogFragment. With no parent it does nothing, and a parent of
                // another type would fail the cast.
                final MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) getParentFragment();
                if (parent != null) {
                    parent.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        filtersHorizontalScrollView = rootView.findViewById(R.id.filtersHorizontalScrollView);
        filtersLinearLayout = rootView.findViewById(R.id.filtersLinearLayout);
        promosRecyclerView = rootView.findViewById(R.id.promosRecyclerView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        promosAdapter = new PromosAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        promosRecyclerView.setLayoutManager(layoutManager);
        promosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        promosRecyclerView.setAdapter(promosAdapter);

        // The refresh starts before the overlays below are sized. That is harmless because the
        // loader and error views only change visibility and are laid out later in the same pass.
        handleRefresh();

        //rootLinearLayout
        ViewGroup.LayoutParams rootLinearLayoutLayoutParams = rootLinearLayout.getLayoutParams();
        // The content column is sized to the window height minus 140 dp, so the scrolling list
        // gets a fixed height inside the sheet.
        int rootLinearLayoutHeight = Pop.getWindowHeight(getContext());
        if (rootLinearLayoutLayoutParams != null) {
            rootLinearLayoutLayoutParams.height = rootLinearLayoutHeight - Pop.dpToPx(140, (getResources().getDisplayMetrics()));
        }
        rootLinearLayout.setLayoutParams(rootLinearLayoutLayoutParams);

        //loader
        CoordinatorLayout.LayoutParams loaderConstraintLayoutLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int osmWindowHeight = Pop.getWindowHeight(getContext());
        if (loaderConstraintLayoutLayoutParams != null) {
            loaderConstraintLayoutLayoutParams.height = osmWindowHeight - Pop.dpToPx(60, (getResources().getDisplayMetrics()));
            loaderConstraintLayoutLayoutParams.setMargins(0, Pop.dpToPx(60, (getResources().getDisplayMetrics())), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderConstraintLayoutLayoutParams);

        // The empty listener makes the loader overlay clickable, so taps land on it and do not
        // reach the dimmed list underneath while a request runs.
        loaderConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //error
        CoordinatorLayout.LayoutParams errorConstraintLayoutLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (errorConstraintLayoutLayoutParams != null) {
            errorConstraintLayoutLayoutParams.height = osmWindowHeight - Pop.dpToPx(60, (getResources().getDisplayMetrics()));
            errorConstraintLayoutLayoutParams.setMargins(0, Pop.dpToPx(60, (getResources().getDisplayMetrics())), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorConstraintLayoutLayoutParams);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so EventBus events are delivered only between start
        // and stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Fetches categories and promos, replaces both static lists, and redraws the screen. The
     * handleRefresh cache and the error screen's retry button both lead here; the retry button
     * always hits the network.
     */
    public void getData() {

        RequestParams requestParams = new RequestParams();
        // The coordinates are sent only when a current location exists: latitude as x and
        // longitude as y. With no location the request carries no parameters.
        if (Sailing.getInstance().currentLocation != null) {
            requestParams.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            requestParams.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
        }

        RestClient.get("promos", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Before the request, any earlier error screen is cleared and the list is dimmed
                // rather than hidden (hide is false).
                setErrorView(false, false);
                toggleLoader(true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (statusCode == 200) {

                    try {

                        // A 200 response whose result is false shows the generic error screen. A
                        // JSONException only prints a stack trace and leaves the lists
                        // part-filled; in every success path the loader is hidden at the end.
                        boolean result = response.getBoolean("result");
                        if (result) {

                            Gson gson = new Gson();

                            //categories
                            categories.clear();
                            // A built-in category with id 0 for favourites is always added first.
                            // Like every category, it is marked as filtering when PromosFilters
                            // still holds its id, so an earlier selection survives a reload.
                            PromoCategory cat = new PromoCategory(0, contextThemeWrapper.getString(R.string.promos_category_fav));
                            if (PromosFilters.getInstance().ids.contains(cat.id)) {
                                cat.filter = true;
                            }
                            categories.add(cat);
                            // The array is parsed only when the field's text is not an empty JSON
                            // array. With none, the list holds just the favourites entry.
                            if (!response.getString("categories").equals("[]")) {
                                JSONArray categoriesArray = response.getJSONArray("categories");
                                for (int i = 0; i < categoriesArray.length(); i++) {
                                    JSONObject categoryObject = categoriesArray.getJSONObject(i);
                                    PromoCategory category = new PromoCategory(categoryObject.getInt("id"), categoryObject.getString("name"));
                                    if (PromosFilters.getInstance().ids.contains(category.id)) {
                                        category.filter = true;
                                    }
                                    categories.add(category);
                                }
                            }

                            //promos
                            promos.clear();
                            if (!response.getString("promos").equals("[]")) {
                                JSONArray promosArray = response.getJSONArray("promos");
                                for (int i = 0; i < promosArray.length(); i++) {
                                    JSONObject promoObject = promosArray.getJSONObject(i);
                                    // Gson maps the plain fields. Dates and coordinates are then
                                    // applied through setters, skipping absent keys and JSON
                                    // nulls, which getString returns as the text "null".
                                    Promo promo = gson.fromJson(String.valueOf(promoObject), Promo.class);
                                    if (promoObject.has("dateFrom") && !promoObject.getString("dateFrom").equals("null")) {
                                        promo.setDateFrom(promoObject.getString("dateFrom"));
                                    }
                                    if (promoObject.has("dateTo") && !promoObject.getString("dateTo").equals("null")) {
                                        promo.setDateTo(promoObject.getString("dateTo"));
                                    }
                                    // A location is set only when both coordinates are present and
                                    // non-null; if either is missing the promo keeps no location.
                                    if (promoObject.has("longitude") && promoObject.has("latitude")) {
                                        String longitude = promoObject.getString("longitude");
                                        String latitude = promoObject.getString("latitude");
                                        if (!longitude.equals("null") && !latitude.equals("null")) {
                                            promo.setLocation(latitude, longitude);
                                        }
                                    }
                                    promos.add(promo);
                                }
                            }

                            // The timestamp is set only after both lists are fully rebuilt.
                            // handleRefresh uses it to decide whether the cache is still fresh.
                            lastRefresh = new Date();
                            filterPromos();
                            showFilters();
                            printPromos();

                        } else {
                            setErrorView(true, false);
                            toggleLoader(false, false);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                toggleLoader(false, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false, false);
                // Only this failure variant can report being offline: it does so when Pop.isHostOk
                // rejects the throwable's message. Every failure clears lastRefresh, so the next
                // handleRefresh goes to the network instead of trusting a partial cache.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                lastRefresh = null;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                setErrorView(true, false);
                lastRefresh = null;
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                toggleLoader(false, false);
                setErrorView(true, false);
                lastRefresh = null;
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });

    }

    /**
     * The cache is used only when lastRefresh is set and is at most 15 minutes old. Otherwise the
     * data is fetched.
     */
    public void handleRefresh() {

        // Cached promos are reused without a network call when the previous load is less than 15
        // minutes old.
        if (lastRefresh != null) {
            Calendar calNow = Calendar.getInstance();
            calNow.add(Calendar.MINUTE, -15);
            Date minus = calNow.getTime();
            if (lastRefresh.getTime() < minus.getTime()) {
                getData();
            } else {
                // Reusing the cache resets the timestamp to now, so the window slides. For
                // example, a load at minute 0, a reopen at minute 10 and another at minute 20 all
                // reuse the cache, because each reopen restarts the 15 minutes.
                lastRefresh = new Date();
                filterPromos();
                showFilters();
                printPromos();
            }
        } else {
            getData();
        }

    }

    /**
     * With loadingStart true, hide chooses between making the list invisible (used by fav) and
     * dimming it to half opacity (used by getData). Ending always restores full visibility and
     * opacity, whichever mode was used.
     */
    public void toggleLoader(boolean loadingStart, boolean hide) {
        if (loadingStart) {
            if (hide) {
                promosRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                promosRecyclerView.setAlpha(0.5f);
            }
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            promosRecyclerView.setVisibility(View.VISIBLE);
            promosRecyclerView.setAlpha(1.0f);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * In the error state the list is removed from layout and the retry button is wired to getData,
     * which skips the cache. Leaving the error state removes the listener, so a hidden button
     * cannot trigger a request.
     */
    public void setErrorView(boolean error, boolean offline) {
        if (error) {
            if(offline){
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            promosRecyclerView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getData();
                }
            });
        } else {
            promosRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    public void showFilters() {

        // Without an attached activity the whole chip row is hidden, because the colours and
        // drawables below are resolved through the activity.
        if (getActivity() != null) {

            // The chips are rebuilt from scratch on every call, so their state always matches the
            // current category flags.
            filtersLinearLayout.removeAllViews();

            if (categories.size() > 0) {

                boolean filterEnabled = false;
                for (PromoCategory c : categories) {
                    if (c.filter) {
                        filterEnabled = true;
                    }
                }

                //reset
                final View filterCloseView = getLayoutInflater().inflate(R.layout.filter_close, null);
                final ImageView filterCloseImageView = filterCloseView.findViewById(R.id.filterCloseImageView);
                if (filterEnabled) {
                    filterCloseImageView.setColorFilter(getActivity().getColor(R.color.text));
                    filterCloseView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            filterClear();
                        }
                    });
                } else {
                    filterCloseImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
                    filterCloseView.setOnClickListener(null);
                }
                filtersLinearLayout.addView(filterCloseView);

                //categories
                for (int i = 0; i < categories.size(); i++) {

                    //aktywne
                    if (categories.get(i).id == 0) {

                        //fav - aktywne, jesli jest chociaz 1
                        categories.get(i).enabled = false;
                        for (Promo p : promos) {
                            if (p.fav) {
                                categories.get(i).enabled = true;
                            }
                        }

                    } else {

                        //kategoria - aktywna, jesli jest chociaz 1 oferta w kategorii
                        categories.get(i).enabled = false;
                        for (Promo p : promos) {
                            if (p.idCategory == categories.get(i).id) {
                                categories.get(i).enabled = true;
                            }
                        }

                    }

                    View view = getLayoutInflater().inflate(R.layout.filter_item, null);

                    ConstraintLayout filterConstraintLayout = view.findViewById(R.id.filterConstraintLayout);
                    TextView filterTextView = view.findViewById(R.id.filterTextView);
                    ImageView filterImageView = view.findViewById(R.id.filterImageView);
                    filterTextView.setText(categories.get(i).name);

                    //imageview
                    final String filterAssetName = MainActivity.promoCategoriesImages.get(i);
                    if (filterAssetName != null && !filterAssetName.equals("")) {
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier(filterAssetName, "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        filterImageView.setBackgroundResource(0);
                        filterImageView.setVisibility(View.GONE);
                    }

                    //enabled / disabled
                    if (categories.get(i).enabled) {
                        filterTextView.setTextColor(getActivity().getColor(R.color.text));
                        filterImageView.setColorFilter(getActivity().getColor(R.color.text));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_round_background_alt));
                    } else {
                        filterTextView.setTextColor(getActivity().getColor(R.color.textDisabled));
                        filterImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
                    }

                    //filter
                    if (categories.get(i).filter) {

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_border_grey2_circle_promo));

                        if (categories.get(i).id == 7) {
                            filterImageView.setVisibility(View.VISIBLE);
                        }

                    }

                    //add
                    filtersLinearLayout.addView(view);

                    // The loop index is copied into an effectively final local so the click
                    // listener can capture it.
                    int finalI = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap toggles the filter only if the chip is enabled or already
                            // filtering. A filter on a category that has since lost all its promos
                            // can still be turned off, but a new filter on it cannot be turned on.
                            if (categories.get(finalI).enabled || categories.get(finalI).filter) {
                                categories.get(finalI).filter = !categories.get(finalI).filter;
                                filterPromos();
                                showFilters();
                                printPromos();
                            }
                        }
                    });

                }

            }
        } else {
            filtersLinearLayout.setVisibility(View.GONE);
        }

    }

    public void filterClear() {
        for (int i = 0; i < categories.size(); i++) {
            categories.get(i).filter = false;
        }
        // Besides clearing the flags on each category, this empties the ids kept by PromosFilters,
        // so the next getData does not restore the old selection.
        PromosFilters.getInstance().ids.clear();
        filterPromos();
        showFilters();
        printPromos();
    }

    public void filterPromos() {

        // The adapter is emptied here, before printPromos adds the new items, so the order
        // filterPromos then printPromos matters.
        promosAdapter.clearData();
        filteredPromos.clear();

        boolean filterEnabled = false;
        for (PromoCategory c : categories) {
            if (c.filter) {
                filterEnabled = true;
            }
        }

        ArrayList<Integer> ids = new ArrayList<>();

        // Selected categories combine as OR: a promo is kept if it is a favourite while favourites
        // is selected, or if its category is selected. The ids list stops a promo from being added
        // twice. For example, promo 5 that is a favourite in selected category 3, with favourites
        // also selected, is added on the first match and skipped on the second.
        if (filterEnabled) {

            for (Promo promo : promos) {
                for (PromoCategory category : categories) {
                    if (category.id == 0 && category.filter && promo.fav) {
                        if (!ids.contains(promo.id)) {
                            ids.add(promo.id);
                            filteredPromos.add(promo);
                        }
                    } else if (category.id == promo.idCategory && category.filter) {
                        if (!ids.contains(promo.id)) {
                            ids.add(promo.id);
                            filteredPromos.add(promo);
                        }
                    }
                }
            }

        } else {
            // With no filter, a new list copies all promos. Because it is a copy, the clear at the
            // start of the next call cannot empty the shared static list.
            filteredPromos = new ArrayList<>(promos);
        }

    }

    public void printPromos() {

        if (filteredPromos.size() > 0) {

            // The chip row is shown only when there is something to list. An empty result,
            // including an empty filter match, sets the adapter's no-data state instead.
            filtersHorizontalScrollView.setVisibility(View.VISIBLE);
            for (Promo p : filteredPromos) {
                promosAdapter.addItem(p, 0);
            }

        } else {
            promosAdapter.setNoData(true);
        }

    }

    /**
     * Asks the server to set the opposite of the promo's current favourite state: 1 when fav is
     * false, 0 when true. While the request runs, the list is hidden completely rather than
     * dimmed.
     */
    public void fav(Promo promo, int index) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("id", promo.id);
        requestParams.put("fav", promo.fav ? 0 : 1);

        RestClient.post("promo_fav", requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                toggleLoader(true, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), PromosFragment.this.getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body is passed to the string variant, so both kinds show
                // the same alert and hide the loader.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false, false);
                if (statusCode == 200) {
                    try {

                        Boolean result = response.getBoolean("result");

                        if (result) {

                            // On success, fav is set to the inverse of the value the promo had
                            // when the request started. Every cached promo with the same id is
                            // updated, and the screen is re-filtered. If only favourites are being
                            // shown, a promo that is no longer a favourite drops out of the list.
                            for (int i = 0; i < promos.size(); i++) {
                                if (promos.get(i).id == promo.id) {
                                    promos.get(i).fav = !promo.fav;
                                }
                            }
                            filterPromos();
                            showFilters();
                            printPromos();

                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), PromosFragment.this.getString(R.string.promos_fav_error), 1);
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), PromosFragment.this.getString(R.string.promos_fav_error), 1);
                        }
                    }
                }
            }

        });

    }

    /**
     * Opening needs both a promo and an attached activity. The details screen is shown by the
     * parent bottom sheet, which replaces this child fragment with it; without that parent nothing
     * happens.
     */
    public void openPromo(Promo promo) {

        if (promo != null && getActivity() != null) {
            final MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) getParentFragment();
            if (parent != null) {
                parent.replaceChildFragment(new PromoDetailsFragment(promo.id), "PromoDetailsFragment");
            }
        }

    }

    @Subscribe
    public void onPromoEvent(PromoEvent event) {

        // Only the actions "open" and "fav" are handled; any other action string is ignored.
        if (event.action.equals("open")) {
            openPromo(event.promo);
        } else if (event.action.equals("fav")) {
            fav(event.promo, event.index);
        }

    }

    @Subscribe
    public void onPromoReloadEvent(PromoReloadEvent event) {
        filterPromos();
        showFilters();
        printPromos();
    }

}

/*
 * Shows a paged list of points of interest from the "poi" REST endpoint, filtered by the shared
 * PoiFilters singleton, inside a parent ChooseBottomSheetDialogFragment. getDataRest builds the
 * request from the filters and the current location. Its handler parses each JSON item into a Poi,
 * appends it to pois and calls printPois, which copies only the not-yet-shown tail of pois into
 * the adapter together with header rows. Chips, search text and EventBus events change PoiFilters
 * and reload from offset 0, while scrolling to the end appends the next page. Each request carries
 * a random uuid kept in currentUuid, so only the newest response is applied.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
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
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.PoiAdapter;
import mobi.vallefen.callbacks.CallEvent;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.FilterDistanceCallback;
import mobi.vallefen.callbacks.FiltersOnMapEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.OnMapEventItem;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.TermsEvent;
import mobi.vallefen.callbacks.TraceEvent;
import mobi.vallefen.callbacks.TraceItemEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.menu.TermsFragment;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.PoiImages;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMPoi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiFragment extends Fragment {

    public static final String TAG = "PoiFragment";

    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    /**
     * Number of non-POI rows (the placeholder row and the distance headers) in the current
     * adapter. The scroll listener subtracts it from adapter positions to compare against
     * listItemsCount, so it must change whenever such a row is added or the adapter is replaced.
     */
    int headersCount = 0;
    /**
     * Largest distanceRounded seen during the current printPois pass. A distance header row is
     * inserted each time an item exceeds it.
     */
    Integer lastDist = 0;
    /**
     * Every POI loaded so far across pages, in server order. Its size is the "start" offset for
     * the next page. It survives view recreation and is emptied only in onDestroy or by a recreate
     * response.
     */
    public ArrayList<Poi> pois = new ArrayList<>();
    /**
     * Set to true once a response adds no items, which stops the scroll listener from requesting
     * more pages. Set back to false by any response that adds items.
     */
    public boolean allPois = false;
    /**
     * True only while a next-page request started by the scroll listener is in flight. It blocks
     * duplicate page requests and makes toggleLoader do nothing.
     */
    public boolean isLoading = false;
    /**
     * Number of entries of pois already copied into the adapter. printPois starts copying at this
     * index.
     */
    public int listItemsCount = 0;
    /**
     * When true, the next afterTextChanged in the search field is skipped without a fetch and the
     * flag is cleared. onViewCreated sets it when the view is rebuilt from existing pois.
     */
    public boolean back = false;
    public boolean searchMode = false;
    /**
     * Guards the single placeholder row that printPois adds at the top. It is reset in
     * onDestroyView and by chip taps so that a new adapter receives the row again.
     */
    public boolean termsInfoAdded = false;
    /**
     * Records whether the last request sent a location. printPois inserts distance headers only
     * when it is true.
     */
    boolean withDistance = false;
    /**
     * uuid of the newest request. Responses that echo a different uuid are ignored.
     */
    String currentUuid = null;
    /**
     * Assigned in onViewCreated. It is stored in MainActivity.contextFragment when the list is
     * handed to the map.
     */
    Fragment thisFragment = null;
    Typeface simpleLineFont;

    MaterialToolbar materialToolbar;
    MenuItem searchItem;
    View searchView;
    EditText searchEditText;
    LinearLayout rootLinearLayout;
    public ConstraintLayout loaderConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    public CoordinatorLayout poiCoordinatorLayout;
    public RecyclerView listRecyclerView;
    public ConstraintLayout buttonsConstraintLayout;
    public HorizontalScrollView filtersHorizontalScrollView;
    LinearLayout filtersLinearLayout;
    public Button filterOnMapButton;
    public PoiAdapter poiAdapter;
    public LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a ContextThemeWrapper, so its views are styled with
        // R.style.AppTheme.
        contextThemeWrapper  = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_poi, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        // The navigation icon asks the parent sheet to go back. Nothing happens when there is no
        // parent fragment.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment parent = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if(parent != null)
                    parent.navigateBack();
            }
        });

        // Returning false leaves every menu click unconsumed, even after it has been handled here.
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The item is kept in searchItem because search() swaps its icon between the open
                // and closed states and needs it to be set.
                if(item.getItemId() == R.id.menu_search)
                {
                    searchItem = item;
                    search();
                }
                else if(item.getItemId() == R.id.menu_filter && getActivity() != null)
                    new PoiFilterFragment().show(getActivity().getSupportFragmentManager(), "PoiFilterFragment");
                return false;
            }
        });

        // Icon font applied to the search field when search() builds it.
        simpleLineFont = Typeface.createFromAsset(requireActivity().getAssets(), "fonts/simple-line-icons.otf");

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        poiCoordinatorLayout = rootView.findViewById(R.id.poiConstraintLayout);
        poiCoordinatorLayout.setVisibility(View.VISIBLE);
        listRecyclerView = rootView.findViewById(R.id.listRecyclerView);
        buttonsConstraintLayout = rootView.findViewById(R.id.buttonsConstraintLayout);
        filtersHorizontalScrollView = rootView.findViewById(R.id.filtersHorizontalScrollView);
        filtersLinearLayout = rootView.findViewById(R.id.filtersLinearLayout);
        filterOnMapButton = rootView.findViewById(R.id.filterOnMapButton);

        // This adapter is replaced by a new one on every recreate response in getDataRest.
        poiAdapter = new PoiAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        listRecyclerView.setLayoutManager(layoutManager);
        listRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listRecyclerView.setAdapter(poiAdapter);
        listRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the last item has been scrolled into view
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if(!isLoading){
                        // Lists of zero or one POI never trigger paging.
                        if(listItemsCount > 1){
                            // The last visible adapter position plus one, minus the header rows,
                            // equals the POI count only when the final row is on screen. Example:
                            // one placeholder row and two distance headers over 20 POIs give 23
                            // rows. A last visible index of 22 gives 22 + 1 - 3 = 20, which
                            // matches, so the next page is requested.
                            if (
                                (
                                    ( (layoutManager.findLastVisibleItemPosition() + 1) - headersCount ) == listItemsCount)
                            ) {
                                if(!allPois){
                                    // isLoading is set before the request so that a second idle
                                    // event cannot start another page. It also makes getDataRest's
                                    // handler skip the full-screen loader for this page.
                                    isLoading = true;
                                    getDataRest(false);
                                }
                            }
                        }
                    }
                }
            }
        });
        listRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Hands the loaded list to the map. The Sailing singleton receives pois and allPois, and
        // FiltersOnMapEvent("poi") is posted. This fragment and its first visible position are
        // recorded in MainActivity so printPois can scroll back there later, and the sheet is then
        // dismissed.
        filterOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoiFilters.getInstance().showOnMap = true;
                Sailing.getInstance().poi = pois;
                Sailing.getInstance().allPoi = allPois;
                EventBus.getDefault().post(new FiltersOnMapEvent("poi"));
                MainActivity.contextFragment = thisFragment;
                MainActivity.contextFragmentTag = "PoiFragment";
                // This is an adapter position, so it counts header rows too. printPois passes it
                // straight to scrollToPosition.
                MainActivity.contextFragmentPosition = layoutManager.findFirstVisibleItemPosition();
                ChooseBottomSheetDialogFragment parent = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if(parent != null)
                    parent.dismiss();
            }
        });

        // The root area's height is the Pop.getWindowHeight value less Pop.dpToPx(150, ...). The
        // params are written back even when they are null.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int cHeight = Pop.getWindowHeight(getContext());
        if(params != null) {
            params.height = cHeight - Pop.dpToPx(150, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(params);

        // The loader overlay and the error panel share the same geometry: the window height less
        // Pop.dpToPx(60), with a top margin of that same amount. The cast requires both of them to
        // sit in a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params2 = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        cHeight = Pop.getWindowHeight(getContext());
        if(params2 != null) {
            params2.height = cHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            params2.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(params2);
        // The empty listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the list underneath while loading.
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        // Reuses the cHeight value computed for the loader.
        CoordinatorLayout.LayoutParams params3 = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if(params3 != null) {
            params3.height = cHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            params3.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(params3);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here rather than in onCreateView. The map button reads it only after the view
        // exists.
        thisFragment = this;

        // When pois is already filled, the instance kept its data while its view was recreated.
        // The list is then rebuilt locally into the empty adapter made in onCreateView instead of
        // being refetched, so both counters start again at zero.
        if(pois.size() > 0){
            listItemsCount = 0;
            headersCount = 0;
            // Makes the next search text change skip its fetch.
            back = true;
            showFilters();
            printPois();
        }
        else
            getDataRest(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Hides the keyboard opened for the search field when the fragment stops.
        EventBus.getDefault().unregister(this);
        if(getActivity() != null){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                if(searchEditText != null)
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adapter data and pois are cleared only when the fragment itself is destroyed. onDestroyView
     * keeps pois so that a recreated view can be refilled without a request.
     */
    @Override
    public void onDestroy() {
        if(poiAdapter != null){
            poiAdapter.clearData();
        }
        pois.clear();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Reset so that the next printPois on a new view adds the placeholder row again.
        termsInfoAdded = false;
        super.onDestroyView();
    }


    /**
     * Reloads from the first page only for a RefreshEvent carrying the "poi" key.
     */
    @Subscribe
    public void onRefreshEvent(RefreshEvent event){
        if(event.refresh.equals("poi")) {
            getDataRest(true);
        }
    }

    /**
     * Stores the chosen distance, redraws the chips so the distance chip shows it, then reloads
     * from offset 0.
     */
    @Subscribe
    public void onFilterDistanceCallback(FilterDistanceCallback event){
        PoiFilters.getInstance().distance = event.distance;
        showFilters();
        getDataRest(true);
    }


    /**
     * Replaces this child with a TermsFragment built with "PoiFragment". This happens only while
     * the fragment is attached to an activity and has a parent sheet.
     */
    @Subscribe
    public void onTermsEvent(TermsEvent event){
        if(getActivity() != null){
            ChooseBottomSheetDialogFragment parent = ((ChooseBottomSheetDialogFragment) getParentFragment());
            if(parent != null)
                parent.replaceChildFragment(new TermsFragment("PoiFragment"), "TermsFragment");
        }
    }

    /**
     * Delegates to fav, which sends the opposite of the POI's current fav state to the server.
     */
    @Subscribe
    public void onFavEvent(FavouriteCallback event){
        if(event.poi != null){
            fav(event.poi);
        }
    }

    /**
     * phone1 takes precedence and phone2 is used only when phone1 is null or empty. With neither
     * number, no dialer opens. ACTION_DIAL opens the dialer with the number filled in but does not
     * place the call.
     */
    @Subscribe
    public void onCallEvent(CallEvent event){
        if(event.poi != null){
            String phone = "";
            if(event.poi.phone1 != null && !event.poi.phone1.equals(""))
                phone = event.poi.phone1;
            else if(event.poi.phone2 != null && !event.poi.phone2.equals(""))
                phone = event.poi.phone2;
            if(!phone.equals("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        }
    }

    /**
     * Re-posts the row action as an OnMapEvent, only while attached to an activity.
     */
    @Subscribe
    public void  onOnMapEventItem(OnMapEventItem item){
        if(item.poi != null){
            if(getActivity() != null){
                EventBus.getDefault().post(new OnMapEvent(item.poi));
            }
        }
    }

    /**
     * Re-posts the row action as a TraceEvent, only while attached to an activity.
     */
    @Subscribe
    public void  onTraceItemEvent(TraceItemEvent item){
        if(item.poi != null){
            if(getActivity() != null){
                EventBus.getDefault().post(new TraceEvent(item.poi));
            }
        }
    }

    /**
     * Only details events without an option open the details screen. The keyboard is hidden first,
     * then this child is replaced by a PoiDetailsFragment for the POI id.
     */
    @Subscribe
    public void onDetailsEvent(DetailsEvent details){
        if(details.poi != null && details.option == null){

            if(getContext() != null){
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    if(searchEditText != null)
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }

            if(getActivity() != null){
                ChooseBottomSheetDialogFragment parent = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if(parent != null)
                    parent.replaceChildFragment(new PoiDetailsFragment(details.poi.id, false), "PoiDetailsFragment");
            }
        }
    }

    /**
     * Requests one page of POIs. With recreate true, start is 0 and the response replaces the list
     * and the adapter. Otherwise start is pois.size() and the response is appended. Example: with
     * 40 POIs loaded, a next-page request sends start=40.
     */
    public void getDataRest(boolean recreate) {

        // A one-element array, because locals used inside the anonymous handler must be
        // effectively final. It marks a response to a superseded request so that the loader is
        // left alone.
        Boolean[] notThisData = {false};

        RequestParams params = new RequestParams();
        // All filter values are sent as strings, taken from PoiFilters at the moment the request
        // is built.
        params.add("search", PoiFilters.getInstance().searchText);
        params.add("group", Integer.toString(PoiFilters.getInstance().group));
        params.add("category", Integer.toString(PoiFilters.getInstance().category));
        params.add("distance", Integer.toString(PoiFilters.getInstance().distance));
        params.add("sort", Integer.toString(PoiFilters.getInstance().sort));
        if(recreate)
            params.add("start", "0");
        else
            params.add("start", Integer.toString(pois.size()));
        // x carries the latitude and y the longitude. withDistance is set when the request is
        // built, but printPois reads it only when the response arrives.
        if(Sailing.getInstance().currentLocation != null){
            params.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            params.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
            withDistance = true;
        }
        else
            withDistance = false;

        // A fresh uuid replaces currentUuid at once. Any request still in flight becomes stale
        // even before this one returns.
        String uuid = UUID.randomUUID().toString();
        currentUuid = uuid;
        params.add("uuid", uuid);
        RestClient.get("poi", params, new JsonHttpResponseHandler(){

            // For a next-page request isLoading is already true, so toggleLoader does nothing and
            // no overlay appears. For a first-page request the list is dimmed under the overlay.
            @Override
            public void onStart() {
                setErrorView(false, false);
                toggleLoader(true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if(statusCode == 200){
                    try {
                        // A false "result" shows the generic error panel and hides the loader.
                        if(response.getBoolean("result")) {

                            Gson gson = new Gson();
                            // Responses to superseded requests are ignored
                            if(response.getJSONObject("get").getString("uuid").equals(currentUuid)){

                                // Each applied response restarts the distance-header tracking.
                                lastDist = 0;

                                // A recreate discards the counters and builds a new adapter rather
                                // than clearing the old one. termsInfoAdded is not reset here, so
                                // the fresh adapter gets the placeholder row only if a caller,
                                // such as a chip tap, reset that flag beforehand.
                                if(recreate){
                                    listItemsCount = 0;
                                    headersCount = 0;
                                    pois.clear();
                                    poiAdapter = new PoiAdapter(getActivity());
                                    listRecyclerView.setAdapter(poiAdapter);
                                }

                                // Records the count before this page, so the code below can tell
                                // whether anything was appended and whether this is the first
                                // page.
                                int size = pois.size();
                                // Both an empty array and a JSON null in "poi" mean that no more
                                // items exist.
                                if(!response.getString("poi").equals("[]") && !response.getString("poi").equals("null")){
                                    JSONObject objtmp;
                                    JSONArray tmpArray = response.getJSONArray("poi");
                                    for(int i = 0; i < tmpArray.length(); i++){
                                        objtmp = tmpArray.getJSONObject(i);
                                        // Gson fills the plain fields. Distance, location,
                                        // premiumExpire, images and rate are then set by hand from
                                        // the same JSON object.
                                        Poi poiItem = gson.fromJson(String.valueOf(objtmp), Poi.class);
                                        String distance = objtmp.getString("distance");
                                        // The server sends distance as an integer in hundredths,
                                        // so float division by 100 turns "1234" into 12.34. A
                                        // "null" string leaves the field untouched.
                                        if(!distance.equals("null"))
                                            poiItem.distance = (float)Integer.valueOf(distance) / 100;
                                        String longitude = objtmp.getString("longitude");
                                        String latitude = objtmp.getString("latitude");
                                        // The point is built only when both coordinates are
                                        // present. JTS Coordinate takes x first, so the point
                                        // stores longitude as x and latitude as y.
                                        if(!longitude.equals("null") && !latitude.equals("null")){
                                            GeometryFactory gf = new GeometryFactory();
                                            poiItem.location = gf.createPoint(new Coordinate(Double.valueOf(longitude), Double.valueOf(latitude)));
                                        }
                                        // Parsed with the shared Names.SIMPLE_DATE_TIME_FORMAT. A
                                        // parse failure only logs the error and leaves the field
                                        // unset.
                                        if(objtmp.has("premiumExpire") && !objtmp.getString("premiumExpire").equals("null")){
                                            String dateStr = objtmp.getString("premiumExpire");
                                            DateFormat formatter = Names.SIMPLE_DATE_TIME_FORMAT;
                                            try {
                                                poiItem.premiumExpire = formatter.parse(dateStr);
                                            } catch (ParseException e) { e.printStackTrace(); }
                                        }
                                        // Each image entry supplies small, medium and large URLs,
                                        // which are appended in order to poiItem.poiImages.
                                        if(objtmp.has("images") && !objtmp.getString("images").equals("null")){
                                            PoiImages poiItemImages;
                                            JSONArray tmpArray2 = objtmp.getJSONArray("images");
                                            for(int y = 0; y < tmpArray2.length(); y++){
                                                poiItemImages = new PoiImages();
                                                poiItemImages.smallImageUrl = tmpArray2.getJSONObject(y).getString("small");
                                                poiItemImages.mediumImageUrl = tmpArray2.getJSONObject(y).getString("medium");
                                                poiItemImages.largeImageUrl = tmpArray2.getJSONObject(y).getString("large");
                                                poiItem.poiImages.add(poiItemImages);
                                            }
                                        }
                                        // When present, the rate object must hold rate_sum,
                                        // rate_count and rate_user. A missing key throws
                                        // JSONException, which abandons the rest of this response.
                                        if(objtmp.has("rate")){
                                            JSONObject objRate = objtmp.getJSONObject("rate");
                                            poiItem.rateSum = objRate.getInt("rate_sum");
                                            poiItem.rateCount = objRate.getInt("rate_count");
                                            poiItem.rateUser = objRate.getInt("rate_user");
                                        }
                                        pois.add(poiItem);
                                    }

                                    // allPois becomes true only when this page appended nothing,
                                    // and that stops further paging.
                                    allPois = pois.size() > size ? false : true;
                                    // On the first page, the adapter's no-data state is switched
                                    // off before rows are added.
                                    if(size == 0)
                                        poiAdapter.setNoData(false);

                                    // The chips are redrawn, then only the new tail of pois is
                                    // copied into the adapter.
                                    showFilters();
                                    printPois();
                                }
                                else{
                                    // An empty page marks the list complete. During paging the
                                    // existing rows stay as they are; otherwise the adapter shows
                                    // its no-data state.
                                    allPois = true;
                                    if(isLoading) {

                                    }
                                    else
                                        poiAdapter.setNoData(true);
                                }
                            }
                            else
                                notThisData[0] = true;

                            // A stale response does not touch the loader and leaves it to the
                            // newer request's handler.
                            if(!notThisData[0]){
                                toggleLoader(false, false);
                            }

                        }
                        else{
                            setErrorView(true, false);
                            toggleLoader(false, false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared for every response, including stale ones and non-200 codes, so paging
                // can resume.
                isLoading = false;
            }

            // A failure with a JSON body shows the no-connection header when Pop.isHostOk returns
            // false for the exception message, and the generic header otherwise.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse)
            {
                isLoading = false;
                toggleLoader(false, false);
                setErrorView(true, !Pop.isHostOk(e.getMessage()));
                super.onFailure(statusCode, headers, e, errorResponse);
            }

            // A failure with a text body always uses the generic header.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isLoading = false;
                toggleLoader(false, false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Shows or hides the loading overlay, and does nothing at all while isLoading is true. When
     * showing, hider true makes the list invisible and false dims it to half opacity. Hiding
     * restores both the visibility and full opacity.
     */
    public void toggleLoader(boolean visibile, boolean hider){
        if(!isLoading){
            if(visibile) {
                if (hider)
                    listRecyclerView.setVisibility(View.INVISIBLE);
                else
                    listRecyclerView.setAlpha(0.5f);
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            }
            else {
                listRecyclerView.setVisibility(View.VISIBLE);
                listRecyclerView.setAlpha(1f);
                loaderConstraintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the error panel in place of the list and the chip button row, with a retry button that
     * reloads from offset 0. Hiding shows the list again and removes the listener, but leaves
     * buttonsConstraintLayout for showFilters to restore.
     */
    public void setErrorView(boolean visibile, boolean noConnection){
        if(visibile) {
            if(noConnection)
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            else
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            listRecyclerView.setVisibility(View.GONE);
            buttonsConstraintLayout.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataRest(true);
                }
            });
        }
        else {
            listRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Appends pois from index listItemsCount onward to the adapter, preceded once per adapter by
     * the placeholder row. With withDistance set, each item whose rounded distance exceeds the
     * previous maximum gets a header row first. Both kinds of extra row are counted in
     * headersCount.
     */
    public void printPois(){
        if(pois.size() > 0){
            // lastDist restarts at 0 on every call. The first appended item of a later page
            // therefore gets a header whenever its distanceRounded is above 0.
            lastDist = 0;
            if(!termsInfoAdded){
                // The last argument is the row type passed to the adapter: 3 for this placeholder,
                // 1 for distance headers and 0 for POI rows.
                poiAdapter.addItem(new Poi(), 3);
                headersCount++;
                termsInfoAdded = true;
            }

            if(withDistance) {
                for (int i = listItemsCount; i < pois.size(); i++) {
                    // Example: distanceRounded values 0, 1, 1 and 3 add headers 1 and 3 before the
                    // second and fourth items. The first item gets none because 0 is not above 0,
                    // so headersCount grows by 2.
                    if (lastDist < pois.get(i).distanceRounded) {
                        lastDist = pois.get(i).distanceRounded;
                        poiAdapter.addItem(lastDist, 1);
                        headersCount++;
                    }
                    poiAdapter.addItem(pois.get(i), 0);
                }
            }
            else{
                for (int i = listItemsCount; i < pois.size(); i++) {
                    poiAdapter.addItem(pois.get(i), 0);
                }
            }

            // Marks every entry of pois as shown, so the next call appends only newer items.
            listItemsCount = pois.size();

            // A position saved when the list was handed to the map is applied once and then
            // cleared.
            if(MainActivity.contextFragmentPosition != null){
                listRecyclerView.scrollToPosition(MainActivity.contextFragmentPosition);
                MainActivity.contextFragmentPosition = null;
            }
        }
    }


    /**
     * Toggles search mode on the toolbar. Opening adds the search layout to the toolbar, fills in
     * any current search text and focuses it with the keyboard. Closing clears the search text,
     * reloads from offset 0 and removes the layout. searchItem must already be set, as the menu
     * click handler does.
     */
    public void search(){

        if(!searchMode){
            searchMode = true;
            searchItem.setIcon(R.drawable.ic_close_white);

            if(this.materialToolbar != null){
                final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View searchLayout = inflater.inflate(R.layout.search, null);

                this.searchView = searchLayout;

                this.materialToolbar.addView(searchLayout, layoutParams);

                searchEditText = materialToolbar.findViewById(R.id.searchEditText);
                searchEditText.setTypeface(simpleLineFont);

                // The text is set before the watcher is attached, so filling it in does not
                // trigger a fetch.
                if(!PoiFilters.getInstance().searchText.equals(""))
                    searchEditText.setText(PoiFilters.getInstance().searchText);

                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit stores the trimmed text in PoiFilters and reloads from offset
                        // 0. Fast typing sends several requests, and currentUuid makes only the
                        // newest response count.
                        if(!back){
                            PoiFilters.getInstance().searchText = searchEditText.getText().toString().trim();
                            getDataRest(true);
                        }
                        back = false;
                    }
                });
                // Effectively final copy for use inside the editor-action listener.
                EditText finalSearchEditText = searchEditText;
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // The search key only closes the keyboard, since results already follow
                        // the text as it is typed. Other actions return false and are left
                        // unhandled.
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){

                            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if(imm != null){
                                imm.hideSoftInputFromWindow(finalSearchEditText.getWindowToken(), 0);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                searchEditText.requestFocus();

                if(getActivity() != null){
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }
        else{
            // Leaving search mode drops the search text from the filters before reloading, so the
            // full list returns.
            searchMode = false;
            PoiFilters.getInstance().searchText = "";
            getDataRest(true);

            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                if(searchEditText != null)
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            if(this.materialToolbar != null){
                this.materialToolbar.removeView(this.searchView);
                this.searchView = null;
            }
            searchItem.setIcon(R.drawable.magnifying_glass);
        }
    }

    /**
     * Flips a POI's favourite state on the server: fav is sent as 1 when poi.fav is false and as 0
     * when it is true. The loader is shown with hider true, so the list is hidden during the
     * request unless a page is loading.
     */
    public void fav(Poi poi){
        final int id = poi.id;
        final int favInt = poi.fav ? 0 : 1;

        RequestParams params = new RequestParams();
        params.put("id", Integer.toString(id));
        params.put("fav", Integer.toString(favInt));

        RestClient.post("favourite_poi", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false, false);
                if(statusCode == 200){
                    try {
                        if(response.getBoolean("result")) {

                            // The default Realm instance is opened and closed within this handler.
                            // A stored RMPoi with the same id is updated through realmSet$fav
                            // inside a transaction.
                            Realm realm = Realm.getDefaultInstance();
                            final RealmResults<RMPoi> results = realm.where(RMPoi.class)
                                    .equalTo("id", id).findAll();

                            // The local Realm copy is updated only if this POI is stored there;
                            // otherwise only the list changes.
                            if (results.size() > 0 && results.get(0) != null){
                                realm.beginTransaction();
                                results.get(0).realmSet$fav(favInt > 0);
                                realm.insertOrUpdate(results.get(0));
                                realm.commitTransaction();
                            }
                            realm.close();

                            int index;
                            // Every loaded entry with this id is handled, so duplicates in pois
                            // are all updated or removed.
                            for(int  i = 0; i < pois.size(); i++){
                                if(pois.get(i).id == id){
                                    // With group 1 active the item is removed from the adapter
                                    // instead of toggled, because it no longer matches that
                                    // filter. The entry is also dropped from pois so the counts stay in step.
                                    if(PoiFilters.getInstance().group == 1){
                                        // The adapter position is looked up by id because it
                                        // includes header rows and differs from the index in pois.
                                        index = poiAdapter.getItemPosition(id);
                                        poiAdapter.deleteItem(index);
                                        pois.remove(i);
                                        // Keeps listItemsCount equal to the number of shown
                                        // entries, so printPois's next start index still matches
                                        // pois.
                                        listItemsCount--;
                                        // Re-checks the index that now holds the following element
                                        // after the removal.
                                        i--;
                                    }
                                    else{
                                        // Otherwise both the stored Poi and its adapter row take
                                        // the new state.
                                        pois.get(i).fav = favInt != 0;
                                        index = poiAdapter.getItemPosition(id);
                                        poiAdapter.updateItemFav(index, favInt != 0);
                                    }
                                }
                            }
                            // Posted after every successful toggle, whether or not the POI was
                            // found in the list.
                            EventBus.getDefault().post(new LoadToMapEvent("poi"));
                        }
                        else {
                            // A false result or malformed JSON shows poi_fav_error. Network
                            // failures below show rest_error instead.
                            if(getActivity() != null)
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_fav_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(getActivity() != null)
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_fav_error), 1);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                if(getActivity() != null)
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false, false);
                if(getActivity() != null)
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Rebuilds the chip row from R.array.poi_filters: a clear chip first, then one chip per array
     * entry, each highlighted when PoiFilters matches it. Highlighting sets isFiltered to true,
     * and nothing in this method sets it to false. It runs only while attached to an activity.
     */
    public void showFilters(){

        if(getActivity() != null){

            filtersLinearLayout.removeAllViews();
            final String[] filters = getResources().getStringArray(R.array.poi_filters);

            View v2 = getLayoutInflater().inflate(R.layout.filter_close, null);
            ImageView filterCloseImageView = v2.findViewById(R.id.filterCloseImageView);
            // The clear chip and the button row follow isFiltered as it stands on entry, before
            // the loop below may set it.
            if(PoiFilters.getInstance().isFiltered) {
                buttonsConstraintLayout.setVisibility(View.VISIBLE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.text));
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filterClear();
                    }
                });
            }
            else {
                buttonsConstraintLayout.setVisibility(View.GONE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
                v2.setOnClickListener(null);
            }
            filtersLinearLayout.addView(v2);

            for(int i = 0; i < filters.length; i++){
                View v = getLayoutInflater().inflate(R.layout.filter_item, null);
                ConstraintLayout filterConstraintLayout = v.findViewById(R.id.filterConstraintLayout);
                TextView filterTextView = v.findViewById(R.id.filterTextView);
                ImageView filterImageView = v.findViewById(R.id.filterImageView);

                filterTextView.setText(filters[i]);
                // MainActivity.poiFiltersImages is indexed in step with the filters array. A null
                // or empty name hides the icon. getIdentifier returns 0 when no drawable has that
                // name.
                String uri = MainActivity.poiFiltersImages.get(i);
                if(uri != null && !uri.equals("")){
                    int imageResource = getActivity().getResources().getIdentifier(uri, "drawable", getActivity().getPackageName());
                    filterImageView.setImageResource(imageResource);
                    filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else{
                    filterImageView.setBackgroundResource(0);
                    filterImageView.setVisibility(View.GONE);
                }

                filterTextView.setTextColor(getActivity().getColor(R.color.text));
                filterImageView.setColorFilter(getActivity().getColor(R.color.text));

                // Chip positions map to filter values. Chip 0 means a distance above 0, chip 1
                // means group 1, and chips 2 to 10 mean categories 1, 2, 4, 5, 6, 7, 8, 81 and 82.
                // An active chip shows white text and a small close icon on the highlighted
                // background.
                if(i == 0){
                    if(PoiFilters.getInstance().distance > 0){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                        // Distances 5, 10, 20 and 50 have their own labels. Any other positive
                        // distance falls back to the label for 5.
                        String distanceText = getString(R.string.poi_filter_distance_5);
                        if(PoiFilters.getInstance().distance == 5) {
                            distanceText = getString(R.string.poi_filter_distance_5);
                        }
                        else if(PoiFilters.getInstance().distance == 10) {
                            distanceText = getString(R.string.poi_filter_distance_10);
                        }
                        else if(PoiFilters.getInstance().distance == 20) {
                            distanceText = getString(R.string.poi_filter_distance_20);
                        }
                        else if(PoiFilters.getInstance().distance == 50) {
                            distanceText = getString(R.string.poi_filter_distance_50);
                        }
                        filterTextView.setText(getString(R.string.poi_dystans) + " " + distanceText);
                    }
                }
                else if(i == 1){
                    if(PoiFilters.getInstance().group == 1){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 2){
                    if(PoiFilters.getInstance().category == 1){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 3){
                    if(PoiFilters.getInstance().category == 2){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 4){
                    if(PoiFilters.getInstance().category == 4){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 5){
                    if(PoiFilters.getInstance().category == 5){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 6){
                    if(PoiFilters.getInstance().category == 6){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 7){
                    if(PoiFilters.getInstance().category == 7){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 8){
                    if(PoiFilters.getInstance().category == 8){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 9){
                    if(PoiFilters.getInstance().category == 81){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                else if(i == 10){
                    if(PoiFilters.getInstance().category == 82){
                        PoiFilters.getInstance().isFiltered = true;
                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        int imageResource = getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName());
                        filterImageView.setImageResource(imageResource);
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_poi));
                    }
                }
                filtersLinearLayout.addView(v);

                final int finalI = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap clears termsInfoAdded and isFiltered. The redraw that follows
                        // recomputes isFiltered from the new filter values.
                        termsInfoAdded = false;
                        PoiFilters.getInstance().isFiltered = false;
                        switch (finalI)
                        {
                            // With no distance set, the picker sheet opens and nothing reloads
                            // here. With a distance set, the tap clears it, then redraws and
                            // reloads directly, because chip 0 is excluded from the shared reload
                            // below.
                            case 0:
                                if(PoiFilters.getInstance().distance == 0){
                                    FilterDistanceBottomSheetDialogFragment bottomSheetDialogFragment = new FilterDistanceBottomSheetDialogFragment(0);
                                    if(getActivity() != null){
                                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "FilterDistanceBottomSheetDialogFragment");
                                    }
                                }
                                else{
                                    PoiFilters.getInstance().distance = 0;
                                    showFilters();
                                    getDataRest(true);
                                }
                                break;
                            case 1:
                                // group toggles between 0 and 1.
                                PoiFilters.getInstance().group = PoiFilters.getInstance().group == 0 ? 1 : 0;
                                break;
                            case 2:
                                // category holds a single value, so tapping another category chip
                                // replaces the current one. Example: with category 4 active,
                                // tapping chip 2 sets category to 1, because 4 is not 1. Tapping
                                // chip 2 again sets it to 0.
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 1 ? 0 : 1;
                                break;
                            case 3:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 2 ? 0 : 2;
                                break;
                            case 4:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 4 ? 0 : 4;
                                break;
                            case 5:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 5 ? 0 : 5;
                                break;
                            case 6:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 6 ? 0 : 6;
                                break;
                            case 7:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 7 ? 0 : 7;
                                break;
                            case 8:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 8 ? 0 : 8;
                                break;
                            case 9:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 81 ? 0 : 81;
                                break;
                            case 10:
                                PoiFilters.getInstance().category = PoiFilters.getInstance().category == 82 ? 0 : 82;
                                break;
                            default:
                                break;
                        }
                        // Chips 1 to 10 redraw and reload from offset 0 after their change.
                        if(finalI > 0){
                            showFilters();
                            getDataRest(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets every filter through PoiFilters.reset, then redraws the chips and reloads from offset
     * 0.
     */
    public void filterClear(){
        PoiFilters.getInstance().reset();
        showFilters();
        getDataRest(true);
    }

}

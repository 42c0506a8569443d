/*
 * Shows a paged, filterable list of events inside a bottom-sheet parent fragment, loading each
 * page from the "events_search" REST endpoint with parameters read from the shared EventsFilters
 * singleton. getDataRest tags every request with a fresh uuid and applies only the response that
 * echoes the latest one. That response either resets the static events list and the adapter (fresh
 * load) or appends the next page, and printEvents then copies the new rows, with optional distance
 * headers, into EventsAdapter. Scrolling to the end, the filter chips, the toolbar search field
 * and EventBus events all lead back into getDataRest, while fav toggles a favourite on the server,
 * in Realm and in the list.
 */
package mobi.vallefen.sail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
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

import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.EventsAdapter;
import mobi.vallefen.callbacks.DetailsEvent;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.FilterDistanceCallback;
import mobi.vallefen.callbacks.FiltersOnMapEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.OnMapEventItem;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.TraceEvent;
import mobi.vallefen.callbacks.TraceItemEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted as a child of ChooseBottomSheetDialogFragment: navigation, the map button and details all
 * cast getParentFragment to that type, and a null parent makes those actions do nothing.
 */
public class EventsFragment extends Fragment {

    public static final String TAG = "EventsFragment";

    public View rootView;
    /**
     * Theme wrapper around the activity; the cloned inflater below uses it so views inflated here
     * resolve attributes from AppTheme.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    /**
     * Set only when the search menu item is clicked; search() dereferences it, so search() must
     * run only after such a click.
     */
    MenuItem searchItem;
    /**
     * The search layout added to the toolbar while searchMode is on; it is removed and nulled when
     * search mode closes.
     */
    View searchView;
    /**
     * Stays null until search mode is first opened, which is why the keyboard-hiding code and the
     * text restore in onCreateView check it for null.
     */
    EditText searchEditText;
    Typeface simpleLineFont;

    MaterialToolbar materialToolbar;
    LinearLayout rootLinearLayout;

    public CoordinatorLayout eventsCoordinatorLayout;
    public RecyclerView listRecyclerView;
    public EventsAdapter eventsAdapter;
    public LinearLayoutManager layoutManager;
    public ConstraintLayout buttonsConstraintLayout;

    LinearLayout filtersLinearLayout;

    public Button filterOnMapButton;

    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    public ConstraintLayout loaderConstraintLayout;

    /**
     * Becomes true when a response brings no new rows; while true, the scroll listener stops
     * requesting further pages.
     */
    public boolean allEvents = false;
    /**
     * Set true only by the scroll listener just before it asks for the next page, and cleared in
     * every success and failure callback. While it is true, toggleLoader does nothing, so paging
     * requests neither dim the list nor show the overlay.
     */
    public boolean isLoading = false;

    /**
     * Number of entries from events already pushed into the adapter. printEvents starts copying
     * from this index, and the end-of-list test compares the last visible entry against it.
     */
    public int listItemsCount = 0;

    /**
     * Set when the arguments contain "entry"; it forces a fresh load in onViewCreated even if the
     * static events list still holds rows.
     */
    public boolean first = false;
    /**
     * Set when the view is rebuilt from cached events. The next afterTextChanged call is then
     * skipped and resets it to false, so restoring the search text does not start a reload.
     */
    public boolean back = false;

    /**
     * Chooses whether search() opens or closes the search field.
     */
    public boolean searchMode = false;

    /**
     * Records whether the latest request sent coordinates; printEvents adds distance headers only
     * when it is true.
     */
    boolean withDistance = false;

    /**
     * distanceRounded value of the most recent distance header; reset to 0 on every fresh load so
     * headers start again.
     */
    Integer lastDist = 0;
    /**
     * Number of header rows in the adapter. It is subtracted from adapter positions so the paging
     * check counts only event entries.
     */
    int headersCount = 0;

    /**
     * uuid of the most recent events request; responses echoing any other uuid are not applied.
     */
    private String lastUuid;

    /**
     * Static, so it outlives this fragment's view and instance. onViewCreated reuses it, the map
     * button hands it to Sailing, and onDestroy clears it.
     */
    public static ArrayList<Event> events = new ArrayList<>();

    /**
     * Event ids passed in the "eids" argument. They are sent comma-joined with every search
     * request and shown as filter chip 1; tapping that chip empties the list.
     */
    ArrayList<String> eids = new ArrayList<>();

    public EventsFragment() {
        // Required empty public constructor
    }

    /**
     * Enables the options menu and reads the arguments; only the presence of "entry" matters, not
     * its value.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle intent = getArguments();
        if (intent != null) {
            if (intent.containsKey("entry")) {
                first = true;
            }
            if (intent.containsKey("eids")) {
                eids = intent.getStringArrayList("eids");
            }
        }
    }

    /**
     * Builds the themed view, wires the toolbar, list paging, map button and overlays, and sizes
     * the root and overlay panels from the window height.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflater themed with the app theme
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // Inflating through the cloned inflater applies AppTheme whatever the host context's theme
        // is.
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        // Inflate the layout for this fragment
        rootView = localInflater.inflate(R.layout.fragment_events, container, false);

        materialToolbar = (MaterialToolbar) rootView.findViewById(R.id.materialToolbar);
        // Back navigation is delegated to the parent sheet; with no parent the tap is ignored.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.navigateBack();
                }
            }
        });
        // Only the search item is handled: it is stored in searchItem before search() runs,
        // because search() changes its icon. Returning false reports the click as not consumed.
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_search) {
                    searchItem = item;
                    search();
                }
                return false;
            }
        });

        // Loaded once per view and applied to the search field whenever search mode opens.
        simpleLineFont = Typeface.createFromAsset(requireActivity().getAssets(), "fonts/simple-line-icons.otf");

        rootLinearLayout = (LinearLayout) rootView.findViewById(R.id.rootLinearLayout);

        eventsCoordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.eventsCoordinatorLayout);
        eventsCoordinatorLayout.setVisibility(View.VISIBLE);

        listRecyclerView = (RecyclerView) rootView.findViewById(R.id.listRecyclerView);

        buttonsConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.buttonsConstraintLayout);
        loaderConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = (ConstraintLayout) rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = (TextView) rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = (Button) rootView.findViewById(R.id.errorRefreshButton);

        filtersLinearLayout = (LinearLayout) rootView.findViewById(R.id.filtersLinearLayout);

        filterOnMapButton = (Button) rootView.findViewById(R.id.filterOnMapButton);

        eventsAdapter = new EventsAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        listRecyclerView.setLayoutManager(layoutManager);
        listRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // This first adapter is replaced by a new one on each fresh load, so code that holds the
        // adapter must read eventsAdapter, not keep a reference.
        listRecyclerView.setAdapter(eventsAdapter);
        // Requests the next page when scrolling settles with the last entry visible. For example,
        // with 20 entries and 3 headers the last position is 22, and 22 + 1 - 3 = 20 equals
        // listItemsCount, so a page load starts; listItemsCount > 1 needs at least two entries.
        listRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!isLoading) {
                        if (listItemsCount > 1 && layoutManager.findLastVisibleItemPosition() + 1 - headersCount == listItemsCount) {
                            if (!allEvents) {
                                // Raised before the request so further idle events cannot start a
                                // second page load, and so toggleLoader leaves the list uncovered.
                                isLoading = true;
                                getDataRest(false);
                            }
                        }
                    }
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        listRecyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Hands the loaded list and its allEvents flag to the Sailing singleton and sets showOnMap
        // before posting FiltersOnMapEvent, so subscribers already see that state; then the sheet
        // is dismissed.
        filterOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventsFilters.getInstance().showOnMap = true;
                Sailing.getInstance().events = events;
                Sailing.getInstance().allEvents = allEvents;

                EventBus.getDefault().post(new FiltersOnMapEvent("events"));

                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.dismiss();
                }
            }
        });

        // searchEditText is non-null only if this instance opened search mode earlier, so on a
        // first view this restore is skipped.
        if (!EventsFilters.getInstance().searchText.equals("")) {
            if (searchEditText != null) {
                searchEditText.setText(EventsFilters.getInstance().searchText);
            }
        }

        // Root height is window height minus 150 dp; for example, if Pop.dpToPx turns 150 dp into
        // 394 px, a 2000 px window gives 1606 px.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = windowHeight - Pop.dpToPx(150, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(params);

        // The loader overlay is pushed 60 dp down from the top and fills the remaining window
        // height.
        CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int windowHeight1 = Pop.getWindowHeight(getContext());
        if (params1 != null) {
            params1.height = windowHeight1 - Pop.dpToPx(60, getResources().getDisplayMetrics());
            params1.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(params1);
        loaderConstraintLayout.setOnClickListener(v -> {
            // preventing loaderConstraintLayout from being clicked-through - do nothing here
        });
        // The error panel gets the same geometry as the loader, reusing windowHeight1.
        CoordinatorLayout.LayoutParams params2 = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (params2 != null) {
            params2.height = windowHeight1 - Pop.dpToPx(60, getResources().getDisplayMetrics());
            params2.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(params2);

        return rootView;
    }

    /**
     * Rebuilds the list from the static cache when it holds rows and no fresh load was requested;
     * otherwise loads the first page.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!first) {
            if (events.size() > 0) {
                // Reset to 0 so printEvents copies every cached event into the new adapter created
                // in onCreateView.
                listItemsCount = 0;

                // Marks the view as restored, so the first text change in the search field does
                // not reload.
                back = true;

                showFilters();

                printEvents();
            } else {
                getDataRest(true);
            }
        } else {
            // Cleared so a later view rebuild of this same instance reuses the cache instead of
            // reloading.
            first = false;

            getDataRest(true);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clearing the static list here means the cache survives view rebuilds but not the destruction
     * of this instance.
     */
    @Override
    public void onDestroy() {
        eventsAdapter.clearData();
        events.clear();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.events_title));
        }

        // Subscriptions are live only between onStart and onStop, which unregisters them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters first so no event arrives while the keyboard is being hidden and the
        // fragment is stopping.
        EventBus.getDefault().unregister(this);

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (searchEditText != null) {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe
    public void onRefreshEvent(RefreshEvent event) {
        // Only the "event" refresh key reloads this list.
        if (event.refresh.equals("event")) {
            getDataRest(true);
        }
    }

    /**
     * Stores the distance picked in the filter sheet, then redraws the chips before the fresh load
     * so the chip matches the request being sent.
     */
    @Subscribe
    public void onFilterDistanceCallback(FilterDistanceCallback event) {
        EventsFilters.getInstance().distance = event.distance;

        showFilters();

        getDataRest(true);
    }

    @Subscribe
    public void onFavEvent(FavouriteCallback event) {
        if (event.event != null) {
            fav(event.event);
        }
    }

    /**
     * Relays a list row's map request as OnMapEvent, but only while attached to an activity.
     */
    @Subscribe
    public void onOnMapEventItem(OnMapEventItem event) {
        if (event.event != null) {
            if (getActivity() != null) {
                EventBus.getDefault().post(new OnMapEvent(event.event));
            }
        }
    }

    /**
     * Relays a list row's trace request as TraceEvent, under the same attachment check.
     */
    @Subscribe
    public void onTraceItemEvent(TraceItemEvent event) {
        if (event.event != null) {
            if (getActivity() != null) {
                EventBus.getDefault().post(new TraceEvent(event.event));
            }
        }
    }

    /**
     * Opens details only for events without an option: hides the keyboard, then swaps this child
     * for EventsDetailsFragment with the event id and false.
     */
    @Subscribe
    public void onDetailsEvent(DetailsEvent event) {
        if (event.event != null && event.option == null) {
            if (getContext() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (searchEditText != null) {
                        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    }
                }
            }

            if (getActivity() != null) {
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.replaceChildFragment(new EventsDetailsFragment(event.event.id, false), "EventsDetailsFragment");
                }
            }
        }
    }

    /**
     * Sends one search request built from EventsFilters. newData true starts at offset 0 and, once
     * the response matches, replaces everything; false appends the page after the rows already
     * loaded.
     */
    public void getDataRest(boolean newData) {
        // A one-element array because the anonymous handler can only capture effectively final
        // locals; it is set when the response belongs to an older request.
        Boolean[] notThisData = {false};

        RequestParams params = new RequestParams();
        params.add("search", EventsFilters.getInstance().searchText);
        params.add("group", Integer.toString(EventsFilters.getInstance().group));
        params.add("days", Integer.toString(EventsFilters.getInstance().days));
        params.add("distance", Integer.toString(EventsFilters.getInstance().distance));
        params.add("sort", Integer.toString(EventsFilters.getInstance().sort));
        // Offset of the page; for example, with 40 events loaded a next-page request sends
        // start=40.
        if (newData) {
            params.add("start", "0");
        } else {
            params.add("start", Integer.toString(events.size()));
        }

        // Latitude is sent as x and longitude as y. withDistance is set here at request time, and
        // printEvents later reads it.
        if (Sailing.getInstance().currentLocation != null) {
            params.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            params.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
            withDistance = true;
        } else {
            withDistance = false;
        }

        // responses carrying another uuid belong to an older request and are ignored
        String uuid = UUID.randomUUID().toString();
        params.add("uuid", uuid);
        lastUuid = uuid;

        if (eids.size() > 0) {
            // Joined with commas, for example ids "3" and "9" give "3,9"; nothing is sent when the
            // list is empty.
            params.add("eids", String.join(",", eids));
        }

        RestClient.get("events_search", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Each request starts by hiding any error panel and showing the loader; the loader
                // part is a no-op while isLoading is set.
                setErrorView(false, false);

                toggleLoader(true, false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only HTTP 200 with result true is applied; result false shows the generic error
                // panel.
                if (statusCode == 200) {
                    try {
                        if (Boolean.valueOf(response.getBoolean("result"))) {
                            Gson gson = new Gson();

                            JSONObject getJSON = response.getJSONObject("get");
                            String getUid = getJSON.getString("uuid");
                            // The uuid is echoed inside "get"; a mismatch means a newer request
                            // was sent after this one.
                            if (getUid.equals(lastUuid)) {
                                // A fresh load resets the counters, the header state and the
                                // static list, and installs a new adapter so old rows and headers
                                // vanish.
                                if (newData) {
                                    listItemsCount = 0;
                                    headersCount = 0;
                                    lastDist = 0;
                                    events.clear();
                                    eventsAdapter = new EventsAdapter(getContext());
                                    listRecyclerView.setAdapter(eventsAdapter);
                                }
                                // Size before this page, used to tell whether the page added rows
                                // and whether it is the first page.
                                int rCount = events.size();

                                // getString returns the JSON text of the value, so an empty array
                                // reads "[]" and a JSON null reads "null".
                                if (!response.getString("events").equals("[]") && !response.getString("events").equals("null")) {
                                    JSONArray eventsJSONArray = response.getJSONArray("events");
                                    for (int i = 0; i < eventsJSONArray.length(); i++) {
                                        JSONObject object = eventsJSONArray.getJSONObject(i);
                                        Event event = gson.fromJson(String.valueOf(object), Event.class);

                                        String distance = object.getString("distance");
                                        if (!distance.equals("null")) {
                                            // The integer text is divided by 100 as a float; for
                                            // example "1234" becomes 12.34.
                                            event.distance = (float) Integer.valueOf(distance) / 100;
                                        }

                                        String lon = object.getString("longitude");
                                        String lat = object.getString("latitude");
                                        if (!lon.equals("null") && !lat.equals("null")) {
                                            GeometryFactory gf = new GeometryFactory();
                                            // The point takes longitude as x and latitude as y,
                                            // and is set only when both are present.
                                            event.location = gf.createPoint(new Coordinate(Double.valueOf(lon), Double.valueOf(lat)));
                                        }

                                        String start = object.getString("startDate");
                                        if (!start.equals("null")) {
                                            // Parsed with the shared format in Names; a
                                            // JSONException or ParseException from any row jumps
                                            // to the catch below, leaving the rest of the page
                                            // unprocessed.
                                            event.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(start);
                                        }
                                        String end = object.getString("endDate");
                                        if (!end.equals("null")) {
                                            event.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(end);
                                        }

                                        events.add(event);
                                    }
                                    // True only if this page added no rows to the list.
                                    allEvents = events.size() <= rCount;
                                    if (rCount == 0) {
                                        // On a first page the no-data placeholder is cleared
                                        // before rows are printed.
                                        eventsAdapter.setNoData(false);
                                    }

                                    printEvents();
                                } else {
                                    // An empty page stops further paging. The no-data placeholder
                                    // is shown only for a non-paging load, so an empty next page
                                    // keeps the rows already shown.
                                    allEvents = true;
                                    if (!isLoading) {
                                        eventsAdapter.setNoData(true);
                                    }
                                }

                                // Chips are redrawn after every applied response, which also
                                // recomputes isFiltered.
                                showFilters();
                            } else {
                                notThisData[0] = true;
                            }

                            if (!notThisData[0]) {
                                toggleLoader(false, false);
                            }
                        } else {
                            setErrorView(true, false);
                            toggleLoader(false, false);
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after every onSuccess path, including stale, non-200 and failed-to-parse
                // responses, so the loader never stays up and paging can resume.
                toggleLoader(false, false);
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // isLoading is cleared before toggleLoader so the loader is really hidden even
                // after a paging request.
                isLoading = false;
                toggleLoader(false, false);
                // The no-connection header is used when Pop.isHostOk rejects the failure message;
                // otherwise the generic header is shown.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures always show the generic error header.
                isLoading = false;
                toggleLoader(false, false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Shows or hides the loader overlay, and does nothing while a paging load is running. top
     * hides the list entirely; otherwise the list is only dimmed to half opacity.
     */
    public void toggleLoader(boolean load, boolean top) {
        if (!isLoading) {
            if (load) {
                if (top) listRecyclerView.setVisibility(View.INVISIBLE); else listRecyclerView.setAlpha(0.5f);
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            } else {
                listRecyclerView.setVisibility(View.VISIBLE);
                listRecyclerView.setAlpha(1f);
                loaderConstraintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the error panel. Showing hides the list and the buttons bar and arms the
     * retry button for a fresh load; hiding restores the list and clears the retry listener, but
     * leaves the buttons bar to showFilters.
     */
    public void setErrorView(boolean show, boolean connection) {
        if (show) {
            if (connection) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            listRecyclerView.setVisibility(View.GONE);
            buttonsConstraintLayout.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataRest(true);
                }
            });
        } else {
            listRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }
    /**
     * Copies events from index listItemsCount onward into the adapter, so repeated calls add only
     * new rows. With distances, a header (type 1) is added whenever an event's distanceRounded
     * exceeds lastDist. For example, rounded distances 0, 5, 5, 10 with lastDist 0 give no header
     * for 0, one before the first 5 and one before 10, so headersCount grows by 2.
     */
    public void printEvents() {
        if (events.size() > 0) {
            if (withDistance) {
                for (int i = listItemsCount; i < events.size(); i++) {
                    //distance header
                    if (lastDist < events.get(i).distanceRounded) {
                        lastDist = events.get(i).distanceRounded;
                        eventsAdapter.addItem(lastDist, 1);
                        headersCount++;
                    }
                    //adding entry
                    eventsAdapter.addItem(events.get(i), 0);
                }
            } else {
                for (int i = listItemsCount; i < events.size(); i++) {
                    //adding entry
                    eventsAdapter.addItem(events.get(i), 0);
                }
            }
            listItemsCount = events.size(); // we need to know previous itemsCount
        }
    }
    /**
     * Toggles search mode. Opening inflates a search field into the toolbar, restores the saved
     * text, wires live search and shows the keyboard. Closing clears the text filter, reloads,
     * hides the keyboard, removes the field and restores the magnifier icon.
     */
    public void search() {
        if (!searchMode) {
            searchMode = true;
            searchItem.setIcon(R.drawable.ic_close_white);

            if (materialToolbar != null) {
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                searchView = inflater.inflate(R.layout.search, null);
                materialToolbar.addView(searchView, params);

                searchEditText = (EditText) materialToolbar.findViewById(R.id.searchEditText);
                searchEditText.setTypeface(simpleLineFont);
                // Setting the text here fires afterTextChanged, which reloads with it unless back
                // is still set.
                if (!EventsFilters.getInstance().searchText.equals("")) {
                    searchEditText.setText(EventsFilters.getInstance().searchText);
                }
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    // Every edit stores the trimmed text and starts a fresh load; the uuid check
                    // makes sure only the response to the latest edit is applied.
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!back) {
                            EventsFilters.getInstance().searchText = searchEditText.getText().toString().trim();
                            getDataRest(true);
                        }
                        // back suppresses only one change, the first after a view rebuild.
                        back = false;

                    }
                });
                final EditText finalSearchEditText = searchEditText;
                // The search action only hides the keyboard, because the watcher has already
                // applied the text; returning true consumes the action.
                finalSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(finalSearchEditText.getWindowToken(), 0);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                searchEditText.requestFocus();

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        } else {
            searchMode = false;
            // The text filter is cleared before the reload so the request goes out without search
            // text.
            EventsFilters.getInstance().searchText = "";
            getDataRest(true);

            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                if (searchEditText != null) {
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }

            if (materialToolbar != null) {
                // Removing the view and nulling searchView lets the next open inflate a fresh
                // field; searchEditText keeps pointing at the removed field until then.
                materialToolbar.removeView(searchView);
                searchView = null;
            }
            searchItem.setIcon(R.drawable.magnifying_glass);
        }
    }

    /**
     * Sends the opposite of the event's current favourite state, so fav is 1 when event.fav is
     * false and 0 when it is true. On success the local Realm copy and the list row are updated
     * and the map is asked to reload.
     */
    public void fav(Event event) {
        int eventID = event.id;
        int fav = (!event.fav) ? 1 : 0;

        RequestParams params = new RequestParams();
        params.put("id", Integer.toString(eventID));
        params.put("fav", Integer.toString(fav));

        RestClient.post("favourite_event", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // top is true, so the list is hidden rather than dimmed while the request runs
                // (unless a page load is in progress).
                toggleLoader(true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false, false);

                if (statusCode == 200) {
                    try {
                        if (Boolean.valueOf(response.getBoolean("result"))) {
                            // Updates the stored RMEvent with the same id inside a transaction
                            // when one exists, then closes the Realm instance in either case.
                            Realm realm = Realm.getDefaultInstance();
                            RealmResults<RMEvent> results = realm.where(RMEvent.class).equalTo("id", eventID).findAll();
                            if (results.size() > 0 && results.get(0) != null) {
                                realm.beginTransaction();

                                results.get(0).realmSet$fav((fav > 0));

                                realm.insertOrUpdate(results.get(0));
                                realm.commitTransaction();
                            }
                            realm.close();

                            for (int i = 0; i < events.size(); i++) {
                                if (events.get(i).id == eventID) {
                                    // When group is 1 the row is removed from the adapter and the list.
                                    // Otherwise its favourite mark is updated in place.
                                    if (EventsFilters.getInstance().group == 1) {
                                        eventsAdapter.deleteItem(eventsAdapter.getItemPosition(eventID));
                                        events.remove(i);
                                        // Keeps listItemsCount equal to the number of entries in
                                        // the adapter, so paging and later printEvents calls stay
                                        // aligned.
                                        listItemsCount--;
                                        // Steps back one index so the element that moved into slot
                                        // i after the removal is not skipped.
                                        i--;
                                    } else {
                                        events.get(i).fav = (fav != 0);

                                        eventsAdapter.updateItemFav(eventsAdapter.getItemPosition(eventID), fav != 0);
                                    }
                                }
                            }

                            // Tells the map to reload its events after any successful toggle.
                            EventBus.getDefault().post(new LoadToMapEvent("events"));
                        } else {
                            if (getActivity() != null) AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.events_fav_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.events_fav_error), 1);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                if (getActivity() != null) AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON failure overload delegates to the string overload; the (String) null
                // cast selects that overload.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Rebuilds the chip row: first a clear chip, then one chip per string in events_filters. Index
     * 0 is distance, 1 the eids list (skipped when empty), 2 the group flag, and 3 to 7 the days
     * values 1, 3, 7, 14 and 30. Each active chip is drawn white with a cross and sets isFiltered.
     */
    public void showFilters() {
        if (getActivity() != null) {
            filtersLinearLayout.removeAllViews();

            final String[] filters = getResources().getStringArray(R.array.events_filters);

            View filterView = getLayoutInflater().inflate(R.layout.filter_close, null);
            ImageView filterCloseImageView = (ImageView) filterView.findViewById(R.id.filterCloseImageView);
            // Reads isFiltered as it stood before this pass; the loop below may set it, and the
            // next redraw will reflect that.
            if (EventsFilters.getInstance().isFiltered) {
                buttonsConstraintLayout.setVisibility(View.VISIBLE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.text));

                filterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        filterClear();
                    }
                });
            } else {
                buttonsConstraintLayout.setVisibility(View.GONE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
                filterView.setOnClickListener(null);
            }
            filtersLinearLayout.addView(filterView);

            //add filters items
            for (int i = 0; i < filters.length; i++) {
                //don't show the eids filter if the eids list is empty
                if (eids.size() == 0 && i == 1) {
                    continue;
                }

                View filterItemView = getLayoutInflater().inflate(R.layout.filter_item, null);

                ConstraintLayout filterConstraintLayout = (ConstraintLayout) filterItemView.findViewById(R.id.filterConstraintLayout);
                TextView filterTextView = (TextView) filterItemView.findViewById(R.id.filterTextView);
                ImageView filterImageView = (ImageView) filterItemView.findViewById(R.id.filterImageView);

                filterTextView.setText(filters[i]);
                // The icon for chip i is a drawable name looked up by index and resolved through
                // getIdentifier; an empty or null name hides the image.
                String icon = MainActivity.eventsFiltersImages.get(i);
                if (icon != null && !icon.equals("")) {
                    filterImageView.setImageResource(getActivity().getResources().getIdentifier(icon, "drawable", getActivity().getPackageName()));
                    filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    filterImageView.setBackgroundResource(0);
                    filterImageView.setVisibility(View.GONE);
                }
                filterTextView.setTextColor(getActivity().getColor(R.color.text));
                filterImageView.setColorFilter(getActivity().getColor(R.color.text));

                if (i == 0) {
                    if (EventsFilters.getInstance().distance > 0) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));

                        // Falls back to the 5 label for any distance other than 10, 20 or 50; for
                        // example distance 20 shows the poi_dystans text, a space, then the
                        // distance_20 label.
                        String distance = getString(R.string.poi_filter_distance_5);
                        if (EventsFilters.getInstance().distance == 5) {
                            distance = getString(R.string.poi_filter_distance_5);
                        } else if (EventsFilters.getInstance().distance == 10) {
                            distance = getString(R.string.poi_filter_distance_10);
                        } else if (EventsFilters.getInstance().distance == 20) {
                            distance = getString(R.string.poi_filter_distance_20);
                        } else if (EventsFilters.getInstance().distance == 50) {
                            distance = getString(R.string.poi_filter_distance_50);
                        }
                        filterTextView.setText(getString(R.string.poi_dystans) + " " + distance);
                    }
                } else if (i == 1) {
                    if (eids.size() > 0) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 2) {
                    if (EventsFilters.getInstance().group == 1) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 3) {
                    if (EventsFilters.getInstance().days == 1) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 4) {
                    if (EventsFilters.getInstance().days == 3) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 5) {
                    if (EventsFilters.getInstance().days == 7) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 6) {
                    if (EventsFilters.getInstance().days == 14) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                } else if (i == 7) {
                    if (EventsFilters.getInstance().days == 30) {
                        EventsFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterConstraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_events));
                    }
                }

                filtersLinearLayout.addView(filterItemView);

                // Copied into a final local so the click listener can capture the chip index.
                final int finalI = i;
                filterItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared on every chip tap; the next showFilters call sets it again for
                        // each chip still active.
                        EventsFilters.getInstance().isFiltered = false;
                        switch (finalI) {
                            case 0:
                                // With no distance set, the distance picker opens and its choice
                                // comes back through FilterDistanceCallback; with one set, the tap
                                // clears it and reloads here, which is why the reload below skips
                                // index 0.
                                if (EventsFilters.getInstance().distance == 0) {
                                    FilterDistanceBottomSheetDialogFragment fragment = new FilterDistanceBottomSheetDialogFragment(0);
                                    if (getActivity() != null) fragment.show(getActivity().getSupportFragmentManager(), "FilterDistanceBottomSheetDialogFragment");
                                } else {
                                    EventsFilters.getInstance().distance = 0;
                                    showFilters();
                                    getDataRest(true); // force reload data
                                }
                                break;
                            case 1:
                                // Emptying the list also hides this chip on the redraw, because
                                // the loop skips index 1 when eids is empty.
                                eids.clear();
                                break;
                            case 2:
                                // Toggles group between 0 and 1; group 1 also makes fav remove
                                // rows that are unfavourited.
                                EventsFilters.getInstance().group = (EventsFilters.getInstance().group == 0) ? 1 : 0;
                                break;
                            case 3:
                                // The day chips share one days value, so picking one deselects the
                                // others, and tapping the active one resets days to 0.
                                EventsFilters.getInstance().days = (EventsFilters.getInstance().days == 1) ? 0 : 1;
                                break;
                            case 4:
                                EventsFilters.getInstance().days = (EventsFilters.getInstance().days == 3) ? 0 : 3;
                                break;
                            case 5:
                                EventsFilters.getInstance().days = (EventsFilters.getInstance().days == 7) ? 0 : 7;
                                break;
                            case 6:
                                EventsFilters.getInstance().days = (EventsFilters.getInstance().days == 14) ? 0 : 14;
                                break;
                            case 7:
                                EventsFilters.getInstance().days = (EventsFilters.getInstance().days == 30) ? 0 : 30;
                                break;
                        }

                        if (finalI > 0) {
                            showFilters();
                            getDataRest(true); // force reload data
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets the shared filters, then redraws the chips and reloads from the first page; the eids
     * list is not touched here.
     */
    public void filterClear() {
        EventsFilters.getInstance().reset();

        showFilters();

        getDataRest(true);
    }
}

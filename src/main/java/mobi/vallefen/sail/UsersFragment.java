/*
 * Shows a paged, filterable list of users inside a parent ChooseBottomSheetDialogFragment, loading
 * pages from the "users" REST endpoint with the criteria held in the UsersFilters singleton.
 * getDataRest fetches a page, from offset 0 on a reload or else from the current list size, and
 * appends the rows to users. printUsers then copies the new tail into the adapter, using
 * listItemsCount to track how far it got. Filter chips, the search field and EventBus events
 * change UsersFilters and then call showFilters and getDataRest(true) to rebuild the list.
 * EventBus handlers are registered only between onStart and onStop, and map and message actions
 * either post events or swap the parent's child fragment.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.res.Resources;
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

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.UUID;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.UsersAdapter;
import mobi.vallefen.callbacks.ContextModalCallback;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.FilterDistanceCallback;
import mobi.vallefen.callbacks.FiltersOnMapEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.MessagesEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.OnMapEventItem;
import mobi.vallefen.callbacks.ProCallback;
import mobi.vallefen.callbacks.RefreshEvent;
import mobi.vallefen.callbacks.UserItemCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.menu.ProFragment;
import mobi.vallefen.messages.MessagesUserFragment;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.objects.UsersFilters;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted as a child of ChooseBottomSheetDialogFragment. Toolbar navigation, the map button
 * and several event handlers cast getParentFragment() to that type, and they do nothing when there
 * is no parent.
 */
public class UsersFragment extends Fragment {
    public static final String TAG = "UsersFragment";
    public View rootView;
    public Context contextThemeWrapper;

    /**
     * Holds every user loaded so far across pages. Its size is the "start" offset for the next
     * page, so it changes only by appending server rows or by dropping a row the server no longer
     * returns.
     */
    public ArrayList<User> users = new ArrayList<User>();
    /**
     * Set when a response adds no rows; while it is true, scrolling to the end does not request
     * another page. Any response that brings rows, including a reload, clears it again.
     */
    public boolean allUsers = false;
    /**
     * True only while a scroll-triggered page request is in flight. It blocks further scroll
     * loads, stops toggleLoader from covering the list and keeps the no-data state off. Every
     * success or failure callback resets it.
     */
    public boolean isLoading = false;
    /**
     * Number of users already copied into the adapter. printUsers adds rows from this index, and
     * the scroll listener compares the last visible position against it.
     */
    public int listItemsCount = 0;
    /**
     * When true, the next afterTextChanged on the search field is ignored and the flag is then
     * cleared. It is set when onViewCreated redraws rows already held in users.
     */
    public boolean back = false;
    public static boolean fromMessages = false;
    public String from = "";
    /**
     * Id of the most recent users request; a response whose echoed get.uuid differs from it is
     * dropped.
     */
    private String lastUuid = "";

    public LayoutInflater localInflater;

    // views
    LinearLayout rootLinearLayout;
    MaterialToolbar materialToolbar;
    public RecyclerView listRecyclerView;
    public CoordinatorLayout usersCoordinatorLayout;
    public ConstraintLayout buttonsConstraintLayout;
    ConstraintLayout errorConstraintLayout;
    public ConstraintLayout loaderConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    public LinearLayoutManager layoutManager;
    LinearLayout filtersLinearLayout;
    public Button filterOnMapButton;

    // UI
    public UsersAdapter usersAdapter;
    Typeface simpleLineFont;
    Fragment thisFragment;
    private UserItemBottomSheetDialogFragment userItemBottomSheetDialog;

    EditText searchEditText;
    MenuItem searchItem;
    View searchView;
    /**
     * Tracks whether the search field is shown in the toolbar; search() flips it and swaps the
     * menu icon at the same time.
     */
    public boolean searchMode = false;

    /**
     * Reads the optional "from" argument before any view exists and enables the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if(bundle != null){
            if(bundle.containsKey("from")) {
                from = bundle.getString("from");
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Cloning the inflater with an AppTheme wrapper makes the layout resolve theme attributes
        // from that style, whatever theme the host dialog uses.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_users, container, false);

        // toolbar
        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        // Back navigation is delegated to the parent. The cast requires the parent to be a
        // ChooseBottomSheetDialogFragment, and when there is no parent the tap does nothing.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) UsersFragment.this.getParentFragment();
                if(fragment != null) {
                    fragment.navigateBack();
                }
            }
        });
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // search() sets the icon of searchItem, so it relies on this branch having stored
                // the item first.
                if(item.getItemId() == R.id.menu_search){
                    searchItem = item;
                    search();
                }
                else if(item.getItemId() == R.id.menu_filter && getActivity() != null) {
                    new UsersFilterFragment().show(getActivity().getSupportFragmentManager(), "UsersFilterFragment");
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });


        // Loaded once per view; search() applies this font to the search field.
        simpleLineFont = Typeface.createFromAsset(requireActivity().getAssets(), "fonts/simple-line-icons.otf");

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        usersCoordinatorLayout = rootView.findViewById(R.id.usersCoordinatorLayout);
        usersCoordinatorLayout.setVisibility(View.VISIBLE);
        listRecyclerView = rootView.findViewById(R.id.listRecyclerView);
        buttonsConstraintLayout = rootView.findViewById(R.id.buttonsConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        filtersLinearLayout = rootView.findViewById(R.id.filtersLinearLayout);
        filterOnMapButton = rootView.findViewById(R.id.filterOnMapButton);

        usersAdapter = new UsersAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        listRecyclerView.setLayoutManager(layoutManager);
        listRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listRecyclerView.setAdapter(usersAdapter);
        // Requests the next page when scrolling stops (state 0 is RecyclerView.SCROLL_STATE_IDLE)
        // with the last row visible. With 20 rows loaded, a last visible position of 19 gives 19 +
        // 1 == 20, so getDataRest(false) asks for start=20. The listItemsCount > 1 check stops an
        // empty or one-row list from paging.
        listRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == 0) {
                    if ( !isLoading && listItemsCount > 1 && layoutManager.findLastVisibleItemPosition()+1 == listItemsCount ) {
                        if(!allUsers){
                            // Set before the request so that a second idle event cannot start a
                            // duplicate. It also keeps toggleLoader from hiding the rows behind
                            // the loader during the page load.
                            isLoading = true;
                            getDataRest(false);
                        }
                    }
                }
            }
        });
        filterOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks the current filters for display on the map, announces this with
                // FiltersOnMapEvent, then closes the parent sheet.
                UsersFilters.getInstance().showOnMap = true;
                EventBus.getDefault().post(new FiltersOnMapEvent("users"));
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) UsersFragment.this.getParentFragment();
                if(fragment != null) {
                    fragment.dismiss();
                }
            }
        });

        // search
        if(!UsersFilters.getInstance().searchText.equals("")) {
            if (searchEditText != null) {
                searchEditText.setText(UsersFilters.getInstance().searchText);
            }
        }

        // resize
        ViewGroup.LayoutParams lpRootLinearLayout = rootLinearLayout.getLayoutParams();
        // The root is sized to the window height less 150 dp. The loader and error overlays below
        // take the window height less 60 dp and are offset 60 dp from the top.
        int rootLinearLayoutHeight = Pop.getWindowHeight(getContext());
        if(lpRootLinearLayout != null){
            lpRootLinearLayout.height = rootLinearLayoutHeight - Pop.dpToPx(150, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(lpRootLinearLayout);

        CoordinatorLayout.LayoutParams lpLoaderConstraintLayout = (CoordinatorLayout.LayoutParams)loaderConstraintLayout.getLayoutParams();
        int usersLoaderConstraintLayout = Pop.getWindowHeight(getContext());
        if(lpLoaderConstraintLayout != null){
            lpLoaderConstraintLayout.height = usersLoaderConstraintLayout - Pop.dpToPx(60, getResources().getDisplayMetrics());
            lpLoaderConstraintLayout.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(lpLoaderConstraintLayout);
        // An empty click listener makes the overlay clickable, so taps on the loader are consumed
        // and do not reach the list beneath it.
        loaderConstraintLayout.setOnClickListener(view -> {});

        CoordinatorLayout.LayoutParams lpErrorConstraintLayout = (CoordinatorLayout.LayoutParams)errorConstraintLayout.getLayoutParams();
        if(lpErrorConstraintLayout != null){
            lpErrorConstraintLayout.height = usersLoaderConstraintLayout - Pop.dpToPx(60, getResources().getDisplayMetrics());
            lpErrorConstraintLayout.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(lpErrorConstraintLayout);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fromMessages = false;
        thisFragment = this;

        // When users still holds rows, they are redrawn without a request. listItemsCount is reset
        // to 0 so printUsers re-adds every row to the adapter, and back is set so the search
        // watcher skips one text change instead of starting a reload. Otherwise the first page is
        // fetched from offset 0.
        if(users.size() > 0){
            listItemsCount = 0;
            back = true;
            showFilters();
            printUsers();
        }
        else {
            getDataRest(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregistration in onStop. EventBus rejects registering the
        // same subscriber twice, so the two calls must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters first so events posted after this point no longer reach the handlers, then
        // hides the keyboard if the search field exists.
        EventBus.getDefault().unregister(this);
        if(getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                if (searchEditText != null) {
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // reset adapter and list
        usersAdapter.clearData();
        // Clearing users resets the next page offset to 0, so a recreated view fetches a fresh
        // first page in onViewCreated.
        users.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //// EventBus
    @Subscribe
    public void onUserItemCallback(UserItemCallback event) {
        // Only the show-bottom-sheet mode is handled. Each event builds a new sheet for event.user
        // and keeps it in userItemBottomSheetDialog.
        if(event.mode == UserItemCallback.USER_ITEM_SHOW_BOTTOM_SHEET){
            if (getActivity() != null) {
                userItemBottomSheetDialog = new UserItemBottomSheetDialogFragment(event.user);
                userItemBottomSheetDialog.show(getActivity().getSupportFragmentManager(), "UserItemBottomSheetDialogFragment");
            }
        }
    }

    @Subscribe
    public void onMessagesEvent(MessagesEvent event) {
        // Events without a user are ignored. Otherwise this list is replaced inside the parent
        // sheet by the message thread for that user.
        if(event.user != null){
            ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) UsersFragment.this.getParentFragment();
            if(fragment != null) {
                fragment.replaceChildFragment(new MessagesUserFragment(event.user, "ChooseBottomSheetDialogFragment"), "MessagesUserFragment");
            }
        }
    }

    @Subscribe
    public void onRefreshEvent(RefreshEvent event) {
        // Only refreshes addressed to "users" reload this list, and they reload from offset 0.
        if(event.refresh.equals("users")) {
            getDataRest(true);
        }
    }

    @Subscribe
    public void onFilterDistanceCallback(FilterDistanceCallback event) {
        // The distance chosen in the distance sheet is stored here, then the chips are redrawn and
        // the list is reloaded from offset 0. This is where the dialog opened by the distance chip
        // finishes.
        UsersFilters.getInstance().distance = event.distance;

        showFilters();
        getDataRest(true);
    }

    @Subscribe
    public void onFavEvent(FavouriteCallback event) {
        // Null users are ignored; fav() flips the user's current favourite flag.
        if(event.user != null) {
            fav(event.user);
        }
    }

    @Subscribe
    public void onOnMapEventItem(OnMapEventItem event) {
        // Stores this fragment and the first visible row in MainActivity statics so the list can
        // be reopened at the same spot; printUsers consumes contextFragmentPosition once. The two
        // posted events then hand the user to the map and to the context modal before the parent
        // sheet closes.
        MainActivity.contextFragment = thisFragment;
        MainActivity.contextFragmentTag = "UsersFragment";
        MainActivity.contextFragmentPosition = layoutManager.findFirstVisibleItemPosition();
        EventBus.getDefault().post(new OnMapEvent(event.user));
        EventBus.getDefault().post(new ContextModalCallback(event.user.name, "UsersFragmentContext"));
        ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) UsersFragment.this.getParentFragment();
        if(fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * With recreate true the server is asked for the first page and the response replaces the
     * list; with false it asks from users.size() and the rows are appended. Every UsersFilters
     * criterion is sent on each call. x carries latitude and y carries longitude, and both are
     * sent only when a current location is known.
     */
    public void getDataRest(boolean recreate){
        // A one-element array so the anonymous handler can flag a stale response; a plain local
        // variable could not be changed from inside it.
        Boolean notThisData[] = {false};
        RequestParams rp = new RequestParams();
        rp.add("search", UsersFilters.getInstance().searchText);
        rp.add("group", Integer.toString(UsersFilters.getInstance().group));
        rp.add("type", Integer.toString(UsersFilters.getInstance().type));
        rp.add("distance", Integer.toString(UsersFilters.getInstance().distance));
        rp.add("wo", Integer.toString(UsersFilters.getInstance().waterObject));
        // The boolean onlyActive is sent as 1 or 0.
        rp.add("oa", Integer.toString(UsersFilters.getInstance().onlyActive ? 1 : 0));
        rp.add("sort", Integer.toString(UsersFilters.getInstance().sort));
        if(recreate) {
            rp.add("start", "0");
        }
        else {
            // The offset for the next page equals the number of rows already held; for example, 40
            // loaded users gives start=40.
            rp.add("start", Integer.toString(users.size()));
        }
        if(Sailing.getInstance().currentLocation != null) {
            rp.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            rp.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
        }

        // responses of older requests are ignored by comparing this id
        String uuid = UUID.randomUUID().toString();
        rp.add("uuid", uuid);
        // Stored before sending, so any later call overwrites it and turns this request's response
        // into a stale one.
        lastUuid = uuid;

        RestClient.get("users", rp,  new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Each request starts by hiding the error view and showing the loader.
                // toggleLoader ignores the call while a page load is in flight.
                setErrorView(false, false);
                toggleLoader(true);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                if (statusCode == 200) {
                    JSONArray jsonArray;
                    try {
                        boolean result = res.getBoolean("result");
                        if(result) {
                            Gson gson = new Gson();

                            JSONObject jsonGet = res.getJSONObject("get");
                            // The server echoes the request's uuid under get.uuid. A mismatch
                            // means a newer request was sent after this one, so these rows are
                            // discarded and the loader is left for the newer response to hide.
                            if(!jsonGet.getString("uuid").equals(lastUuid)){
                                notThisData[0] = true;
                            }
                            else {
                                // A reload discards every row and installs a new adapter, so items
                                // from the old query never mix with the new ones. listItemsCount
                                // goes back to 0 to match the empty adapter.
                                if (recreate) {
                                    listItemsCount = 0;
                                    users.clear();
                                    // reset adapter and list
                                    usersAdapter = new UsersAdapter(getContext());
                                    listRecyclerView.setAdapter(usersAdapter);
                                }

                                // Row count before appending; comparing it with the size
                                // afterwards tells whether this page added anything.
                                int currUsers = users.size();
                                // The users field is checked as text first, so an empty array or a
                                // JSON null both take the end-of-data branch instead of being
                                // parsed.
                                if(!res.getString("users").equals("[]") && !res.getString("users").equals("null")) {
                                    jsonArray = res.getJSONArray("users");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        // Gson fills the plain fields, then the fields below are
                                        // set by hand. distance, speed and trace are skipped when
                                        // they are missing or hold the text null, while location
                                        // is set whenever it is present.
                                        User user = gson.fromJson(String.valueOf(c), User.class);

                                        if(c.has("location")) user.setLocation(c.getString("location"));
                                        if(c.has("distance")) {
                                            if(!c.getString("distance").equals("null")) {
                                                // The integer from the server is scaled by ten; for
                                                // example, 12 becomes 120.0f.
                                                user.distance = c.getInt("distance") * 10.0f;
                                            }
                                        }
                                        if(c.has("speed")) {
                                            if(!c.getString("speed").equals("null")) {
                                                user.setSpeed(c.getInt("speed"));
                                            }
                                        }
                                        if(c.has("trace")) {
                                            if(!c.getString("trace").equals("null")) {
                                                user.setTrace(c.getString("trace"));
                                            }
                                        }

                                        users.add(user);
                                    }
                                    // allUsers stays false while a page adds rows; a page that
                                    // adds none marks the end, so scrolling stops paging.
                                    if(users.size() > currUsers){
                                        allUsers = false;
                                    }
                                    else {
                                        allUsers = true;
                                    }
                                    // The no-data state is cleared only when the first rows arrive
                                    // into an empty list.
                                    if(currUsers == 0){
                                        usersAdapter.setNoData(false);
                                    }

                                    printUsers();
                                }
                                else{
                                    // end of data
                                    allUsers = true;
                                    // During a scroll-triggered page load isLoading is still true.
                                    // An empty later page therefore ends paging without replacing
                                    // the shown rows with the no-data state; only an empty first
                                    // page or an empty reload shows it.
                                    if(!isLoading) {
                                        usersAdapter.setNoData(true);
                                    }
                                }

                                // Chips are redrawn after every accepted response so they match
                                // the filters the list was loaded with.
                                showFilters();
                            }
                            // A stale response leaves the loader alone because the newer request
                            // owns it.
                            if(!notThisData[0]){
                                toggleLoader(false);
                            }
                        }
                        else {
                            // A response whose result is false shows the generic error view.
                            setErrorView(true, false);
                            toggleLoader(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reset whatever the outcome, including stale responses, status codes other than
                // 200 and JSON errors, so that scrolling can page again.
                isLoading = false;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isLoading = false;

                toggleLoader(false);
                // Failure with a text body. The header reads no connection when Pop.isHostOk
                // rejects the throwable's message, and shows the generic error otherwise.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, responseString, throwable);
            }
            // Failure with a JSON body always shows the generic error header.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
                isLoading = false;

                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, throwable, res);
            }
        });
    }

    /**
     * Swaps the list and the full-screen loader, but does nothing while isLoading is true, so a
     * page load keeps the current rows visible. The list becomes INVISIBLE rather than GONE, so it
     * keeps its layout space while the loader covers it.
     */
    public void toggleLoader(boolean visible){
        if(!isLoading) {
            if (visible) {
                listRecyclerView.setVisibility(View.INVISIBLE);
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            } else {
                listRecyclerView.setVisibility(View.VISIBLE);
                loaderConstraintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Showing the error hides the list and the buttons panel and wires the refresh button to a
     * full reload. Hiding it restores only the list and drops the listener; the buttons panel is
     * set again only by showFilters. dnsError selects the no-connection header text.
     */
    public void setErrorView(boolean show, boolean dnsError){
        if(show){
            if(dnsError){
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            }
            else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            listRecyclerView.setVisibility(View.GONE);
            buttonsConstraintLayout.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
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
     * Copies only the rows not yet in the adapter, from listItemsCount to the end. With 20 already
     * shown and 35 in users, indices 20 to 34 are added and listItemsCount becomes 35. An empty
     * users list leaves both the adapter and the count untouched.
     */
    public void printUsers() {
        if(users.size() > 0) {
            for (int i = listItemsCount; i < users.size(); i++) {
                usersAdapter.addItem(users.get(i));
            }
            listItemsCount = users.size();

            // item from map
            if(MainActivity.contextFragmentPosition != null) {
                // Scrolls back to the row that was first visible when a user was opened on the
                // map, then clears the position so later pages do not jump there again.
                listRecyclerView.scrollToPosition(MainActivity.contextFragmentPosition);
                MainActivity.contextFragmentPosition = null;
            }
        }
    }

    /**
     * Toggles search mode. Opening adds the search layout to the toolbar, fills it with any saved
     * search text and focuses it with the keyboard shown. Closing clears the saved text, reloads
     * the full list, hides the keyboard and removes the layout. Each call swaps the menu icon, so
     * searchItem must already be set.
     */
    public void search(){
        if(!searchMode){
            searchMode = true;

            searchItem.setIcon(R.drawable.ic_close_white);
            // search
            if(materialToolbar != null) {
                ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                searchView = inflater.inflate(R.layout.search, null);
                // The inflated layout is added as a child of the toolbar and searchEditText is
                // then looked up from the toolbar, so each opening finds the newly added field.
                materialToolbar.addView(searchView, layoutParams);

                searchEditText = materialToolbar.findViewById(R.id.searchEditText);
                searchEditText.setTypeface(simpleLineFont);

                // The saved text is restored before the watcher is attached, so it does not start
                // a reload for text that is already applied.
                if(!UsersFilters.getInstance().searchText.equals("")) {
                    searchEditText.setText(UsersFilters.getInstance().searchText);
                }
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit stores the trimmed text in UsersFilters and reloads from
                        // offset 0, unless back asks to skip this change. back is cleared either
                        // way, so at most one change is skipped.
                        if( !back ) {
                            UsersFilters.getInstance().searchText = searchEditText.getText().toString().trim();
                            getDataRest(true);
                        }

                        back = false;
                    }
                });
                EditText finalSearchEditText = searchEditText;
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        // Action id 3 is EditorInfo.IME_ACTION_SEARCH: the keyboard is hidden and
                        // the action is consumed. The search itself has already run as the text
                        // changed.
                        if (actionId == 3){
                            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputManager != null) {
                                inputManager.hideSoftInputFromWindow(finalSearchEditText.getWindowToken(), 0);
                            }
                            return true;
                        }
                        return false;
                    }
                });

                searchEditText.requestFocus();

                if(getActivity() != null){
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(inputManager != null){
                        // Flag 1 is InputMethodManager.SHOW_IMPLICIT.
                        inputManager.showSoftInput(searchEditText, 1);
                    }
                }
            }
        }
        else{
            searchMode = false;

            // The saved text is cleared before the reload, so the request carries an empty search.
            UsersFilters.getInstance().searchText = "";
            getDataRest(true);

            InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null){
                if(searchEditText != null) {
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }
            if(materialToolbar != null){
                materialToolbar.removeView(searchView);
                searchView = null;
            }
            searchItem.setIcon(R.drawable.magnifying_glass);
        }
    }

    /**
     * Flips the user's favourite state on the server: fav is sent as 1 when user.fav is false and
     * as 0 when it is true. On success the local lists are updated and a LoadToMapEvent asks map
     * listeners to reload users. A result of false, a JSON error or a failed request shows an
     * alert instead. Nothing happens without an attached activity.
     */
    public void fav(User user){
        if (getActivity() != null) {
            int id = user.id;
            int fav = 0;
            if(!user.fav){
                fav = 1;
            }

            RequestParams rp = new RequestParams();
            rp.put("id", Integer.toString(id));
            rp.put("fav", Integer.toString(fav));

            // Copied into an effectively final local because the anonymous handler below reads it.
            int finalFav = fav;
            RestClient.post("favourite_user", rp, new JsonHttpResponseHandler(){
                @Override
                public void onStart() {
                    toggleLoader(true);
                }
                public void onRetry(int retryNo) {
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                    toggleLoader(false);
                    if (statusCode == 200) {
                        try {
                            if(Boolean.valueOf(res.getBoolean("result"))){
                                // mark on fav list
                                for(int i=0;i<users.size();i++){
                                    if(users.get(i).id == id){
                                        // With the favourites-only group active, removing a
                                        // favourite drops the row instead of updating it.
                                        // listItemsCount falls with it so printUsers keeps the
                                        // right offset, and i-- re-checks the row that moved into
                                        // slot i.
                                        if(UsersFilters.getInstance().group == 1){
                                            // Deletes from the adapter and from users, so both
                                            // still line up index for index.
                                            usersAdapter.deleteItem(i);
                                            users.remove(i);
                                            listItemsCount--;
                                            i--;
                                        }
                                        else {
                                            // In any other group the row stays, and only its flag
                                            // and its adapter item change.
                                            users.get(i).fav = finalFav != 0;
                                            usersAdapter.updateItemFav(i, finalFav != 0);
                                        }
                                    }
                                }

                                // mark on sailing list
                                if(Sailing.getInstance().users.size() > 0){
                                    // Copies the passed user's fav field onto every matching entry
                                    // of the shared Sailing list.
                                    for(int i=0; i<Sailing.getInstance().users.size(); i++){
                                        if(Sailing.getInstance().users.get(i).id == id){
                                            Sailing.getInstance().users.get(i).fav = user.fav;
                                        }
                                    }
                                }

                                // marker on map
                                EventBus.getDefault().post(new LoadToMapEvent("users"));
                            }
                            else {
                                if(getActivity() != null) {
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.users_fav_error), 1);
                                }
                            }
                        } catch (JSONException e) {
                                e.printStackTrace();
                            if(getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.users_fav_error), 1);
                            }
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    toggleLoader(false);
                    if(getActivity() != null) {
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The JSON-body failure is routed to the text-body handler with a null body,
                    // so both paths hide the loader and show the same alert.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    /**
     * Rebuilds the chip row from scratch: a close chip first, then one chip per entry of
     * R.array.users_filters, each using the icon at the same index in
     * MainActivity.usersFiltersImages. Index 0 is distance, 1 is the favourites group, 2 is only
     * active, and 3 to 7 are type values 1 to 5. An active chip turns white with a cross icon and
     * the filter background, and it sets UsersFilters.isFiltered. Nothing is drawn without an
     * attached activity.
     */
    public void showFilters() {
        if (getActivity() != null) {
            Resources resources = getResources();

            filtersLinearLayout.removeAllViews();
            String[] filters = resources.getStringArray(R.array.users_filters);

            // filter closing
            View closeFilter = getLayoutInflater().inflate(R.layout.filter_close, null);
            ImageView filterCloseImageView = closeFilter.findViewById(R.id.filterCloseImageView);
            // The close chip and the buttons panel read isFiltered as it stands on entry. Chip
            // clicks clear it, and the loop below can set it again during this call.
            if(UsersFilters.getInstance().isFiltered) {
                buttonsConstraintLayout.setVisibility(View.VISIBLE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.text));
                closeFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filterClear();
                    }
                });
            }
            else {
                buttonsConstraintLayout.setVisibility(View.GONE);
                filterCloseImageView.setColorFilter(getActivity().getColor(R.color.textDisabled));
                closeFilter.setOnClickListener(null);
            }
            filtersLinearLayout.addView(closeFilter);

            // filters --------------------
            for (int i = 0; i < filters.length; i++) {
                View filter = getLayoutInflater().inflate(R.layout.filter_item, null);
                ConstraintLayout filterContraintLayout = filter.findViewById(R.id.filterConstraintLayout);
                TextView filterTextView = filter.findViewById(R.id.filterTextView);
                ImageView filterImageView = filter.findViewById(R.id.filterImageView);
                filterTextView.setText(filters[i]);

                // image or none
                String filterIcon = MainActivity.usersFiltersImages.get(i);
                // An empty or missing icon name hides the image view; otherwise the name is
                // resolved to a drawable id at run time.
                if(filterIcon != null && !filterIcon.equals("")) {
                    filterImageView.setImageResource(getActivity().getResources().getIdentifier(filterIcon, "drawable", getActivity().getPackageName()));
                    filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                else {
                    filterImageView.setBackgroundResource(0);
                    filterImageView.setVisibility(View.GONE);
                }

                filterTextView.setTextColor(getActivity().getColor(R.color.text));
                filterImageView.setColorFilter(getActivity().getColor(R.color.text));

                // distance
                if(i==0) {
                    if(UsersFilters.getInstance().distance > 0){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));

                        // Distance values 5, 10, 20 and 50 get their own label; any other positive
                        // value falls back to the label for 5.
                        String filterDistanceText = getString(R.string.poi_filter_distance_5);
                        if (UsersFilters.getInstance().distance == 5) {
                            filterDistanceText = getString(R.string.poi_filter_distance_5);
                        }
                        else if (UsersFilters.getInstance().distance == 10) {
                            filterDistanceText = getString(R.string.poi_filter_distance_10);
                        }
                        else if (UsersFilters.getInstance().distance == 20) {
                            filterDistanceText = getString(R.string.poi_filter_distance_20);
                        }
                        else if (UsersFilters.getInstance().distance == 50) {
                            filterDistanceText = getString(R.string.poi_filter_distance_50);
                        }

                        filterTextView.setText(getString(R.string.poi_dystans) + " " + filterDistanceText);
                    }
                }
                // fav
                else if(i==1) {
                    if(UsersFilters.getInstance().group == 1){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                // active
                else if(i==2) {
                    if(UsersFilters.getInstance().onlyActive){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                else if(i==3) {
                    if(UsersFilters.getInstance().type == 1){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                else if(i==4) {
                    if(UsersFilters.getInstance().type == 2){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                else if(i==5) {
                    if(UsersFilters.getInstance().type == 3){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                else if(i==6) {
                    if(UsersFilters.getInstance().type == 4){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }
                else if(i==7) {
                    if(UsersFilters.getInstance().type == 5){
                        UsersFilters.getInstance().isFiltered = true;

                        filterTextView.setTextColor(getActivity().getColor(R.color.white));
                        filterImageView.setImageResource(getActivity().getResources().getIdentifier("close_filter_cross_small", "drawable", getActivity().getPackageName()));
                        filterImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        filterImageView.setColorFilter(getActivity().getColor(R.color.white));
                        filterContraintLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_filter_users));
                    }
                }

                filtersLinearLayout.addView(filter);

                // filter func
                int finalI = i;
                filter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click starts unfiltered; the next showFilters call sets isFiltered
                        // again for every filter that is still active.
                        UsersFilters.getInstance().isFiltered = false;

                        // distance
                        if (finalI==0) {
                            // With no distance set, the chip opens the distance sheet, whose
                            // choice comes back through onFilterDistanceCallback. With a distance
                            // set, the chip clears it and reloads at once.
                            if (UsersFilters.getInstance().distance == 0) {
                                FilterDistanceBottomSheetDialogFragment mFilterDistanceBottomSheetDialogFragment = new FilterDistanceBottomSheetDialogFragment(0);
                                if(getActivity() != null) {
                                    mFilterDistanceBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "FilterDistanceBottomSheetDialogFragment");
                                }
                            }
                            else {
                                UsersFilters.getInstance().distance = 0;
                                showFilters();
                                getDataRest(true);
                            }
                        }
                        // fav
                        if (finalI==1) {
                            UsersFilters.getInstance().group = (UsersFilters.getInstance().group == 0) ? 1 : 0;
                        }
                        // active
                        if (finalI==2) {
                            UsersFilters.getInstance().onlyActive = !UsersFilters.getInstance().onlyActive;
                        }
                        if (finalI==3) {
                            // Chips 3 to 7 share the single type field. Tapping the active type
                            // chip resets type to 0, and tapping another chip selects its value;
                            // for example, type 2 with chip 5 tapped becomes 3.
                            UsersFilters.getInstance().type = (UsersFilters.getInstance().type != 1) ? 1 : 0;
                        }
                        if (finalI==4) {
                            UsersFilters.getInstance().type = (UsersFilters.getInstance().type != 2) ? 2 : 0;
                        }
                        if (finalI==5) {
                            UsersFilters.getInstance().type = (UsersFilters.getInstance().type != 3) ? 3 : 0;
                        }
                        if (finalI==6) {
                            UsersFilters.getInstance().type = (UsersFilters.getInstance().type != 4) ? 4 : 0;
                        }
                        if (finalI==7) {
                            UsersFilters.getInstance().type = (UsersFilters.getInstance().type != 5) ? 5 : 0;
                        }

                        // show new data
                        if (finalI > 0) {
                            // Only chips 1 to 7 reach this redraw and reload. The distance chip is
                            // left out because its branch either reloads on its own or waits for
                            // the sheet's callback.
                            showFilters();
                            getDataRest(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets every criterion through UsersFilters.clear, then redraws the chips and reloads from
     * offset 0.
     */
    public void filterClear() {
        UsersFilters.getInstance().clear();
        showFilters();
        getDataRest(true);
    }

    @Subscribe
    public void onProCallback(ProCallback event) {
        // Replaces this list with ProFragment inside the parent sheet; the event is ignored once
        // the fragment is detached from its activity.
        if (getActivity() != null) {
            ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) UsersFragment.this.getParentFragment();
            if(fragment != null) {
                fragment.replaceChildFragment(new ProFragment(), "ProFragment");
            }
        }
    }
}

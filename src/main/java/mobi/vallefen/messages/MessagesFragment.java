/*
 * Shows a messages screen with three tabs of users, channels and offers, fed by one
 * `channels_and_users` request that `getDataRest` sends when the view is created and again from
 * the error view's refresh button. The response fills the shared `users`, `channels`,
 * `suggestedChannels` and `offers` lists and four per-user maps keyed by user id, then the three
 * print methods run. Only the one whose number matches `tabPosition` refills the shared adapter.
 * Switching tabs closes any open search and re-runs the print methods the same way. Taps on rows
 * arrive as `MessagesEvent`s over EventBus while the fragment is started, and open a channel, user
 * or offer screen.
 */
package mobi.vallefen.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.MessagesListAdapter;
import mobi.vallefen.callbacks.MessagesEvent;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Channel;
import mobi.vallefen.models.objects.Offer;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists users, channels and offers in three tabs (0 = users, 1 = channels, 2 = offers), loaded in
 * one request; tab position decides which print method actually renders.
 */
public class MessagesFragment extends Fragment {

    private SharedPreferences sharedPreferences;

    /**
     * View references found in `onCreateView`. They are only valid between `onCreateView` and the
     * view's destruction.
     */
    public View rootView;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public LinearLayout rootLinearLayout;
    public CoordinatorLayout messagesCoordinatorLayout;
    public ConstraintLayout loaderConstraintLayout;
    public RecyclerView messagesRecyclerView;

    /**
     * Filled by `getDataRest` from the response, cleared before each fill, and read by the print
     * methods and the search filter.
     */
    public ArrayList<User> users = new ArrayList<>();
    public ArrayList<Offer> offers = new ArrayList<>();

    /**
     * Rebuilt by `updateList` on each keystroke while searching the users tab.
     */
    ArrayList<User> filteredUsers = new ArrayList<>();
    ArrayList<Offer> filteredOffers = new ArrayList<>();

    /**
     * `suggestedChannels` holds the entries of the response's `channels.suggested` array and is
     * listed before `channels` on the channels tab.
     */
    public ArrayList<Channel> channels = new ArrayList<>();
    public ArrayList<Channel> suggestedChannels = new ArrayList<>();

    /**
     * One adapter serves all tabs; each print method clears it before adding that tab's rows.
     */
    public MessagesListAdapter messagesListAdapter;

    public static final String TAG = "MessagesFragment";

    /**
     * Per-user data keyed by `User.id`, handed to the adapter by reference. A user is absent from
     * the last-message map when its date is null, absent from the unread map when the count is
     * zero or missing, and absent from the message map when the text is empty or missing.
     */
    private Map<Integer, Date> usersLastMessages = new HashMap<>();
    private Map<Integer, Boolean> usersReadMessages = new HashMap<>();
    private Map<Integer, Integer> usersUnreadCountMessages = new HashMap<>();
    private Map<Integer, String> usersMessages = new HashMap<>();

    /**
     * Tab positions 0, 1 and 2 select users, channels and offers respectively.
     */
    TabLayout tabLayout;

    MaterialToolbar materialToolbar;
    EditText searchEditText;
    MenuItem searchItem;
    View searchView;
    public static int ALL = 1;
    public static int FILTERED_USERS = 2;
    Typeface simpleLineFont;
    /**
     * Gates rendering: each print method checks it against its own position, so only one of them
     * touches the adapter per call.
     */
    int tabPosition = 0;
    /**
     * True while the search field is in the toolbar; `search()` toggles on it, opening when false
     * and closing when true.
     */
    boolean searchMode = false;

    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating through a clone bound to `AppTheme` gives the layout that theme whatever theme
        // the host activity uses.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_messages, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        // Back navigation is delegated to the parent bottom sheet; nothing happens when there is
        // no parent fragment.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (menuBottomSheetDialogFragment != null) {
                    menuBottomSheetDialogFragment.navigateBack();
                }
            }
        });
        // An empty click listener makes the toolbar consume taps so they don't fall through to
        // views beneath it.
        materialToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Only the search item is handled; it is remembered so `search()` can swap its icon
        // between close and magnifying glass.
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_search) {
                    searchItem = item;
                    search();
                }
                return false;
            }
        });
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/simple-line-icons.otf");

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        messagesCoordinatorLayout = rootView.findViewById(R.id.messagesCoordinatorLayout);
        messagesCoordinatorLayout.setVisibility(View.VISIBLE);
        messagesRecyclerView = rootView.findViewById(R.id.messagesRecyclerView);

        // The adapter is created here and attached to the recycler below, before any data arrives,
        // so the list starts empty until `getDataRest` succeeds.
        messagesListAdapter = new MessagesListAdapter(getContext());

        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);



        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        messagesRecyclerView.setLayoutManager(layoutManager);
        messagesRecyclerView.setAdapter(messagesListAdapter);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Forcing `searchMode` to true makes the following `search()` take its closing
                // branch, so every tab switch removes the search field and resets the filter
                // before the new tab renders.
                searchMode = true;
                search();
                tabPosition = tab.getPosition();
                // All are called because each only renders for its own tab position; the others
                // are no-ops.
                printUsers(users);
                printChannels();
                printOffers(offers);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Sizes the content area from the window height minus one and a half tab heights and 40
        // dp. For example, with a 2000 px window, a 150 px tab height and 40 dp giving 80 px, the
        // height is 2000 - 75 - 150 - 80 = 1695 px.
        ViewGroup.LayoutParams loadLayoutParams = rootLinearLayout.getLayoutParams();

        int windowHeight = Pop.getWindowHeight(getContext());
        if (loadLayoutParams != null) {

            int fabHeight = tabLayout.getLayoutParams().height;
            loadLayoutParams.height = windowHeight - ( fabHeight / 2 ) - fabHeight - Pop.dpToPx(40, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(loadLayoutParams);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();

        // The loader and error panels both fill the window below a 60 dp top band, set as both a
        // height reduction and a top margin. Both use this same `windowHeight`.
        windowHeight = Pop.getWindowHeight(getContext());
        if (layoutParams != null) {
            layoutParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParams.setMargins(0,Pop.dpToPx(60, getResources().getDisplayMetrics()),0,0);
        }
        loaderConstraintLayout.setLayoutParams(layoutParams);
        // An empty listener makes the loader consume taps so rows behind it can't be pressed while
        // loading.
        loaderConstraintLayout.setOnClickListener(v -> {
        });

        CoordinatorLayout.LayoutParams layoutParamsError = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (layoutParamsError != null) {
            layoutParamsError.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            layoutParamsError.setMargins(0,Pop.dpToPx(60, getResources().getDisplayMetrics()),0,0);
        }
        errorConstraintLayout.setLayoutParams(layoutParamsError);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so returning to this screen refetches everything rather
        // than reusing the old lists.
        getDataRest();
    }

    /**
     * Sends one GET and, on success, replaces all lists and maps at once. Loader and error views
     * are switched on start, success and failure.
     */
    public void getDataRest() {

        RequestParams params = new RequestParams();

        // Coordinates are sent only when a location is known, with latitude as `x` and longitude
        // as `y`. Without them the request has no parameters.
        if (Sailing.getInstance().currentLocation != null) {
            params.add("x", Double.toString(Sailing.getInstance().currentLocation.getLatitude()));
            params.add("y", Double.toString(Sailing.getInstance().currentLocation.getLongitude()));
        }

        RestClient.get("channels_and_users", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                setErrorView(false, false);
                // `setErrorView(false, …)` makes the recycler visible, so the loader must be
                // toggled on after it to hide the recycler again.
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 is handled; for any other success code the loader set in
                // `onStart` stays shown.
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {

                            Gson gson = new Gson();

                            // Everything is cleared before parsing, so a refresh fully replaces
                            // old data instead of appending.
                            users.clear();
                            channels.clear();
                            suggestedChannels.clear();

                            usersLastMessages.clear();
                            usersReadMessages.clear();
                            usersUnreadCountMessages.clear();
                            usersMessages.clear();
                            offers.clear();

                            // `getString` on an array returns its JSON text, so comparing with
                            // "[]" skips an empty array. The `users` and `channels` keys must be
                            // present or a `JSONException` is thrown.
                            if (!response.getString("users").equals("[]")) {
                                JSONArray jsonArray = response.getJSONArray("users");
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    JSONObject userJSONObject = jsonArray.getJSONObject(index);
                                    User user = gson.fromJson(String.valueOf(userJSONObject), User.class);
                                    // A JSON null comes back from `getString` as the text "null",
                                    // which is skipped; such a user gets no last-message date.
                                    String date = userJSONObject.getString("date");
                                    if (!date.equals("null")) {
                                        // Dates are parsed as UTC by setting the time zone on the
                                        // shared format from `Names` before each parse.
                                        DateFormat simpleDateFormat = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT;
                                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        usersLastMessages.put(user.id, simpleDateFormat.parse(date));
                                    }
                                    // `read` is required for every user; a missing key throws and
                                    // aborts the whole parse.
                                    boolean read = userJSONObject.getBoolean("read");
                                    usersReadMessages.put(user.id, read);
                                    if (userJSONObject.has("unreadcount") && userJSONObject.getInt("unreadcount")>0) {
                                        usersUnreadCountMessages.put(user.id, userJSONObject.getInt("unreadcount"));
                                    }
                                    if (userJSONObject.has("message") && !userJSONObject.getString("message").equals("")) {
                                        usersMessages.put(user.id, userJSONObject.getString("message"));
                                    }
                                    users.add(user);
                                }
                            }
                            // `channels` is an object holding two optional arrays, `channels` and
                            // `suggested`. Only the first has its `lastMessageDate` parsed.
                            if (!response.getString("channels").equals("[]")) {
                                JSONObject channelJSONObject = response.getJSONObject("channels");
                                if (channelJSONObject.has("channels") && !channelJSONObject.getString("channels").equals("[]")) {
                                    JSONArray jsonArray = channelJSONObject.getJSONArray("channels");
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject channelJSONObject1 = jsonArray.getJSONObject(index);
                                        Channel channel = gson.fromJson(String.valueOf(channelJSONObject1), Channel.class);
                                        String date = channelJSONObject1.getString("lastMessageDate");
                                        if (!date.equals("null")) {
                                            DateFormat simpleDateFormat = Names.MESSAGES_SIMPLE_DATE_TIME_FORMAT;
                                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            channel.lastMessageDate = simpleDateFormat.parse(date);
                                        }
                                        channels.add(channel);
                                    }
                                }

                                if (channelJSONObject.has("suggested") && !channelJSONObject.getString("suggested").equals("[]")) {
                                    JSONArray jsonArray = channelJSONObject.getJSONArray("suggested");
                                    for (int index = 0; index < jsonArray.length(); index++) {
                                        JSONObject channelJSONObject1 = jsonArray.getJSONObject(index);
                                        Channel channel = gson.fromJson(String.valueOf(channelJSONObject1), Channel.class);
                                        suggestedChannels.add(channel);
                                    }
                                }

                            }


                            // Unlike `users` and `channels`, the `offers` key may be absent.
                            if (response.has("offers") && !response.getString("offers").equals("[]")) {
                                JSONArray jsonArray = response.getJSONArray("offers");
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    JSONObject channelJSONObject1 = jsonArray.getJSONObject(index);
                                    Offer offer = gson.fromJson(String.valueOf(channelJSONObject1), Offer.class);
                                    String date = channelJSONObject1.getString("start");
                                    if (!date.equals("null")) {
                                        // Offer dates use `SIMPLE_DATE_TIME_FORMAT`, which is not
                                        // switched to UTC here, and null dates leave `start` or
                                        // `end` unset.
                                        offer.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(date);
                                    }
                                    String endDate = channelJSONObject1.getString("end");
                                    if (!endDate.equals("null")) {
                                        offer.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(endDate);
                                    }
                                    offers.add(offer);
                                }
                            }

                            // Only the call matching the current tab renders.
                            printUsers(users);
                            printChannels();
                            printOffers(offers);

                        } else {
                            setErrorView(true, false);
                        }
                        // Runs whether `result` was true or false. A `JSONException` or
                        // `ParseException` jumps past it, leaving the loader visible and the lists
                        // holding whatever was parsed before the exception.
                        toggleLoader(false);
                    } catch (JSONException | ParseException e) {

                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                toggleLoader(false);
                // The no-connection header is used when `Pop.isHostOk` rejects the exception's
                // message; otherwise the generic error header is shown.
                setErrorView(true, !Pop.isHostOk(e.getMessage()));
                super.onFailure(statusCode, headers, e, errorResponse);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Shows either the loader or the list, never both. The error panel is left as `setErrorView`
     * last set it.
     */
    public void toggleLoader(boolean state) {
        if (state) {
            messagesRecyclerView.setVisibility(View.GONE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            messagesRecyclerView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The refresh button is wired only while the error panel shows and unwired when it hides, so a
     * refresh can't be started from a hidden panel. For example, `(true, true)` shows the
     * no-connection header and hides the list.
     */
    public void setErrorView(boolean state, boolean isNoWifiState) {

        if (state) {
            if (isNoWifiState) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }

            messagesRecyclerView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataRest();
                }
            });
        } else {
            messagesRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Renders only on tab 0. It clears the adapter, hands it the four per-user maps, then adds
     * each user as item type 1, or a single null item of type 9 when the list is empty.
     */
    public void printUsers(ArrayList<User> lUsers) {

        if (tabPosition == 0) {
            messagesListAdapter.clearData();

            messagesListAdapter.setUsersReadMessages(usersReadMessages);
            messagesListAdapter.setUsersLastMessages(usersLastMessages);
            messagesListAdapter.setUsersUnreadCountMessages(usersUnreadCountMessages);
            messagesListAdapter.setUsersMessages(usersMessages);
            if (lUsers.size()>0) {

                for (int index = 0; index < lUsers.size(); index++) {
                    messagesListAdapter.addItem(lUsers.get(index), 1);
                }
            } else {
                messagesListAdapter.addItem(null,9);
            }
        }
    }

    /**
     * Renders only on tab 1. For example, with 2 suggested and 0 joined channels the adapter gets
     * null/6, suggested/7, suggested/7, null/3, null/9, which is five rows.
     */
    public void printChannels() {

        if (tabPosition == 1) {
            messagesListAdapter.clearData();

            // The type 3 row is added only when at least one suggested channel was listed.
            boolean nsuggestedChannels = false;
            if (suggestedChannels.size()>0) {
                nsuggestedChannels = true;

                messagesListAdapter.addItem(null,6);

                for (Channel channel: suggestedChannels) {
                    messagesListAdapter.addItem(channel,7);
                }
            }

            if (nsuggestedChannels) {
                messagesListAdapter.addItem(null,3);
            }
            if (channels.size()>0) {
                for (Channel channel: channels) {
                    messagesListAdapter.addItem(channel,4);
                }
            } else {
                messagesListAdapter.addItem(null,9);
            }

        }
    }

    /**
     * Renders only on tab 2, adding each offer as type 10, or one null item of type 11 when there
     * are none.
     */
    public void printOffers(ArrayList<Offer> lOffers) {

        if (tabPosition == 2) {
            messagesListAdapter.clearData();

            if (lOffers.size()>0) {
                for (int index = 0; index < lOffers.size(); index++) {
                    messagesListAdapter.addItem(lOffers.get(index),10);
                }
            } else {
                messagesListAdapter.addItem(null,11);
            }
        }

    }

    /**
     * Opening happens inside the parent bottom sheet by replacing its child fragment; nothing
     * happens if the fragment is detached or has no parent.
     */
    public void openChannel(Channel channel) {
        if (getActivity() != null) {
            MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (menuBottomSheetDialogFragment != null) {
                menuBottomSheetDialogFragment.replaceChildFragment(new MessagesChannelFragment(channel), "MessagesUserFragment");
            }
        }
    }

    public void openUser(User user) {

        if (getActivity() != null) {
            MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (menuBottomSheetDialogFragment != null) {
                // The user screen is told its caller's tag, `MenuBottomSheetDialogFragment`,
                // alongside the user.
                menuBottomSheetDialogFragment.replaceChildFragment(new MessagesUserFragment(user, "MenuBottomSheetDialogFragment"), "MessagesUserFragment");
            }
        }
    }

    /**
     * The offer screen is added to the activity's `frameLayout` rather than inside the sheet. Its
     * arguments carry the offer id and `from` = "messages".
     */
    public void openOffer(Offer offer) {
        OfferFragment offerFragment = new OfferFragment(offer);
        Bundle args = new Bundle();
        args.putInt("id", offer.idOffer);
        args.putString("from", "messages");
        offerFragment.setArguments(args);
        if (getActivity() != null) {
            // Pending transactions are flushed first so the `isAdded` checks below see the current
            // state.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            MainActivity.prevTab = "menu_messages";
            // The menu sheet holding this screen is taken away so the offer shows over the map;
            // Back re-adds the sheet.
            Fragment fragment_higt = getParentFragment();
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (offerFragment.isAdded()) {
                transaction.remove(offerFragment);
            }
            transaction.add(R.id.frameLayout, offerFragment, "offer");
            if (fragment_higt.isAdded()) {
                transaction.remove(fragment_higt);
            }
            // The back stack entry lets Back undo both the add and the removal of the parent.
            // `prevTab` ends as "offer" once the transaction is built.
            transaction.addToBackStack("offer");
            MainActivity.prevTab = "offer";

            transaction.commit();
        }
    }

    /**
     * Toggles the toolbar search field. Opening adds it, fills and focuses it and shows the
     * keyboard; closing resets the users list, hides the keyboard and removes the field.
     */
    public void search() {

        // The search view is inflated only when absent. Closing nulls it, so each opening gets a
        // fresh view with no old listeners.
        if (searchView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            searchView = layoutInflater.inflate(R.layout.search, null);
        }

        if (!searchMode) {
            searchMode = true;
            if (searchItem != null) {
                searchItem.setIcon(R.drawable.ic_close_white);
            }
            if (materialToolbar != null) {

                ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);

                // The search layout is added as a child of the toolbar, spanning its width.
                materialToolbar.addView(searchView, params);

                searchEditText = materialToolbar.findViewById(R.id.searchEditText);
                searchEditText.setTypeface(simpleLineFont);
                // Any text kept in the shared `PoiFilters` is restored before the watcher is
                // attached, so the restored text does not trigger `updateList` by itself.
                if (!PoiFilters.getInstance().searchText.equals("")) {
                    searchEditText.setText(PoiFilters.getInstance().searchText);
                }
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit refilters with surrounding spaces removed.
                        updateList(s.toString().trim());
                    }
                });
                // A final local is captured because the anonymous listener needs a fixed reference
                // to the field it hides the keyboard for.
                final EditText currentSearchEditText = searchEditText;
                currentSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // The keyboard's search action only hides the keyboard and returns true to
                        // consume the action; filtering has already happened while typing.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (null != imm){
                                imm.hideSoftInputFromWindow(currentSearchEditText.getWindowToken(), 0);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                // Focusing before `showSoftInput` is needed, since the keyboard opens only for a
                // focused view.
                searchEditText.requestFocus();
                if (getActivity() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (null != inputMethodManager) {
                        inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }

            }
        } else {
            searchMode = false;
            // Passing an empty filter restores the full users list before the field is removed.
            updateList("");
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm && searchEditText != null){
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
            if (materialToolbar != null) {
                // Removing and nulling the view leaves `searchEditText` pointing at the detached
                // field. The keyboard is hidden first, while its window token is still valid.
                materialToolbar.removeView(searchView);
                searchView = null;
            }
            if (searchItem != null) {
                searchItem.setIcon(R.drawable.magnifying_glass);
            }
        }
    }

    /**
     * Filters only on tab 0 by case-insensitive substring of `User.name`. For example, "an" keeps
     * "Anna" and "Joan". When nothing matches a non-empty filter the list is left blank; an empty
     * filter with no users falls back to `printUsers(users)`, which adds the type 9 row.
     */
    public void updateList(String filter) {

        if (tabPosition == 0) {
            filteredUsers.clear();
            messagesListAdapter.clearData();
            messagesListAdapter.setUsersReadMessages(usersReadMessages);
            messagesListAdapter.setUsersLastMessages(usersLastMessages);
            messagesListAdapter.setUsersUnreadCountMessages(usersUnreadCountMessages);
            messagesListAdapter.setUsersMessages(usersMessages);
            String lowerFilter = filter.toLowerCase();
            for (User user : users) {
                if (user.name.toLowerCase().contains(lowerFilter)) {
                    filteredUsers.add(user);
                }
            }
            if (filteredUsers.size() > 0) {
                // `printUsers` clears the adapter again and resets the maps, so the clearing above
                // only matters for the no-match branch.
                printUsers(filteredUsers);
            } else {
                if (filter.isEmpty()) {
                    printUsers(users);
                } else {
                    messagesListAdapter.clearData();
                }
            }
        }
    }

    @Subscribe
    public void onMessagesEvent(MessagesEvent event) {
        if (event.channel != null) {
                openChannel(event.channel);
        }
        if (event.user != null) {
                openUser(event.user);
        }
        if (event.offer != null) {
                openOffer(event.offer);
        }
    }


    @Override
    public void onStart(){
        super.onStart();
        // Events arrive only between `onStart` and `onStop`. EventBus rejects registering the same
        // subscriber twice, so this pairing keeps exactly one registration per start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void onDestroy() {
        // Hides the keyboard if a search field was ever created, so it does not remain open after
        // the fragment is gone.
        super.onDestroy();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (null != imm && searchEditText != null) {
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Gives tabs 0 and 1 a custom label with a leading icon; the three spaces separate the text
     * from the drawable.
     */
    public void setTabItems() {
        LinearLayout messagesTabLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView messagesTabContent = messagesTabLayout.findViewById(R.id.tabContent);
        messagesTabContent.setText("   " + getString(R.string.messages_tab_users));
        messagesTabContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_circle,0,0,0);
        tabLayout.getTabAt(0).setCustomView(messagesTabContent);

        LinearLayout channelTabLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
        TextView channelTabContent = channelTabLayout.findViewById(R.id.tabContent);
        channelTabContent.setText("   " + getString(R.string.messages_tab_channels));
        channelTabContent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hashtag,0,0,0);
        tabLayout.getTabAt(1).setCustomView(channelTabContent);

        // Reselecting a saved non-zero position fires `onTabSelected`, which closes search and
        // renders that tab.
        if (tabPosition > 0) {
            tabLayout.getTabAt(tabPosition).select();
        }
    }


}

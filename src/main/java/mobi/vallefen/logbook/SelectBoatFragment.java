/*
 * Shows the user's boats in a list loaded from the "user_boats" REST endpoint, and lets the user
 * open the add or edit form, delete a boat, or bind a boat to a trace. onCreateView builds and
 * sizes the views and starts getDataRest, which fills the shared myBoats list; printBoats then
 * copies that list into MyBoatsAdapter, while toggleLoader and setErrorView switch between the
 * loader, the list and the error panel. Edit, delete and set requests arrive as EventBus events,
 * so the fragment registers in onCreate and stays registered until onDestroy; delete and set go
 * back to the server through deleteUserBoatRest and setUserBoat. idUserTrace and idUserBoat come
 * from the constructor and survive recreation through the saved instance state. Most navigation
 * goes through the parent fragment, which must be a MenuBottomSheetDialogFragment for the casts to
 * succeed.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.MyBoatsAdapter;
import mobi.vallefen.callbacks.AddBoatEvent;
import mobi.vallefen.callbacks.BoatTypeEvent;
import mobi.vallefen.callbacks.DeleteBoatEvent;
import mobi.vallefen.callbacks.EditBoatEvent;
import mobi.vallefen.callbacks.SetBoatEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.menu.AddBoatFragment;
import mobi.vallefen.models.objects.MyBoat;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBoatFragment extends Fragment {

    public static final String TAG = "SelectBoatFragment";
    public String name;
    public String boatName;
    public int boatType;
    public LayoutInflater localInflater;
    public SharedPreferences sharedPreferences;
    /**
     * Labels for the five boat types, filled in onCreateView at positions 0 to 4 in the order
     * sailboat, motorboat, houseboat, kayak, other.
     */
    public ArrayList<String> boatTypes = new ArrayList<>();
    public Context contextThemeWrapper;
    public ProgressBar progressBar;
    public View rootView;
    ConstraintLayout loaderConstraintLayout;
    Button addButton;
    RecyclerView myBoatsRecyclerView;
    LinearLayoutManager layoutManager;
    MyBoatsAdapter myBoatsAdapter;
    LinearLayout rootLinearLayout;
    ConstraintLayout errorConstraintLayout;
    Button errorRefreshButton;
    TextView errorHeaderTextView;
    public Map<String, Boolean> errors = new HashMap<>();
    /**
     * Boats parsed from the last load; edit and delete look boats up here by idUserBoat, and
     * printBoats copies the list into the adapter.
     */
    ArrayList<MyBoat> myBoats = new ArrayList<>();
    /**
     * Trace that setUserBoat binds the chosen boat to; it stays 0 when the no-argument constructor
     * is used and there is no saved state.
     */
    int idUserTrace;
    /**
     * Passed to MyBoatsAdapter when the view is built; the delete and set methods use their own
     * parameters and locals of the same name, not this field.
     */
    int idUserBoat;

    public SelectBoatFragment(int idUserTrace, int idUserBoat){
        this.idUserTrace = idUserTrace;
        this.idUserBoat = idUserBoat;
    }

    /**
     * The framework calls this constructor when it recreates the fragment, which is why onCreate
     * reads both ids back from the bundle.
     */
    public SelectBoatFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation, so the constructor values stay; after recreation
        // the saved values replace the zeros left by the no-argument constructor.
        if (savedInstanceState != null) {
            idUserTrace = savedInstanceState.getInt("idUserTrace");
            idUserBoat = savedInstanceState.getInt("idUserBoat");
        }
        // Registered here and unregistered in onDestroy, so the subscriber methods receive events
        // for the whole life of the fragment, including times when it has no view.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("idUserTrace", idUserTrace);
        outState.putInt("idUserBoat", idUserBoat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Cloning the inflater with this wrapper makes the layout inflate with AppTheme, whatever
        // theme the host supplies.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_my_boats, container, false);

        MaterialToolbar toolbar = rootView.findViewById(R.id.materialToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getParentFragment returns null when the fragment sits directly in an activity,
                // and then the tap does nothing; any other parent type fails the cast.
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if(parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });


        boatTypes.add(0, getString(R.string.register_boat_sailboat_radio_button));
        boatTypes.add(1, getString(R.string.register_boat_motorboat_radio_button));
        boatTypes.add(2, getString(R.string.register_boat_houseboat_radio_button));
        boatTypes.add(3, getString(R.string.register_boat_kayak_radio_button));
        boatTypes.add(4, getString(R.string.register_boat_other_radio_button));

        // Preferences are opened from the SDK's application context under a name from string
        // resources; deleteUserBoatRest writes the current boat here.
        sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        rootLinearLayout = (LinearLayout) rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        myBoatsRecyclerView = (RecyclerView) rootView.findViewById(R.id.myBoatsRecyclerView);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        addButton = rootView.findViewById(R.id.addButton);
        // The form is shown by swapping the parent's child fragment, so this only works while
        // nested in a MenuBottomSheetDialogFragment with an activity attached.
        addButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.replaceChildFragment(new AddBoatFragment(), "AddBoatFragment");
                }
            }
        });
        // idUserBoat comes from the constructor, or from the saved state when the screen was
        // recreated.
        myBoatsAdapter = new MyBoatsAdapter(getContext(), idUserBoat);
        layoutManager = new LinearLayoutManager(getContext());
        myBoatsRecyclerView.setLayoutManager(layoutManager);
        myBoatsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        myBoatsRecyclerView.setAdapter(myBoatsAdapter);
        // Both lists are emptied before the request starts, so a rebuilt view begins empty instead
        // of showing boats from an earlier load next to the new ones.
        myBoats.clear();
        myBoatsAdapter.clearData();
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        // The root is forced to the full window height from Pop, whatever height the layout file
        // gives it.
        int tmpHeight = Pop.getWindowHeight(getContext());

        if (params != null) {
            params.height = tmpHeight;
        }
        rootLinearLayout.setLayoutParams(params);

        // The cast requires the loader's parent to be a CoordinatorLayout. The loader is pushed
        // down by 80 dp and shortened by the same amount, so margin plus height equals the window
        // height: with a 2000-pixel window and 80 dp at 240 pixels, it gets height 1760 and top
        // margin 240.
        CoordinatorLayout.LayoutParams loaderParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int loaderTmpHeight = Pop.getWindowHeight(getContext());
        if (loaderParams != null) {
            loaderParams.height = loaderTmpHeight - Pop.dpToPx(80, getResources().getDisplayMetrics());
            loaderParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderParams);

        // An empty listener makes the loader clickable, so while it is visible it consumes taps
        // that would otherwise reach the list beneath it.
        loaderConstraintLayout.setOnClickListener(view -> {});

        // New params replace the button's layout params from the file, centring it at the bottom
        // of the coordinator with a 16 dp bottom margin.
        CoordinatorLayout.LayoutParams addParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addParams.bottomMargin = Pop.dpToPx(16, getResources().getDisplayMetrics());

        addButton.setLayoutParams(addParams);

        // Same sizing as the loader but with a 60 dp offset, so the error panel starts higher and
        // is 20 dp taller than the loader.
        CoordinatorLayout.LayoutParams errorParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();

        if (errorParams != null) {
            errorParams.height = loaderTmpHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(errorParams);

        // The boats are requested each time the view is created, so a view rebuilt from the back
        // stack reloads from the server.
        getDataRest();

        return rootView;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Sends a GET with no parameters; onStart hides the error panel and shows the loader before
     * the request runs, and each success or failure path hides the loader again.
     */
    public void getDataRest() {

        RequestParams requestParams = new RequestParams();
        RestClient.get("user_boats", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                setErrorView(false, false);
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                try {
                    // Boats are parsed only on HTTP 200 with "result" true; any other reply adds
                    // nothing and leaves the adapter as onCreateView cleared it.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        if (response.getBoolean("result")) {

                            Gson gson = new Gson();

                            // An empty array or JSON null for "boats" skips parsing, but
                            // printBoats runs on both branches, so the adapter still gets its
                            // placeholder entry.
                            if (!response.getString("boats").equals("[]") && !response.getString("boats").equals("null")) {
                                JSONArray tmpBoats = response.getJSONArray("boats");

                                for (int i = 0; i < tmpBoats.length(); i++) {
                                    // Each element is turned back into text and mapped by Gson
                                    // onto MyBoat fields, then appended to myBoats in server
                                    // order.
                                    MyBoat tmpBoat = gson.fromJson(String.valueOf(tmpBoats.getJSONObject(i)), MyBoat.class);
                                    myBoats.add(tmpBoat);
                                }
                                printBoats();
                            } else {
                                printBoats();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                toggleLoader(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // The no-connection header is chosen when Pop.isHostOk rejects the throwable's
                // message; the other two failure forms always use the generic header.
                setErrorView(true,  !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * With error true it hides the list, shows the error panel with one of two headers and arms
     * the refresh button to reload; false reverses this and removes the refresh listener.
     */
    public void setErrorView(boolean error, boolean isInternet) {
        if (error) {
            if (isInternet) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            myBoatsRecyclerView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDataRest();
                }
            });
        } else {
            myBoatsRecyclerView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Adds a new empty MyBoat with flag 1 first, then each loaded boat with flag 0 in list order.
     * It never clears the adapter itself; onCreateView and deleteUserBoatRest clear it before this
     * runs.
     */
    public void printBoats() {

        myBoatsAdapter.addItem(new MyBoat(), 1);
        if (myBoats.size() > 0) {
            for (int i = 0; i < myBoats.size(); i++) {
                myBoatsAdapter.addItem(myBoats.get(i), 0);
            }
        }
    }

    /**
     * Posts the id to "user_boats_delete" and shows the loader while waiting. On a true result the
     * reply's boatName, idUserBoat and boatType become the current boat; a false result or a
     * failure shows the generic error alert.
     */
    public void deleteUserBoatRest(final int idUserBoat) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("idUserBoat", idUserBoat);
        RestClient.post("user_boats_delete", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                toggleLoader(false);

                if(statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        if (response.getBoolean("result")) {
                            // The adapter is emptied before the local list changes and is rebuilt
                            // by printBoats below; only the first boat whose idUserBoat matches is
                            // removed.
                            myBoatsAdapter.clearData();

                            for (int i = 0; i < myBoats.size(); i++) {
                                if (myBoats.get(i).idUserBoat == idUserBoat) {
                                    myBoats.remove(i);
                                    break;
                                }
                            }
                            if (getActivity() != null) {
                                String boatName = getActivity().getString(R.string.not_entered);
                                // These locals shadow the parameter from here on. Each starts at
                                // the not-entered name or 0 and is replaced only when the reply
                                // field is not the text "null"; a missing field throws
                                // JSONException and skips the rest of this block.
                                int idUserBoat = 0;
                                int boatType = 0;

                                if (!response.getString("boatName").equals("null")) {
                                    boatName = response.getString("boatName");
                                }

                                if (!response.getString("idUserBoat").equals("null")) {
                                    idUserBoat = response.getInt("idUserBoat");
                                }

                                if (!response.getString("boatType").equals("null")) {
                                    boatType = response.getInt("boatType");
                                }

                                // Three separate edits store the current boat; then the adapter
                                // refreshes its type, the list is rebuilt, and a BoatTypeEvent
                                // carries the new type to other subscribers.
                                sharedPreferences.edit().putString("boatName", boatName).apply();
                                sharedPreferences.edit().putInt("idUserBoat", idUserBoat).apply();
                                sharedPreferences.edit().putInt("boatType", boatType).apply();

                                myBoatsAdapter.setActualBoatType();
                                printBoats();
                                EventBus.getDefault().post(new BoatTypeEvent(boatType));

                                if (getActivity() != null) {
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_deleted),
                                            0);
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error),
                                        1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error),
                            1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The cast routes this to the String overload above, so a failure with a JSON body
                // also hides the loader and shows the same alert.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden loader takes no layout space.
     */
    public void toggleLoader(boolean show) {
        if (show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering before the superclass call stops further events from reaching a fragment
        // being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEditBoatEvent(EditBoatEvent event) {
        if (getActivity() != null) {

            MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if(parentFragment != null) {
                // tmpBoat stays null when no loaded boat has the event's id, and AddBoatFragment
                // is then built with null.
                MyBoat tmpBoat = null;
                // Find boat
                for (int j = 0; j < myBoats.size(); j++) {
                    if (myBoats.get(j).idUserBoat == event.idUserBoat) {
                        tmpBoat = myBoats.get(j);
                        break;
                    }
                }

                parentFragment.replaceChildFragment(new AddBoatFragment(tmpBoat), "AddBoatFragment");
            }
        }
    }

    @Subscribe
    public void onAddBoatEvent(AddBoatEvent event) {
    }

    @Subscribe
    public void onDeleteBoatEvent(DeleteBoatEvent event) {
        // With showConfirm set, only a confirm dialog is shown, given the id, the name and flag 1;
        // the delete request goes out only for an event without showConfirm.
        if (event.showConfirm) {
            if (getActivity() != null) {
                AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_delete_alert),
                        event.idUserBoat, event.boatName, 1);
            }
        } else {
            deleteUserBoatRest(event.idUserBoat);
        }
    }

    @Subscribe
    public void onSetBoatEvent(SetBoatEvent event) {
        // The event's name and type are passed along, but setUserBoat sends only the trace id and
        // the boat id.
        setUserBoat(event.boatName, event.boatType, event.idUserBoat);
    }

    /**
     * Opens the add form through the activity's fragment manager rather than the parent fragment.
     * Pending transactions run first so findFragmentByTag sees the fragment tagged
     * "menu_my_boats", which is removed while the form is added to R.id.frameLayout and the step
     * goes on the back stack.
     */
    public void addUserBoat() {
        Fragment fragment = new AddBoatFragment();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().executePendingTransactions();

            // prevTab is assigned twice in this method; only "more_add_boat" remains once it
            // returns.
            MainActivity.prevTab = "menu_my_boats";
            Fragment prevFragment = getActivity().getSupportFragmentManager().findFragmentByTag("menu_my_boats");
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            if (fragment.isAdded())
                ft.remove(fragment);
            ft.add(R.id.frameLayout, fragment, "more_add_boat");
            ft.remove(prevFragment);
            ft.addToBackStack("more_add_boat");
            MainActivity.prevTab = "more_add_boat";
            ft.commit();
        }
    }

    /**
     * Posts to "history_trace_boat" with the loader shown. Only a reply with "result" false
     * triggers an alert, using the boat-name error text; a true result just hides the loader.
     */
    public void setUserBoat(String boatName, int boatType, int idUserBoat) {
        RequestParams requestParams = new RequestParams();
        // Binds the chosen boat to the trace given in the constructor (or taken back from the
        // saved state). The boat name and type are not sent.
        requestParams.put("id", idUserTrace);
        requestParams.put("bid", idUserBoat);
        RestClient.post("history_trace_boat", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                toggleLoader(false);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        if (!response.getBoolean("result")) {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_boat_name_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error),
                            1);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routed to the String overload as in deleteUserBoatRest, so both failure forms
                // show the same alert.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }
}

/*
 * Lists the user's boats so one can be assigned to a logbook trace, and acts on add, delete and
 * set requests arriving over EventBus. onCreate reads the trace id and the currently assigned boat
 * id from the arguments, and registers on the bus until onDestroy. onCreateView builds the toolbar
 * and RecyclerView, then getDataRest fetches the boats and printBoats fills the adapter. A
 * SetBoatEvent sends the chosen boat for the trace to the server and goes back on success. An
 * AddBoatEvent swaps this fragment for LogbookAddBoatFragment, and a DeleteBoatEvent asks the
 * server to delete a boat.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.MyBoatsAdapter;
import mobi.vallefen.callbacks.AddBoatEvent;
import mobi.vallefen.callbacks.DeleteBoatEvent;
import mobi.vallefen.callbacks.SetBoatEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyBoat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogbookSelectBoatFragment extends Fragment {

    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public SharedPreferences sharedPreferences;
    public ProgressBar progressBar;

    public ArrayList<String> boatTypes = new ArrayList<>();
    public Map<String, Boolean> errors = new HashMap<String, Boolean>();

    ConstraintLayout rootConstraintLayout;
    ConstraintLayout loaderConstraintLayout;

    RecyclerView myBoatsRecyclerView;
    MyBoatsAdapter myBoatsAdapter;
    LinearLayoutManager layoutManager;

    ArrayList<MyBoat> myBoats = new ArrayList<MyBoat>();

    /**
     * Read from the traceId and idUserBoat arguments. Both stay 0 when the fragment has no
     * arguments bundle.
     */
    int idUserTrace;
    int idUserBoat;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and removing in onDestroy keeps the subscribers active for the
        // fragment's whole life, including while it sits on the back stack with its view
        // destroyed.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            idUserTrace = bundle.getInt("traceId");
            idUserBoat = bundle.getInt("idUserBoat");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.info_title));
        }

        // Labels are stored by position: 0 sailboat, 1 motorboat, 2 houseboat, 3 kayak, 4 other.
        boatTypes.add(0, getString(R.string.register_boat_sailboat_radio_button));
        boatTypes.add(1, getString(R.string.register_boat_motorboat_radio_button));
        boatTypes.add(2, getString(R.string.register_boat_houseboat_radio_button));
        boatTypes.add(3, getString(R.string.register_boat_kayak_radio_button));
        boatTypes.add(4, getString(R.string.register_boat_other_radio_button));

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_my_boats, container, false);

        // The fragment's own toolbar becomes the activity's support action bar, with home and the
        // up arrow shown.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        rootConstraintLayout = view.findViewById(R.id.rootConstraintLayout);
        loaderConstraintLayout = view.findViewById(R.id.loaderConstraintLayout);

        myBoatsRecyclerView = view.findViewById(R.id.myBoatsRecyclerView);
        // The adapter is told which boat is already assigned to this trace.
        myBoatsAdapter = new MyBoatsAdapter(getContext(), idUserBoat);
        layoutManager = new LinearLayoutManager(getContext());
        myBoatsRecyclerView.setLayoutManager(layoutManager);
        myBoatsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        myBoatsRecyclerView.setAdapter(myBoatsAdapter);

        // The myBoats field outlives the view. Clearing both lists before loading stops a
        // recreated view from appending the same boats a second time.
        myBoats.clear();
        myBoatsAdapter.clearData();
        getDataRest();
        return view;
    }


    public void toggleLoader(boolean show) {
        if (show == true) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    public void getDataRest() {
        RequestParams params = new RequestParams();
        // The list request has no parameters and shows no loader. Failures only run the library's
        // default handling, so no alert appears.
        RestClient.get("user_boats", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (statusCode == 200) {
                        if (response.getBoolean("result")) {
                            Gson gson = new Gson();
                            // The boats value is compared as text. Both an empty array and a JSON
                            // null skip parsing and printBoats, which leaves the adapter with no
                            // rows at all, not even the placeholder rows.
                            if (!response.getString("boats").equals("[]") && !response.getString("boats").equals("null")) {
                                JSONArray jsonArray = response.getJSONArray("boats");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each array element is turned back into JSON text and mapped
                                    // onto MyBoat by Gson's field-name matching.
                                    MyBoat myBoat = gson.fromJson(String.valueOf(jsonArray.getJSONObject(i)), MyBoat.class);
                                    myBoats.add(myBoat);
                                }
                                printBoats();
                            }
                        }
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }

            // Handle Failure
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

    }

    public void printBoats() {
        // Placeholder MyBoat rows tagged 1 and 2 wrap the real boats, and each real boat is tagged
        // 0. With two boats, for example, the adapter receives four items tagged 1, 0, 0, 2.
        myBoatsAdapter.addItem(new MyBoat(), 1);
        if (myBoats.size() > 0) {
            for (int i = 0; i < myBoats.size(); i++) {
                myBoatsAdapter.addItem(myBoats.get(i), 0);
            }
        }
        myBoatsAdapter.addItem(new MyBoat(), 2);
    }

    public void deleteUserBoatRest(int idUserBoat) {
        RequestParams params = new RequestParams();
        params.put("idUserBoat", idUserBoat);

        RestClient.post("user_boats_delete", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The loader is hidden before the result is checked. A true result changes nothing
                // else here, and a false one shows the generic REST error.
                toggleLoader(false);
                try {
                    if (statusCode == 200) {
                        if (!response.getBoolean("result")) {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Handle Failure
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The (String) null cast picks the plain-text overload above. JSON error bodies
                // therefore get the same loader reset and alert.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    public void addUserBoat() {
        Fragment newFragment = new LogbookAddBoatFragment();
        if (getActivity() != null) {

            // Flushing pending transactions first lets findFragmentByTag find this fragment under
            // its tag, even if it was only just added.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            MainActivity.prevTab = "logbook_select_boat_fragment";

            Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("logbook_select_boat_fragment");
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            if (newFragment.isAdded()) {
                fragmentTransaction.remove(newFragment);
            }

            // The add-boat fragment is added and this one removed in a single transaction placed
            // on the back stack, so pressing back returns to the boat list.
            fragmentTransaction.add(R.id.frameLayout, newFragment, "logbook_add_boat_fragment");
            fragmentTransaction.remove(currentFragment);
            fragmentTransaction.addToBackStack("logbook_add_boat_fragment");
            // prevTab ends up as the add-boat tag, because the earlier assignment is overwritten
            // before commit.
            MainActivity.prevTab = "logbook_add_boat_fragment";
            fragmentTransaction.commit();
        }
    }

    public void setUserBoat(String boatName, int boatType, int idUserBoat) {
        RequestParams params = new RequestParams();
        // The server takes the trace as id and the boat as bid. boatName and boatType are not
        // sent.
        params.put("id", idUserTrace);
        params.put("bid", idUserBoat);

        RestClient.post("history_trace_boat", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                try {
                    if (statusCode == 200) {
                        // A true result returns to the previous screen. A false one is reported
                        // with the boat-name error message, not the generic REST error.
                        if (response.getBoolean("result")) {
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            if (getActivity() != null) {
                                String msg = getString(R.string.register_boat_name_error);
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), msg, 1);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Handle Failure
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Delegates to the plain-text overload so both failure shapes hide the loader and
                // show the same alert.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the subscribers stop only when the fragment
        // itself is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Each subscriber forwards its event's fields to the matching method. Add opens the add-boat
     * screen, while delete and set call the server.
     */
    @Subscribe
    public void onAddBoatEvent(AddBoatEvent addBoatEvent) {
        addUserBoat();
    }

    @Subscribe
    public void onDeleteBoatEvent(DeleteBoatEvent deleteBoatEvent) {
        deleteUserBoatRest(deleteBoatEvent.idUserBoat);
    }

    @Subscribe
    public void onSetBoatEvent(SetBoatEvent setBoatEvent) {
        setUserBoat(setBoatEvent.boatName, setBoatEvent.boatType, setBoatEvent.idUserBoat);
    }
}

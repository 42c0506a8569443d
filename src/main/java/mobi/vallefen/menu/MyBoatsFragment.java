/*
 * Shows the signed-in user's boats in a list inside a bottom-sheet menu and lets them delete a
 * boat, edit it or make it the current one. On view creation it sizes the overlays, then fetches
 * the boats over REST into myBoats and hands them to the adapter through printBoats. Delete, edit
 * and set requests arrive as EventBus events, which the fragment receives from onCreate until
 * onDestroy. Delete and set results are written to SharedPreferences and re-announced as a
 * BoatTypeEvent. The loader and error overlays are toggled around every request.
 */
package mobi.vallefen.menu;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import mobi.vallefen.models.objects.MyBoat;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted as a child of MenuBottomSheetDialogFragment, because navigation, adding and
 * editing all cast getParentFragment to that type and do nothing when it is null.
 */
public class MyBoatsFragment extends Fragment {

    public static final String TAG = "MyBoatsFragment";
    public Map<String, Boolean> errors = new HashMap<>();

    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public ProgressBar progressBar;
    /**
     * Holds the current boat under the keys boatName, idUserBoat and boatType, which the delete
     * and set handlers overwrite after a successful response.
     */
    public SharedPreferences sharedPreferences;
    public ArrayList<String> boatTypes = new ArrayList<>();

    public String name, boatName;
    public int boatType;

    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;
    RecyclerView myBoatsRecyclerView;
    MyBoatsAdapter myBoatsAdapter;
    LinearLayoutManager layoutManager;
    /**
     * Server copy of the user's boats, filled by getDataRest and used to find a boat by idUserBoat
     * for editing and deleting, since the adapter is rebuilt from it.
     */
    ArrayList<MyBoat> myBoats = new ArrayList<>();
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    Button addButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the unregister in onDestroy, so the @Subscribe handlers
        // below receive events for the fragment's whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating through a cloned inflater wrapped in AppTheme gives the layout that theme
        // whatever theme the host activity's context carries.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_my_boats, container, false);

        MaterialToolbar toolbar = rootView.findViewById(R.id.materialToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });

        boatTypes.add(0, getString(R.string.register_boat_sailboat_radio_button));
        boatTypes.add(1, getString(R.string.register_boat_motorboat_radio_button));
        boatTypes.add(2, getString(R.string.register_boat_houseboat_radio_button));
        boatTypes.add(3, getString(R.string.register_boat_kayak_radio_button));
        boatTypes.add(4, getString(R.string.register_boat_other_radio_button));

        // Preferences come from the application context held by FacebookSdk, named by a string
        // resource and opened private, so every fragment reading the same key sees the same
        // current boat.
        sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences(
                getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        myBoatsRecyclerView = rootView.findViewById(R.id.myBoatsRecyclerView);

        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        addButton = rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                MenuBottomSheetDialogFragment myBoatsBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
                if (myBoatsBottomSheetDialogFragment != null) {
                    myBoatsBottomSheetDialogFragment.replaceChildFragment(new AddBoatFragment(), "AddBoatFragment");
                }
            }
        });

        myBoatsAdapter = new MyBoatsAdapter(getContext());

        layoutManager = new LinearLayoutManager(getContext());
        myBoatsRecyclerView.setLayoutManager(layoutManager);

        myBoatsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        myBoatsRecyclerView.setAdapter(myBoatsAdapter);

        // Both the backing list and the adapter start empty on each view creation, so the fetch
        // below builds the list from scratch.
        myBoats.clear();
        myBoatsAdapter.clearData();

        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();

        // The root is stretched to the full window height so the bottom sheet content fills the
        // screen rather than wrapping its children.
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = (int) windowHeight;
        }

        rootLinearLayout.setLayoutParams(params);

        // Loader layout
        CoordinatorLayout.LayoutParams prms2 = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();

        int windowHeight2 = Pop.getWindowHeight(getContext());
        if (prms2 != null) {
            prms2.height = (int) (windowHeight2 - Pop.dpToPx(80, getResources().getDisplayMetrics()));
            prms2.setMargins(0, (int) Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }

        loaderConstraintLayout.setLayoutParams(prms2);
        // The empty listener makes the overlay clickable, so taps while loading are consumed
        // instead of reaching the list or buttons beneath it.
        loaderConstraintLayout.setOnClickListener(view -> {
            // Pusty
        });

        // Fresh params replace whatever the layout gave the add button, pinning it bottom-centre
        // 16 dp above the edge. Any other layout attributes it had are dropped.
        CoordinatorLayout.LayoutParams addButtonParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);

        addButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addButtonParams.bottomMargin = (int) Pop.dpToPx(16, getResources().getDisplayMetrics());

        addButton.setLayoutParams(addButtonParams);

        // Same sizing rule as the loader but with 60 dp, so the error overlay starts 60 dp down
        // and still ends at the window bottom.
        CoordinatorLayout.LayoutParams errorLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (errorLayoutParams != null) {
            errorLayoutParams.height = (int) (windowHeight2 - Pop.dpToPx(60, getResources().getDisplayMetrics()));
            errorLayoutParams.setMargins(0, (int) Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }

        errorConstraintLayout.setLayoutParams(errorLayoutParams);

        getDataRest();

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches the boats; onStart hides any error and shows the loader before the request goes out.
     * Parsed boats are appended to myBoats, so the list must already be cleared, as onCreateView
     * does, for a fresh result.
     */
    public void getDataRest() {
        RequestParams params = new RequestParams();

        RestClient.get("user_boats", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // A non-200 status or a false result leaves the list untouched but still
                    // reaches toggleLoader below, so the loader never stays up.
                    if (statusCode == 200 && response.getBoolean("result")) {

                        Gson gson = new Gson();
                        // getString returns the text form of the field, so both an empty array and
                        // a JSON null land here. Only the placeholder row from printBoats is then
                        // shown.
                        if (response.getString("boats").equals("[]") || response.getString("boats").equals("null")) {
                            printBoats();
                        } else {
                            JSONArray jsonArray = response.getJSONArray("boats");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                MyBoat boat = gson.fromJson(String.valueOf(jsonArray.getJSONObject(i)), MyBoat.class);
                                myBoats.add(boat);
                            }
                            printBoats();
                        }
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
                // Placed after the try so the loader is hidden even when parsing throws.
                toggleLoader(false);
            }

            @Override
            public void onStart() {
                setErrorView(false, false);
                toggleLoader(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // Only this overload picks the no-connection header, when Pop.isHostOk returns
                // false for the exception message. String and array failures always get the
                // generic header.
                setErrorView(true, !Pop.isHostOk(throwable.getMessage()));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, res, t);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, e, errorResponse);
            }
        });
    }

    /**
     * The refresh listener is attached only while the error overlay is visible and removed when it
     * hides. Refresh calls getDataRest, whose onStart hides the overlay again.
     */
    public void setErrorView(boolean setVisible, boolean noConnection) {

        if (setVisible) {
            if (noConnection) {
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
     * Adds one empty MyBoat with flag 1 first, then every stored boat with flag 0, in list order.
     * An empty myBoats therefore still yields the single placeholder row.
     */
    public void printBoats() {

        MyBoat boat = new MyBoat();
        myBoatsAdapter.addItem(boat, 1);

        if (myBoats.size() > 0) {

            for (int i = 0; i < myBoats.size(); i++) {
                myBoatsAdapter.addItem(myBoats.get(i), 0);
            }
        }
    }

    /**
     * On success the response carries the account's current boat after the deletion, which
     * replaces the stored current boat. A non-200 status only hides the loader.
     */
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

                toggleLoader(false);

                if (statusCode == 200) {

                    try {

                        if (response.getBoolean("result")) {

                            // The adapter is emptied before the removal so that printBoats below
                            // rebuilds it from myBoats without the deleted entry.
                            myBoatsAdapter.clearData();

                            for (int i = 0; i < myBoats.size(); i++) {
                                // This idUserBoat is the method parameter, the deleted boat's id;
                                // the local of the same name declared further down is the new
                                // current boat from the response. Only the first matching entry is
                                // removed.
                                if (myBoats.get(i).idUserBoat == idUserBoat) {
                                    myBoats.remove(i);
                                    break;
                                }
                            }

                            if (getActivity() != null) {

                                // A field whose text is null falls back to the not_entered string
                                // for the name and to 0 for the id and type. For example, a
                                // response with boatType null stores type 0.
                                String boatName = getActivity().getString(R.string.not_entered);
                                if (!response.getString("boatName").equals("null")) {
                                    boatName = response.getString("boatName");
                                }

                                int idUserBoat = 0;
                                if (!response.getString("idUserBoat").equals("null")) {
                                    idUserBoat = response.getInt("idUserBoat");
                                }

                                int boatType = 0;
                                if (!response.getString("boatType").equals("null")) {
                                    boatType = response.getInt("boatType");
                                }

                                // Each value is written with its own apply call, so the three keys
                                // are saved separately, not as one atomic edit.
                                sharedPreferences.edit().putString("boatName", boatName).apply();
                                sharedPreferences.edit().putInt("idUserBoat", idUserBoat).apply();
                                sharedPreferences.edit().putInt("boatType", boatType).apply();

                                myBoatsAdapter.setActualBoatType();
                                printBoats();

                                // Event dla innego fragmentu
                                EventBus.getDefault().post(new BoatTypeEvent(boatType));

                                if (getActivity() != null) {
                                    // The last argument is 0 for this success alert and 1 on every
                                    // error alert in this class.
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_deleted), 0);
                                }
                            }

                        } else if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden loader takes no layout space and no touches.
     */
    public void toggleLoader(boolean show) {

        if (show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens AddBoatFragment in the parent menu sheet, on its back stack.
     */
    public void addUserBoat() {
        // A null parent, when the fragment is not nested in a fragment, means the call does
        // nothing.
        MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.replaceChildFragment(new AddBoatFragment(), "AddBoatFragment");
        }
    }

    /**
     * The add parameter is sent as 0 on this request. On a true result the preferences take the
     * values passed in, not values from the response. A false result or non-200 status only hides
     * the loader, with no alert.
     */
    public void setUserBoat(String boatName, int boatType, int idUserBoat) {

        RequestParams params = new RequestParams();
        params.put("boatName", boatName);
        params.put("boatType", boatType);
        params.put("idUserBoat", idUserBoat);

        params.put("add", 0);

        RestClient.post("user_boat", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                toggleLoader(false);

                if (statusCode == 200) {

                    try {

                        if (response.getBoolean("result")) {

                            sharedPreferences.edit().putString("boatName", boatName).apply();
                            sharedPreferences.edit().putInt("boatType", boatType).apply();
                            sharedPreferences.edit().putInt("idUserBoat", idUserBoat).apply();

                            // Event dla innego fragmentu
                            EventBus.getDefault().post(new BoatTypeEvent(boatType));

                            // Clearing before setActualBoatType and printBoats rebuilds the rows
                            // from the unchanged myBoats, so only the current-boat state shown
                            // differs.
                            myBoatsAdapter.clearData();
                            myBoatsAdapter.setActualBoatType();
                            printBoats();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {

                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate so the bus no longer holds this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEditBoatEvent(EditBoatEvent event) {

        if (getActivity() != null) {
            MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (parentFragment != null) {

                MyBoat myBoat = null;

                // Looks the boat up by id in myBoats. When no entry matches, myBoat stays null and
                // that null is what the AddBoatFragment constructor receives.
                for (int i = 0; i < myBoats.size(); i++) {
                    if (myBoats.get(i).idUserBoat == event.idUserBoat) {
                        myBoat = myBoats.get(i);
                        break;
                    }
                }

                parentFragment.replaceChildFragment(new AddBoatFragment(myBoat), "AddBoatFragment");
            }
        }
    }

    @Subscribe
    public void onDeleteBoatEvent(DeleteBoatEvent event) {
        // An event with showConfirm true only opens a confirm alert carrying the boat's id and
        // name. An event with showConfirm false sends the delete request at once.
        if (event.showConfirm) {
            if (getActivity() != null) {
                AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(),
                        getString(R.string.add_boat_delete_alert), event.idUserBoat, event.boatName, 1);
            }
        } else {
            deleteUserBoatRest(event.idUserBoat);
        }
    }

    @Subscribe
    public void onSetBoatEvent(SetBoatEvent event) {
        // Forwards the event's name, type and id unchanged to setUserBoat, which does the request
        // and the local update.
        setUserBoat(event.boatName, event.boatType, event.idUserBoat);
    }

    @Subscribe
    public void onAddBoatEvent(AddBoatEvent event) {
    }
}

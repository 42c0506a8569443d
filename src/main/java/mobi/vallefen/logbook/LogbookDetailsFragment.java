/*
 * Shows one logbook trace inside a parent menu sheet: the figures it was opened with at once, then
 * the description, boat, crew and photos loaded from the server. The trace comes from the
 * constructor or, after recreation, from a Gson copy in the saved state, and onCreateView needs it
 * set. Crew changes and photo updates arrive as EventBus events; crew changes go to the server,
 * photo updates to the photos list, and each ends by redrawing its part of the view. Deleting goes
 * through a confirmation whose flagged DeleteTraceCallback closes this screen and is then posted
 * again unflagged.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.CrewAdapter;
import mobi.vallefen.adapters.CrewSearchAdapter;
import mobi.vallefen.callbacks.CrewSearchEvent;
import mobi.vallefen.callbacks.DeleteLogbookImageCallback;
import mobi.vallefen.callbacks.DeleteTraceCallback;
import mobi.vallefen.callbacks.LogbookPhotosCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.CrewUser;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Photos;
import mobi.vallefen.models.objects.Trace;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logbook trace, opened from LogbookFragment as a child of MenuBottomSheetDialogFragment: its
 * figures, description, boat, crew and photos, and toolbar actions to share or delete it.
 */
public class LogbookDetailsFragment extends Fragment {
    public static final String TAG = "LogbookDetailsFragment";

    /**
     * Wraps the activity in AppTheme; localInflater inflates through it, so the layout takes that
     * theme whatever the host uses.
     */
    Context contextThemeWrapper;
    LayoutInflater localInflater;
    View rootView;
    SharedPreferences sharedPreferences;

    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;
    TextView waterObjectsTextView, startTextView, timeTextView, distanceTextView, avgSpeedTextView, maxSpeedTextView;
    TextView descriptionTextView, boatTextView;
    EditText crewSearchEditText;
    LinearLayout photosLinearLayout;

    CrewAdapter crewAdapter;
    CrewSearchAdapter crewSearchAdapter;

    /**
     * Must be set before onCreateView, which reads its fields straight away; the figures from the
     * list are kept and getDataRest fills in the rest.
     */
    Trace trace;
    // Adapter position of the trace in the logbook list, handed back when the trace is deleted.
    int pos;
    /**
     * Replaced as a whole by LogbookPhotosCallback, and cleared and refilled by getDataRest, so a
     * reload never doubles it.
     */
    ArrayList<Photos> photos = new ArrayList<>();
    ArrayList<CrewUser> crew = new ArrayList<>();
    /**
     * Ids of the sailors in crew, kept in step with it by every change below; the crew adapter is
     * given this list and the crew search event checks it to decide between adding and removing.
     */
    ArrayList<Integer> crewIds = new ArrayList<>();

    /**
     * Used when the system recreates the fragment; trace then comes back in onCreate from the
     * saved state.
     */
    public LogbookDetailsFragment() {
    }

    public LogbookDetailsFragment(Trace trace, int pos) {
        this.trace = trace;
        this.pos = pos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A trace handed to the constructor wins; the saved copy is read only when none was given
        // and one was saved.
        if (trace == null && savedInstanceState != null && savedInstanceState.getString("trace") != null) {
            trace = new Gson().fromJson(savedInstanceState.getString("trace"), Trace.class);
            pos = savedInstanceState.getInt("pos");
        }
        // Registered for the fragment's whole life, so photos added in CropActivity or deleted in
        // LogbookImageActivity still reach it while those activities are in front.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trace != null) {
            // Gson writes the whole trace, including fields filled by getDataRest, so a recreated
            // screen starts with them.
            outState.putString("trace", new Gson().toJson(trace));
            outState.putInt("pos", pos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_logbook_details, container, false);

        sharedPreferences = requireContext().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setTitle(trace.niceDate);
        materialToolbar.setNavigationOnClickListener(view -> navigateBack());
        materialToolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_share) {
                Intent intent = new Intent(getActivity(), LogbookShareActivity.class);
                // The id is narrowed to int for the extra, as in printPhotos.
                intent.putExtra("idTrace", (int) trace.id);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.menu_delete) {
                // The confirmation answers with a DeleteTraceCallback flagged back.
                if (getActivity() != null) {
                    AppMessage.displayConfirmAlert(getActivity().getSupportFragmentManager(), getString(R.string.logbook_delete_alert),
                            trace.id, pos, AppMessage.DELETE_TRACE_ACTION);
                }
                return true;
            }
            return false;
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        waterObjectsTextView = rootView.findViewById(R.id.waterObjectsTextView);
        startTextView = rootView.findViewById(R.id.startTextView);
        timeTextView = rootView.findViewById(R.id.timeTextView);
        distanceTextView = rootView.findViewById(R.id.distanceTextView);
        avgSpeedTextView = rootView.findViewById(R.id.avgSpeedTextView);
        maxSpeedTextView = rootView.findViewById(R.id.maxSpeedTextView);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
        boatTextView = rootView.findViewById(R.id.boatTextView);
        photosLinearLayout = rootView.findViewById(R.id.photosLinearLayout);
        crewSearchEditText = rootView.findViewById(R.id.crewSearchEditText);

        rootView.findViewById(R.id.descriptionButton).setOnClickListener(view -> {
            // The parent must be a MenuBottomSheetDialogFragment or the cast throws; with no
            // parent the tap does nothing. The current description is passed so the edit screen
            // starts from it.
            MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (menuBottomSheetDialogFragment != null) {
                menuBottomSheetDialogFragment.replaceChildFragment(new AddInfoFragment(trace.id, trace.traceDesc), AddInfoFragment.TAG);
            }
        });

        rootView.findViewById(R.id.boatButton).setOnClickListener(view -> {
            MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
            if (menuBottomSheetDialogFragment != null) {
                // A trace without a boat sends 0 as the selected boat.
                menuBottomSheetDialogFragment.replaceChildFragment(new SelectBoatFragment(trace.id, (trace.idUserBoat != null) ? trace.idUserBoat : 0), SelectBoatFragment.TAG);
            }
        });

        rootView.findViewById(R.id.addPhotoButton).setOnClickListener(view -> {
            if (getActivity() != null) {
                // MainActivity passes this id on to CropActivity, which uploads the photo to it.
                MainActivity.activeCrop = String.valueOf(trace.id);
                new LogbookImageBottomSheetDialogFragment().show(getActivity().getSupportFragmentManager(), LogbookImageBottomSheetDialogFragment.TAG);
            }
        });

        crewAdapter = new CrewAdapter(getContext());
        // The adapter is given the crewIds list that the rest of this class keeps up to date.
        crewAdapter.setIds(crewIds);
        RecyclerView crewRecyclerView = rootView.findViewById(R.id.crewRecyclerView);
        crewRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        crewRecyclerView.setAdapter(crewAdapter);

        crewSearchAdapter = new CrewSearchAdapter(getContext());
        RecyclerView crewSearchRecyclerView = rootView.findViewById(R.id.crewSearchRecyclerView);
        crewSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        crewSearchRecyclerView.setAdapter(crewSearchAdapter);

        crewSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sailors are searched from the second letter on; a shorter text clears the results.
                if (s.toString().trim().length() > 1) {
                    searchCrewRest(s.toString().trim());
                } else {
                    crewSearchAdapter.clearData();
                }
            }
        });

        // As in the other screens of the menu sheet, the content fills the window less 60dp.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(params);

        // The loader's parent must be a CoordinatorLayout, or this cast throws.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        if (loaderLayoutParams != null) {
            // Example: a 2000 px window at density 3 makes 60dp 180 px, so the loader gets 1820 px
            // of height and is pushed down 180 px, matching the content above.
            loaderLayoutParams.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // Consume clicks so they don't reach the views under the loader
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        // Shows the figures the trace came with before the network answers.
        printTrace();
        // Loaded on every new view, so a description or boat changed on a screen opened from here
        // shows on return.
        getDataRest();

        return rootView;
    }

    public void navigateBack() {
        MenuBottomSheetDialogFragment menuBottomSheetDialogFragment = (MenuBottomSheetDialogFragment) getParentFragment();
        if (menuBottomSheetDialogFragment != null) {
            menuBottomSheetDialogFragment.navigateBack();
        }
    }

    public void toggleLoader(boolean show) {
        if (show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the description, boat, crew and photos of the trace; the figures come with the trace
     * from the list.
     */
    public void getDataRest() {
        RequestParams params = new RequestParams();
        params.put("id", trace.id);

        // The loader shows from onStart and is hidden on every outcome: success hides it after
        // parsing, even when parsing throws, and both failure forms hide it before the alert.
        RestClient.get("history_trace", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A success with another status code only hides the loader, with no alert.
                if (statusCode == 200) {
                    try {
                        // A trace sent as JSON null reads here as the text "null" and is handled
                        // like a false result.
                        if (response.getBoolean("result") && !response.getString("trace").equals("null")) {
                            JSONObject traceObj = response.getJSONObject("trace");
                            // JSON nulls read as the text "null", which counts as not set.
                            trace.traceDesc = traceObj.getString("traceDesc").equals("null") ? "" : traceObj.getString("traceDesc");
                            trace.boatName = traceObj.getString("boatName").equals("null") ? "" : traceObj.getString("boatName");
                            trace.boatType = traceObj.getInt("idBoatType");
                            // A null idUserBoat becomes 0, the same no-boat value the boat button
                            // passes on.
                            trace.idUserBoat = traceObj.getString("idUserBoat").equals("null") ? 0 : traceObj.getInt("idUserBoat");

                            Gson gson = new Gson();
                            photos.clear();
                            JSONArray photosJSONArray = traceObj.getJSONArray("photos");
                            for (int i = 0; i < photosJSONArray.length(); i++) {
                                // Each JSON object is turned back into text and read by Gson into
                                // the model.
                                photos.add(gson.fromJson(String.valueOf(photosJSONArray.getJSONObject(i)), Photos.class));
                            }

                            crew.clear();
                            crewIds.clear();
                            JSONArray crewJSONArray = traceObj.getJSONArray("crew");
                            for (int i = 0; i < crewJSONArray.length(); i++) {
                                CrewUser crewUser = gson.fromJson(String.valueOf(crewJSONArray.getJSONObject(i)), CrewUser.class);
                                crew.add(crewUser);
                                // crewIds gets the same ids in the same order, so both lists match
                                // after a load.
                                crewIds.add(crewUser.id);
                            }

                            // Each of these redraws only while the fragment is attached; each
                            // starts with its own context check.
                            printTrace();
                            printPhotos();
                            printCrew();
                        } else if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                toggleLoader(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * Figures as the logbook list shows them, plus the top speed, the description and the boat.
     */
    public void printTrace() {
        // A response can land after the fragment has left its activity; without a context nothing
        // is drawn.
        if (getContext() == null) {
            return;
        }

        // Missing, empty or the text "null" all show the no-water-object text.
        if (trace.waterObjects == null || trace.waterObjects.equals("") || trace.waterObjects.equals("null")) {
            waterObjectsTextView.setText(getString(R.string.history_no_water_object));
        } else {
            waterObjectsTextView.setText(trace.waterObjects);
        }

        startTextView.setText(Names.HOURS_FORMAT.format(trace.start));

        // Whole hours, then the minutes left, with seconds dropped: 5430 s gives h = 1 and m =
        // (5430 - 3600) / 60 = 30, shown as "1h 30m".
        int h = trace.seconds / 60 / 60;
        int m = (trace.seconds - h * 60 * 60) / 60;
        String time = h + "h " + m + "m";
        timeTextView.setText(time);

        String distance;
        // Unit ids below 2 use metres and kilometres directly: under 1000 m it shows whole metres,
        // so 999.6 prints as "1000 m", while 1534.2 m prints as "1.5 km". Other units go through
        // MyUnits with one decimal.
        if (MyUnits.getUnit(sharedPreferences).id < 2) {
            if (trace.distance < 1000) {
                distance = String.format(Locale.ENGLISH, "%.0f", trace.distance) + " " + getString(R.string.stats_meter);
            } else {
                distance = String.format(Locale.ENGLISH, "%.1f", trace.distance / 1000) + " " + getString(R.string.stats_km);
            }
        } else {
            distance = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(trace.distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
        }
        distanceTextView.setText(distance);

        // Locale.ENGLISH keeps a dot as the decimal sign whatever the device language.
        String avgSpeed = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(trace.avgSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
        avgSpeedTextView.setText(avgSpeed);
        String maxSpeed = String.format(Locale.ENGLISH, "%.1f", MyUnits.getSpeedValue(trace.maxSpeed, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).speedAbr;
        maxSpeedTextView.setText(maxSpeed);

        if (trace.traceDesc == null || trace.traceDesc.equals("")) {
            descriptionTextView.setText(getString(R.string.logbook_details_no_description));
        } else {
            descriptionTextView.setText(trace.traceDesc);
        }

        if (trace.boatName == null || trace.boatName.equals("")) {
            boatTextView.setText(getString(R.string.logbook_no_boat_name));
        } else {
            boatTextView.setText(trace.boatName);
        }
    }

    /**
     * A thumbnail per photo; a tap opens it in LogbookImageActivity, where it can be deleted.
     */
    public void printPhotos() {
        if (getContext() == null) {
            return;
        }

        // Rebuilt from scratch on every call, so the row always matches the photos list.
        photosLinearLayout.removeAllViews();
        // Each thumbnail is a 96dp square with 8dp after it, cropped to fill.
        int size = Pop.dpToPx(96, getResources().getDisplayMetrics());
        for (Photos photo : photos) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            layoutParams.setMarginEnd(Pop.dpToPx(8, getResources().getDisplayMetrics()));
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(getString(R.string.logbook_details_photo));
            // The lambda keeps the photo of its own pass, so each thumbnail opens its own image.
            imageView.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), LogbookImageActivity.class);
                intent.putExtra("idTrace", (int) trace.id);
                intent.putExtra("idPhoto", (long) photo.idPhoto);
                intent.putExtra("fullUrl", photo.fullUrl);
                startActivity(intent);
            });
            photosLinearLayout.addView(imageView);

            // Glide.with(this) ties the load to the fragment's lifecycle, so it stops when the
            // fragment is destroyed.
            Glide.with(this).load(photo.thumbnailUrl).into(imageView);
        }
    }

    /**
     * The crew under an "On board" header, each sailor ticked; unticking one takes them off.
     */
    public void printCrew() {
        if (getContext() == null) {
            return;
        }

        // The adapter is emptied first; with no crew only the no-data state is set and no header
        // is added.
        crewAdapter.clearData();
        if (crew.size() > 0) {
            crewAdapter.addItem(getString(R.string.logbook_crew_on_board), CrewAdapter.HEADER_ITEM);
            for (CrewUser crewUser : crew) {
                crewAdapter.addItem(crewUser, CrewAdapter.ROW_ITEM);
            }
        } else {
            crewAdapter.setNoData(true);
        }
    }

    public void searchCrewRest(String search) {
        // Runs without the loader, so typing is not blocked; a false result or a JSON error leaves
        // the previous results shown.
        RequestParams params = new RequestParams();
        params.put("id", trace.id);
        params.put("search", search);

        RestClient.get("history_crew_search", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An answer to an older text than the one now typed is dropped.
                if (statusCode == 200 && crewSearchEditText.getText().toString().trim().equals(search)) {
                    try {
                        if (response.getBoolean("result")) {
                            Gson gson = new Gson();
                            crewSearchAdapter.clearData();
                            JSONArray usersJSONArray = response.getJSONArray("users");
                            for (int i = 0; i < usersJSONArray.length(); i++) {
                                crewSearchAdapter.addItem(gson.fromJson(String.valueOf(usersJSONArray.getJSONObject(i)), CrewUser.class));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * set 1 puts the sailor in the trace's crew, 0 takes them off.
     */
    public void setCrewRest(CrewUser crewUser, boolean set) {
        RequestParams params = new RequestParams();
        params.put("id", trace.id);
        params.put("uid", crewUser.id);
        params.put("set", set ? 1 : 0);

        // Every outcome hides the loader and redraws the crew from the lists, which change only on
        // a true result.
        RestClient.post("history_crew", params, new JsonHttpResponseHandler() {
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
                            // An add is skipped when the id is already in the crew; a successful
                            // add empties the search text, which through the text watcher also
                            // clears the search results.
                            if (set && !crewIds.contains(crewUser.id)) {
                                crew.add(crewUser);
                                crewIds.add(crewUser.id);
                                crewSearchEditText.setText("");
                            } else if (!set) {
                                // By id, as a search result is another object than the crew row.
                                for (int i = 0; i < crew.size(); i++) {
                                    if (crew.get(i).id == crewUser.id) {
                                        crew.remove(i);
                                        break;
                                    }
                                }
                                // Integer.valueOf makes this remove(Object), taking out the id
                                // itself; a plain int would remove by position instead.
                                crewIds.remove(Integer.valueOf(crewUser.id));
                            }
                        } else if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Also puts back the tick of a row whose change failed.
                printCrew();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                printCrew();
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                printCrew();
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the destroyed instance would keep
        // receiving events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onCrewSearchEvent(CrewSearchEvent event) {
        // A crew row tells whether it is ticked now; a search result adds its sailor, or takes off
        // one already in the crew.
        setCrewRest(event.crewUser, event.set || !crewIds.contains(event.crewUser.id));
    }

    @Subscribe
    public void onLogbookPhotosCallback(LogbookPhotosCallback callback) {
        // CropActivity sends the trace's whole photo list after an upload.
        photos = callback.photos;
        // The new list replaces the old one, so the photos getDataRest loaded give way to it.
        printPhotos();
    }

    @Subscribe
    public void onDeleteLogbookImageCallback(DeleteLogbookImageCallback callback) {
        // reload is set once LogbookImageActivity has deleted the photo; without it the
        // confirmation is still on its way to that activity.
        if (callback.reload && callback.idTrace == trace.id) {
            // Only the first photo with that id is removed, and only when the event is for this
            // trace.
            for (int i = 0; i < photos.size(); i++) {
                if (photos.get(i).idPhoto != null && photos.get(i).idPhoto == callback.idPhoto) {
                    photos.remove(i);
                    break;
                }
            }
            printPhotos();
        }
    }

    @Subscribe
    public void onDeleteTraceCallback(DeleteTraceCallback callback) {
        // The confirmation flags back: this screen closes first, then LogbookFragment deletes the
        // trace and its row.
        if (callback.back && callback.idTrace == trace.id) {
            navigateBack();
            // Posted again with back false, so this handler ignores the copy and does not loop,
            // while the other subscribers act on it.
            EventBus.getDefault().post(new DeleteTraceCallback(callback.idTrace, callback.pos, false));
        }
    }
}

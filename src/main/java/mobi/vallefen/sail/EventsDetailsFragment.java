/*
 * Shows one event's details inside a bottom-sheet parent, fetching the record by id from the REST
 * "event" endpoint each time the view is created or retry is pressed. onCreateView inflates the
 * themed layout and sizes the panels; onViewCreated starts getDataRest, whose handler parses the
 * JSON into the shared event field and hands off to printEvent to fill the views. The loader,
 * error panel and content scroll view share screen space, so toggleLoader and setErrorView switch
 * their visibility around each request. Toggling the heart calls fav, which flips the flag locally
 * and in the events list at once, then posts it to the server and, on success, updates Realm and
 * notifies the map.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.util.Locale;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.ContextModalCallback;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted as a child of ChooseBottomSheetDialogFragment, because the toolbar and map
 * handlers cast getParentFragment() to that type.
 */
public class EventsDetailsFragment extends Fragment {

    public final static String TAG = "EventsDetailsFragment";

    /**
     * Event id sent as the "id" request parameter; set by the two-argument constructor or
     * overwritten from the "id" argument in onCreate.
     */
    public int eventId;
    /**
     * Set true by the constructor flag or by the mere presence of a "map" argument key, whatever
     * its value.
     */
    public boolean map = false;
    /**
     * Filled by the "event" response and read by printEvent, the map click handler and the heart
     * click handler.
     */
    public Event event;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;
    public ConstraintLayout loaderConstraintLayout;
    public SharedPreferences sharedPreferences;
    /**
     * Holds this fragment for anonymous listeners, where "this" would mean the listener itself.
     */
    Fragment thisFragment;

    private MaterialToolbar materialToolbar;
    private LinearLayout rootLinearLayout;
    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;

    NestedScrollView eventNestedScrollView;
    ImageView eventImageView;
    TextView eventNameTextView;
    TextView eventInfoTextView;
    TextView eventCityTextView;
    ImageView eventFavImageView;
    ConstraintLayout phoneConstraintLayout;
    ConstraintLayout mapConstraintLayout;
    TextView descriptionTextView;
    TextView eventDistanceTextView;
    TextView itemDistanceLabelTextView;
    Button closeButton;

    public EventsDetailsFragment() {
    }

    /**
     * Values passed here live only in fields; when Android recreates a fragment it uses the
     * no-argument constructor, so only those supplied as arguments survive.
     */
    public EventsDetailsFragment(int eventId, boolean showMap) {
        this.eventId = eventId;
        map = showMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // With no arguments the constructor-set eventId and map stay as they are.
        Bundle extras = getArguments();
        if (extras != null) {
            eventId = extras.getInt("id");
            if (extras.containsKey("map"))
                map = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity();
        // The inflater is cloned with an AppTheme wrapper so the layout is styled by that theme,
        // whatever the host context's theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.AppTheme);
        this.contextThemeWrapper = contextThemeWrapper;
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_events_details, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation is delegated to the hosting bottom sheet; with no parent the tap
                // does nothing.
                ChooseBottomSheetDialogFragment parent = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (parent != null)
                    parent.navigateBack();
            }
        });

        /* Initialize preferences */
        if (getActivity() != null)
            sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        /* Initialize views */
        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        eventNestedScrollView = rootView.findViewById(R.id.eventNestedScrollView);
        eventImageView = rootView.findViewById(R.id.eventImageView);
        eventNameTextView = rootView.findViewById(R.id.eventNameTextView);
        eventInfoTextView = rootView.findViewById(R.id.eventInfoTextView);
        eventCityTextView = rootView.findViewById(R.id.eventCityTextView);
        eventFavImageView = rootView.findViewById(R.id.eventFavImageView);
        phoneConstraintLayout = rootView.findViewById(R.id.phoneConstraintLayout);
        mapConstraintLayout = rootView.findViewById(R.id.mapConstraintLayout);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);
        eventDistanceTextView = rootView.findViewById(R.id.eventDistanceTextView);
        itemDistanceLabelTextView = rootView.findViewById(R.id.itemDistanceLabelTextView);

        /* Max bottomSheetDialog height */
        final ViewGroup.LayoutParams rootLayoutParams = rootLinearLayout.getLayoutParams();
        // The root is made 60 dp shorter than the window; for example a 2000 px window at density
        // 3 gives 2000 - 180 = 1820 px.
        int windowHeight = Pop.getWindowHeight(getContext());

        if (rootLayoutParams != null)
            rootLayoutParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());

        rootLinearLayout.setLayoutParams(rootLayoutParams);

        /* Max bottomSheetDialog height */
        final CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        windowHeight = Pop.getWindowHeight(getContext());

        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // An empty click listener makes the loader consume taps so the content under it cannot be
        // clicked while loading.
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        /* Max bottomSheetDialog height */
        final CoordinatorLayout.LayoutParams errorLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();

        // The error panel is given the same params object as the loader, so it gets the loader's
        // height and 60 dp top margin.
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = windowHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(loaderLayoutParams);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thisFragment = this;
        // Loading starts only once the views exist, since the response handlers write straight
        // into the view fields.
        getDataRest();
    }

    @Override
    public void onDestroyView() {
        // Leaving restores the activity title to the events list heading.
        if (getActivity() != null)
            getActivity().setTitle("Wydarzenia");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void getDataRest() {
        RequestParams requestParams = new RequestParams();

        // Location is optional; without a current fix the request carries only the id. Latitude is
        // sent as "x" and longitude as "y".
        requestParams.add("id", Integer.toString(eventId));
        if (Sailing.getInstance().currentLocation != null) {
            requestParams.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            requestParams.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
        }

        RestClient.get("event", requestParams, new JsonHttpResponseHandler() {

            /* Executed on start */
            @Override
            public void onStart() {
                // Before each attempt the error panel is hidden and the loader shown over the
                // content.
                setErrorView(false, false);
                toggleLoader(true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                if (statusCode == 200) {
                    try {
                        // A false "result" shows the generic error; true without a usable "event"
                        // object only hides the loader and leaves the views empty.
                        if (object.getBoolean("result")) {
                            Gson gson = new Gson();

                            // The server may send the literal null, which getString turns into the
                            // text "null", so the same string check guards every optional field
                            // here.
                            if (object.has("event") && !object.getString("event").equals("null")) {

                                JSONObject objectObject = object.getJSONObject("event");
                                // Gson fills the plain fields; location, distance and the two
                                // dates come as strings and are converted by hand below.
                                event = gson.fromJson(String.valueOf(objectObject), Event.class);
                                Analytics.sendStat("event", event.id, "view", event.isOffer() ? "offer" : null);

                                // Parse localization
                                String localizationString_X = objectObject.getString("longitude");
                                String localizationString_Y = objectObject.getString("latitude");
                                if (!localizationString_X.equals("null") && !localizationString_Y.equals("null")) {
                                    GeometryFactory gf = new GeometryFactory();
                                    // The point is built with longitude as X and latitude as Y,
                                    // the reverse of the order used in the request.
                                    event.location = gf.createPoint(new Coordinate(Double.valueOf(localizationString_X), Double.valueOf(localizationString_Y)));
                                }

                                // Parse distance
                                String distanceString = objectObject.getString("distance");
                                if (!distanceString.equals("null"))
                                    event.distance = (float) Integer.valueOf(distanceString) / 100;

                                // Parse start date
                                String startDateString = objectObject.getString("startDate");
                                if (!startDateString.equals("null"))
                                    event.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(startDateString);

                                // Parse end date
                                String endDateString = objectObject.getString("endDate");
                                if (!endDateString.equals("null"))
                                    event.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(endDateString);

                                printEvent();
                            }

                        } else {
                            setErrorView(true, false);
                        }
                        // When a JSON or date exception is thrown this call is skipped, so the
                        // loader stays on screen and the content is not printed.
                        toggleLoader(false, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headersFailure, Throwable e, JSONObject response) {
                toggleLoader(false, false);
                // The no-connection header is chosen when Pop.isHostOk rejects the exception
                // message; otherwise the generic header is shown.
                setErrorView(true, !Pop.isHostOk(e.getMessage()));

                super.onFailure(statusCode, headersFailure, e, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                // A non-JSON failure body always shows the generic error header.
                setErrorView(true, false);

                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Showing the loader hides the content as INVISIBLE, keeping its layout space; hiding it makes
     * the content visible and the loader GONE.
     */
    public void toggleLoader(boolean show, boolean list) {

        if (show) {
            eventNestedScrollView.setVisibility(View.INVISIBLE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            eventNestedScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Showing the error hides the content and binds retry to getDataRest; hiding it restores the
     * content and clears the listener so an old retry cannot fire.
     */
    public void setErrorView(boolean show, boolean noConnection) {

        if (show) {
            if (noConnection)
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            else
                errorHeaderTextView.setText(MainActivity.rest_error_header);

            eventNestedScrollView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);

            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDataRest();
                }
            });

        } else {
            eventNestedScrollView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    public void printEvent() {
        // The response may arrive after the fragment is detached, so without an activity or an
        // event nothing is drawn.
        if (getActivity() == null || event == null)
            return;

        materialToolbar.setTitle(event.name);
        eventNameTextView.setText(event.name);

        if (event.image != null) {
            RequestParams params = new RequestParams();

            // The image is fetched as raw bytes; on failure the view keeps its layout default.
            RestClient.getFromUrl(event.image, params, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binary) {

                    // BitmapFactory returns null for bytes it cannot decode, which leaves the
                    // image view empty.
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                    eventImageView.setImageBitmap(photoBitmap);
                    eventImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                }
            });
        }

        if (event.start != null) {
            String infoText;

            // With both dates this yields "start - end"; with only a start date it yields just the
            // start.
            infoText = Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(event.start, true, false)
                    + (event.end != null ? (" - " + Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(event.end, true, false)) : "");

            eventInfoTextView.setText(infoText);
            eventInfoTextView.setVisibility(View.VISIBLE);
        } else {
            eventInfoTextView.setVisibility(View.INVISIBLE);
        }

        if (event.start != null) {
            // This text replaces the one set above; with an end date the two-date formatter
            // chooses how the range is written, otherwise the single-date form remains.
            String infoText = (event.end != null ?
                    Names.getNiceDatesWithTimeNoTimeZone(event.start, event.end, true, false, true)
                    : Names.getNiceDateWithTodayAndYesterdayAndTimeNoTimeZone(event.start, true, false));
            eventInfoTextView.setText(infoText);
        } else {
            eventInfoTextView.setVisibility(View.GONE);
            eventInfoTextView.setVisibility(View.GONE);
        }

        // Stays empty unless both location and distance were parsed, which keeps the distance
        // views hidden.
        String distanceString = "";

        if (event.location != null && event.distance != null) {
            MyUnit unit = MyUnits.getUnit(sharedPreferences);
            // Kilometres are scaled to metres, for example 2.5 becomes 2500.
            float value = event.distance * 1000;

            // Unit ids up to 1 use metric: under 1000 m show whole metres, for example 500 gives
            // "500 m", and 2500 gives "2.5 km". Other units go through MyUnits with one decimal
            // and that unit's abbreviation.
            if (unit.id <= 1) {
                if (value < 1000)
                    distanceString = String.format(Locale.ENGLISH, "%.0f", value) + " m";
                else
                    distanceString = String.format(Locale.ENGLISH, "%.1f", value / 1000) + " km";
            } else {
                distanceString = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(Double.valueOf(value), sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
            }
        }

        // With a place, the distance follows it after a " - " separator; without one only the
        // distance is shown, and with neither the views keep their layout state.
        if (event.place != null) {
            eventCityTextView.setText(event.place);

            if (!distanceString.equals("")) {
                distanceString = " - " + distanceString + " ";
                eventDistanceTextView.setText(distanceString);
                eventDistanceTextView.setVisibility(View.VISIBLE);
                itemDistanceLabelTextView.setVisibility(View.VISIBLE);
            }

        } else if (!distanceString.equals("")) {
            distanceString = distanceString + " ";
            eventDistanceTextView.setText(distanceString);
            eventDistanceTextView.setVisibility(View.VISIBLE);
            itemDistanceLabelTextView.setVisibility(View.VISIBLE);
        }

        if (event.phone != null) {
            // With a phone number, tapping opens the dialer prefilled with a tel: URI rather than
            // calling directly.
            phoneConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + event.phone));
                    startActivity(intent);
                }
            });
        } else {
            // Without a phone the row is left at half opacity and gets no click listener.
            phoneConstraintLayout.setOnClickListener(null);
            phoneConstraintLayout.setAlpha((float) 0.5);
        }

        // An empty or missing description removes the text view from the layout.
        if (event.description != null && !event.description.equals(""))
            descriptionTextView.setText(event.description);
        else
            descriptionTextView.setVisibility(View.GONE);

        mapConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The static context fragment and tag are set before the events are posted, so
                    // handlers of ContextModalCallback can find this fragment.
                    MainActivity.contextFragment = thisFragment;
                    MainActivity.contextFragmentTag = TAG;

                    EventBus.getDefault().post(new ContextModalCallback(event.name, "PoiFragmentContext"));
                    ChooseBottomSheetDialogFragment parent = (ChooseBottomSheetDialogFragment) getParentFragment();
                    if (parent != null)
                        parent.dismiss();
                    EventBus.getDefault().post(new OnMapEvent(event));
                }
            }
        });

        // The closed heart marks a favourite and the open heart a non-favourite; fav's success
        // handler sets the same pair.
        if (event.fav)
            eventFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
        else
            eventFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);

        eventFavImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fav(event);
            }
        });
    }

    /**
     * Takes the event whose favourite flag is toggled; the flag is flipped before the server
     * replies and is not reverted on failure.
     */
    public void fav(Event event) {

        if (getActivity() == null)
            return;

        final int id = event.id;
        // fav is the new state sent to the server, for example a favourite (true) gives 0 and the
        // local flag becomes false.
        final int fav = event.fav ? 0 : 1;

        event.fav = !event.fav;

        /* Change cell fav status */
        for (int i = 0; i < EventsFragment.events.size(); i++) {
            if (EventsFragment.events.get(i).id == id)
                EventsFragment.events.get(i).fav = event.fav;
        }

        RequestParams requestParams = new RequestParams();

        requestParams.put("id", Integer.toString(id));
        requestParams.put("fav", Integer.toString(fav));

        RestClient.post("favourite_event", requestParams, new JsonHttpResponseHandler() {

            /* Executed on start */
            @Override
            public void onStart() {
                // The loader covers the content until the server answers.
                toggleLoader(true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                toggleLoader(false, false);
                if (statusCode == 200) {
                    try {
                        if (object.getBoolean("result")) {
                            final Realm realm = Realm.getDefaultInstance();
                            final RealmResults<RMEvent> results = realm.where(RMEvent.class).equalTo("id", id).findAll();

                            // Only the first cached Realm row with this id is updated, inside a
                            // transaction; with no cached row Realm is left untouched.
                            if (results.size() > 0 && results.get(0) != null) {
                                realm.beginTransaction();
                                results.get(0).realmSet$fav(fav > 0);
                                realm.insertOrUpdate(results.get(0));
                                realm.commitTransaction();
                            }

                            // The heart icon changes only after the server confirms, though the
                            // event's flag was already flipped.
                            if (fav > 0)
                                eventFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
                            else
                                eventFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);

                            // Asks the map to reload its events layer so markers reflect the new
                            // favourite state.
                            EventBus.getDefault().post(new LoadToMapEvent("events"));
                        } else if (getActivity() != null)
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.events_fav_error), 1);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        // A malformed response also ends with the favourite-error alert.
                        if (getActivity() != null)
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.events_fav_error), 1);
                    }
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Either failure path hides the loader and shows the generic REST error, without
                // restoring the previous flag.
                toggleLoader(false, false);
                if (getActivity() != null)
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                if (getActivity() != null)
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }
        });
    }
}

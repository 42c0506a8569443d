/*
 * Shows the details of one point of interest by id, inside a ChooseBottomSheetDialogFragment
 * parent. onCreateView binds the views and sizes the layout, then onViewCreated calls getDataRest.
 * On success, getDataRest parses the "poi" response into the shared poi, events and pois fields
 * and calls printPoi to fill the screen. printPoi wires the phone, web, map, route and favourite
 * actions, starts image downloads that feed checkImagesDownload, and passes related events and
 * points to slider adapters. Rating and favourite taps post to their own endpoints and patch poi
 * locally only when the server reports success.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.MultiViewSliderAdapter;
import mobi.vallefen.adapters.SliderPoiAdapter;
import mobi.vallefen.callbacks.ContextModalCallback;
import mobi.vallefen.callbacks.DeepDetailsEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.TraceEvent;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.menu.TermsFragment;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiImages;
import mobi.vallefen.models.objects.PoiPortDetails;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMPoi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * poi stays null until a load succeeds, and most click handlers that read it are attached by
 * printPoi only after that. The loader and error overlays share one screen area with the scroll
 * view, so toggleLoader and setErrorView both change the scroll view's visibility.
 */
public class PoiDetailsFragment extends Fragment {

    /**
     * Besides naming this fragment, the tag is stored in MainActivity.contextFragmentTag when the
     * map action is used.
     */
    public static final String TAG = "PoiDetailsFragment";

    private MaterialToolbar materialToolbar;
    private LinearLayout rootLinearLayout;

    Toolbar mainToolbar;
    String encodedString;

    ConstraintLayout errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    public ConstraintLayout loaderConstraintLayout;

    NestedScrollView poiNestedScrollView;

    ViewPager poiSliderViewPager;
    ImageView poiImageView;
    TextView poiSliderTextView;
    TextView ratedItemTextView;
    TextView ratedCountTextView;
    RatingBar ratedRatingBar;
    RatingBar ratingBar;
    TextView termsTextView;

    TextView poiNameTextView;
    TextView poiInfoTextView;

    ImageView poiCityImageView;
    TextView poiCityTextView;
    TextView poiDistanceTextView;
    TextView itemDistanceLabelTextView;

    ImageView poiFavImageView;
    ImageView poiHoursImageView;

    TextView poiHoursTextView;

    ConstraintLayout wwwConstraintLayout;
    ConstraintLayout phoneConstraintLayout;
    ConstraintLayout mapConstraintLayout;
    ConstraintLayout goConstraintLayout;

    LinearLayout infoLinearLayout;

    TextView placesValueTextView;
    ImageView electricityImageView;
    ImageView waterImageView;
    ImageView sanitaryImageView;
    ImageView showersImageView;
    ImageView servicesImageView;
    ImageView slipImageView;
    ImageView restaurantImageView;
    ImageView accommodationImageView;
    ImageView campingImageView;
    ImageView groceryShopImageView;
    ImageView wifiImageView;

    TextView day1TextView;
    TextView day2TextView;
    TextView day3TextView;
    TextView day4TextView;
    TextView day5TextView;
    TextView day6TextView;
    TextView day7TextView;
    TextView day1ValueTextView;
    TextView day2ValueTextView;
    TextView day3ValueTextView;
    TextView day4ValueTextView;
    TextView day5ValueTextView;
    TextView day6ValueTextView;
    TextView day7ValueTextView;

    LinearLayout hoursLinearLayout;

    ConstraintLayout descriptionConstraintLayout;
    TextView descriptionTextView;

    ConstraintLayout galleryConstraintLayout;
    ViewPager galleryViewPager;

    ConstraintLayout eventsConstraintLayout;
    ViewPager eventsViewPager;

    ConstraintLayout poisConstraintLayout;
    ViewPager poisViewPager;

    /**
     * Filled by getDataRest from the response's "events" and "pois" arrays, then read by printPoi
     * to decide whether to show the two sliders.
     */
    ArrayList<Event> events = new ArrayList<>();
    ArrayList<Poi> pois = new ArrayList<>();

    /**
     * poiId is the id sent to the "poi" endpoint, and poi is the object parsed from its answer,
     * which the rating and favourite handlers later change in place.
     */
    public int poiId;
    public Poi poi;

    /**
     * Set to true whenever the arguments contain a "map" key, whatever value that key holds.
     */
    public boolean map = false;
    /**
     * The rating the user currently has selected. updateRatingRest sends it rounded to a whole
     * number, and a value of zero means the user's rating is being removed.
     */
    public float actualRating = 0;
    int menuType = 1;
    int rotationDegrees = 0;
    /**
     * True from the moment a rating tap is accepted until rate_poi answers, so further taps are
     * ignored while a request is in flight.
     */
    boolean updating = false;

    public Context contextThemeWrapper;
    public SharedPreferences sharedPreferences;
    public LayoutInflater localInflater;
    public View rootView;

    /**
     * Each downloaded bitmap goes into tmpImages under the index of its source in poi.poiImages.
     * checkImagesDownload rebuilds images from that map on every arrival, so the sliders show only
     * what has arrived so far.
     */
    ArrayList<Bitmap> images = new ArrayList<>();
    HashMap<Integer, Bitmap> tmpImages = new HashMap<>();
    /**
     * Kept so the map click handler can publish this fragment through MainActivity.contextFragment
     * from inside an anonymous listener.
     */
    Fragment thisFragment;

    /**
     * Static, so shared by every instance. onDestroy resets it to zero.
     */
    public static int deepCount = 0;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment. In that
     * case poiId and map come only from the arguments read in onCreate.
     */
    public PoiDetailsFragment() {
        super();
    }

    /**
     * Sets the fields directly instead of through arguments. onDeepDetailsEvent uses this form,
     * and onCreate overrides these values only when an arguments bundle is present.
     */
    public PoiDetailsFragment(int poiId, boolean map) {
        super();
        this.poiId = poiId;
        this.map = map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority over constructor values. A bundle without "id" gives getInt's
        // default of zero, so poiId becomes 0.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            poiId = bundle.getInt("id");
            if (bundle.containsKey("map")) {
                map = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed clone of the inflater makes the views use AppTheme, whatever
        // theme the host activity has.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_poi_details, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        // The toolbar back arrow asks the parent sheet to navigate back. Outside such a parent,
        // getParentFragment is null and the tap does nothing.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if (parentFragment != null) {
                    parentFragment.navigateBack();
                }
            }
        });

        // These preferences are read in printPoi through MyUnits to choose the unit for the
        // distance text.
        sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        termsTextView = rootView.findViewById(R.id.termsTextView);

        poiNestedScrollView = rootView.findViewById(R.id.poiNestedScrollView);
        poiSliderViewPager = rootView.findViewById(R.id.poiSliderViewPager);
        poiSliderTextView = rootView.findViewById(R.id.poiSliderTextView);
        poiImageView = rootView.findViewById(R.id.poiImageView);
        ratedRatingBar = rootView.findViewById(R.id.ratedRatingBar);
        ratingBar = rootView.findViewById(R.id.ratingBar);
        ratedItemTextView = rootView.findViewById(R.id.ratedItemTextView);
        ratedCountTextView = rootView.findViewById(R.id.ratedCountTextView);
        poiNameTextView = rootView.findViewById(R.id.poiNameTextView);
        poiInfoTextView = rootView.findViewById(R.id.poiInfoTextView);
        poiCityImageView = rootView.findViewById(R.id.poiCityImageView);
        poiCityTextView = rootView.findViewById(R.id.poiCityTextView);
        poiDistanceTextView = rootView.findViewById(R.id.poiDistanceTextView);
        itemDistanceLabelTextView = rootView.findViewById(R.id.itemDistanceLabelTextView);
        poiFavImageView = rootView.findViewById(R.id.poiFavImageView);
        poiHoursImageView = rootView.findViewById(R.id.poiHoursImageView);
        poiHoursTextView = rootView.findViewById(R.id.poiHoursTextView);
        wwwConstraintLayout = rootView.findViewById(R.id.wwwConstraintLayout);
        phoneConstraintLayout = rootView.findViewById(R.id.phoneConstraintLayout);
        mapConstraintLayout = rootView.findViewById(R.id.mapConstraintLayout);
        goConstraintLayout = rootView.findViewById(R.id.goConstraintLayout);

        infoLinearLayout = rootView.findViewById(R.id.infoLinearLayout);

        placesValueTextView = rootView.findViewById(R.id.placesValueTextView);
        electricityImageView = rootView.findViewById(R.id.electricityImageView);
        waterImageView = rootView.findViewById(R.id.waterImageView);
        sanitaryImageView = rootView.findViewById(R.id.sanitaryImageView);
        showersImageView = rootView.findViewById(R.id.showersImageView);
        servicesImageView = rootView.findViewById(R.id.servicesImageView);
        slipImageView = rootView.findViewById(R.id.slipImageView);
        restaurantImageView = rootView.findViewById(R.id.restaurantImageView);
        accommodationImageView = rootView.findViewById(R.id.accommodationImageView);
        campingImageView = rootView.findViewById(R.id.campingImageView);
        groceryShopImageView = rootView.findViewById(R.id.groceryShopImageView);
        wifiImageView = rootView.findViewById(R.id.wifiImageView);

        day1TextView = rootView.findViewById(R.id.day1TextView);
        day2TextView = rootView.findViewById(R.id.day2TextView);
        day3TextView = rootView.findViewById(R.id.day3TextView);
        day4TextView = rootView.findViewById(R.id.day4TextView);
        day5TextView = rootView.findViewById(R.id.day5TextView);
        day6TextView = rootView.findViewById(R.id.day6TextView);
        day7TextView = rootView.findViewById(R.id.day7TextView);
        day1ValueTextView = rootView.findViewById(R.id.day1ValueTextView);
        day2ValueTextView = rootView.findViewById(R.id.day2ValueTextView);
        day3ValueTextView = rootView.findViewById(R.id.day3ValueTextView);
        day4ValueTextView = rootView.findViewById(R.id.day4ValueTextView);
        day5ValueTextView = rootView.findViewById(R.id.day5ValueTextView);
        day6ValueTextView = rootView.findViewById(R.id.day6ValueTextView);
        day7ValueTextView = rootView.findViewById(R.id.day7ValueTextView);

        hoursLinearLayout = rootView.findViewById(R.id.hoursLinearLayout);

        descriptionConstraintLayout = rootView.findViewById(R.id.descriptionConstraintLayout);
        descriptionTextView = rootView.findViewById(R.id.descriptionTextView);

        galleryConstraintLayout = rootView.findViewById(R.id.galleryConstraintLayout);
        galleryViewPager = rootView.findViewById(R.id.galleryViewPager);

        eventsConstraintLayout = rootView.findViewById(R.id.eventsConstraintLayout);
        eventsViewPager = rootView.findViewById(R.id.eventsViewPager);

        poisConstraintLayout = rootView.findViewById(R.id.poisConstraintLayout);
        poisViewPager = rootView.findViewById(R.id.poisViewPager);

        // Starts from whatever rating the layout gives the bar. printRating later moves the bar to
        // poi.rateUser but does not touch this field.
        actualRating = ratingBar.getRating();
        // Each accepted tap switches between setting and clearing the rating. If the user has
        // already rated (rateUser 4), v is forced to 0, actualRating becomes 0, and rate 0 is
        // sent, which clears it. The next tap, with rateUser 0 and actualRating 0, takes the
        // tapped value, for example 3. A tap after that clears again. setRating inside the
        // listener reports fromUser false, so it does not re-enter this branch.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                if (b && !updating) {
                    updating = true;
                    if (poi != null && poi.rateUser > 0)
                        v = 0;
                    if (actualRating == 0)
                        actualRating = v;
                    else
                        actualRating = 0;
                    ratingBar.setRating(actualRating);
                    updateRatingRest();
                }
            }
        });

        // Opens the terms screen as a child of the parent sheet. The string passed to
        // TermsFragment is this fragment's tag text.
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.replaceChildFragment(new TermsFragment("PoiDetailsFragment"), "TermsFragment");
                    }
                }
            }
        });

        // The root column is made as tall as the window minus 60dp. For example, a 2000 px window
        // at a density of 3 gives 2000 - 180 = 1820 px.
        ViewGroup.LayoutParams linearLayoutParams = rootLinearLayout.getLayoutParams();
        int rootHeight = Pop.getWindowHeight(getContext());
        if (linearLayoutParams != null) {
            linearLayoutParams.height = rootHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(linearLayoutParams);

        // The loader overlay gets the same height as the root column and a 60dp top margin, so it
        // covers the content area but leaves the top strip uncovered.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int loaderHeight = Pop.getWindowHeight(getContext());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = loaderHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()),0,0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);

        // An empty click listener makes the loader clickable, so it takes taps meant for the views
        // underneath while it is shown.
        loaderConstraintLayout.setOnClickListener(view -> {
        });

        // The error overlay reuses the window height read for the loader and gets the same 60dp
        // offset, so both overlays occupy the same area.
        CoordinatorLayout.LayoutParams errorLayoutParams = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (errorLayoutParams != null) {
            errorLayoutParams.height = loaderHeight - Pop.dpToPx(60, getResources().getDisplayMetrics());
            errorLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()),0,0);
        }
        errorConstraintLayout.setLayoutParams(errorLayoutParams);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loading starts only here, after all view fields are bound in onCreateView, because the
        // request callbacks write to those views.
        thisFragment = this;

        getDataRest();
    }

    @Override
    public void onDestroy() {
        // Clears the shared static counter whenever any instance is destroyed.
        deepCount = 0;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            // Resets the host activity title to the generic points title when this view goes away.
            getActivity().setTitle(getString(R.string.poi_title));
        }
        super.onDestroyView();
    }

    /**
     * Reads poi.id without a null check, so it relies on a load having succeeded first. The rate
     * is actualRating rounded, for example 3.0 to "3", or 0 when clearing.
     */
    public void updateRatingRest() {
        int poiId = poi.id;
        RequestParams params = new RequestParams();
        params.add("id", Integer.toString(poiId));
        params.add("rate", String.valueOf(Math.round(actualRating)));

        // The loader is shown on start and hidden on success or failure. Local counts change only
        // when the JSON "result" is true.
        RestClient.post("rate_poi", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                toggleLoader(false, false);
                if (statusCode == 200) {
                    try {
                        Boolean result = res.getBoolean("result");
                        if (result) {
                            // Keeps the cached totals in step without reloading. With rateSum 12
                            // and rateCount 3, setting 4 gives 16 and 4 (average 4.0). Clearing a
                            // previous 4 then gives 12 and 3 again, using the old rateUser before
                            // it is overwritten below.
                            if (actualRating > 0) {
                                poi.rateCount++;
                                poi.rateSum += (int) actualRating;
                            } else {
                                poi.rateCount--;
                                poi.rateSum -= poi.rateUser;
                            }
                            // Stored after the totals are patched, because the clearing branch
                            // above needs the previous value.
                            poi.rateUser = (int) actualRating;
                            printRating();
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_rate_error), 1);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_rate_error), 1);
                        }
                    }
                }
                // Reset outside the status check, so any onSuccess, including a non-200 status or
                // a JSON error, accepts rating taps again.
                updating = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Any transport or server failure releases the rating guard and shows the generic
                // REST error alert.
                updating = false;
                toggleLoader(false, false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The JSON error variant is sent to the string variant above, so both failure
                // paths behave the same.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onStart() {
                toggleLoader(true, true);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Coordinates are sent only when a current location is known. Latitude goes out as "x" and
     * longitude as "y", which is the reverse of how the response's coordinates are read further
     * down.
     */
    public void getDataRest() {
        RequestParams params = new RequestParams();
        params.add("id", Integer.toString(poiId));
        if (Sailing.getInstance().currentLocation != null) {
            params.add("x", String.valueOf(Sailing.getInstance().currentLocation.getLatitude()));
            params.add("y", String.valueOf(Sailing.getInstance().currentLocation.getLongitude()));
        }

        // The success handler below builds the whole poi model and then calls printPoi once, after
        // the related events and points have been collected.
        RestClient.get("poi", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        // A false "result" shows the generic error view. The loader is hidden in
                        // both the true and false cases.
                        Boolean result = response.getBoolean("result");
                        if (result) {
                            Gson gson = new Gson();
                            // org.json returns the text "null" from getString for a JSON null, so
                            // that text is compared here and in the checks below. When "poi" is
                            // missing or null with a true result, nothing is printed and only the
                            // loader is hidden.
                            if (response.has("poi") && !response.getString("poi").equals("null")) {
                                JSONObject jsonObject = response.getJSONObject("poi");
                                // The analytics view event uses the "premium" label when
                                // poi.premium() is true, and no label otherwise.
                                poi = gson.fromJson(String.valueOf(jsonObject), Poi.class);
                                Analytics.sendStat("poi", poi.id, "view", poi.premium() ? "premium" : null);

                                // The server's integer distance is divided by 100, and printPoi
                                // later multiplies by 1000 to get metres. For example, "250"
                                // becomes 2.5 and is shown as 2500 m, "2.5 km".
                                String distance = jsonObject.getString("distance");
                                if (!distance.equals("null")) {
                                    poi.distance = (float) Integer.valueOf(distance);
                                    poi.distance /= 100;
                                }
                                // The point is built with longitude as x and latitude as y.
                                // poi.location is set only when both are present, and printPoi
                                // shows a distance only when location is set.
                                String xString = jsonObject.getString("longitude");
                                String yString = jsonObject.getString("latitude");
                                if (!xString.equals("null") && !yString.equals("null")) {
                                    GeometryFactory geometryFactory = new GeometryFactory();
                                    Point point = geometryFactory.createPoint(new Coordinate(Double.valueOf(xString), Double.valueOf(yString)));
                                    poi.location = point;
                                }
                                // Port facilities are parsed into their own model. printPoi shows
                                // the facilities block only when this object exists.
                                if (jsonObject.has("details") && !jsonObject.getString("details").equals("null")) {
                                    JSONObject detailsObject = jsonObject.getJSONObject("details");
                                    PoiPortDetails poiPortDetails = gson.fromJson(String.valueOf(detailsObject), PoiPortDetails.class);
                                    poi.details = poiPortDetails;
                                }
                                // Entries with idDay zero or below are skipped. Each kept day maps
                                // to its opening and closing values, which getHours formats as
                                // seconds since midnight. A repeated day keeps the last entry.
                                if (jsonObject.has("hours") && !jsonObject.getString("hours").equals("null")) {
                                    JSONArray hoursArray = jsonObject.getJSONArray("hours");
                                    for (int i = 0; i < hoursArray.length(); i++) {
                                        JSONObject hourObject = hoursArray.getJSONObject(i);
                                        int weekDay = hourObject.getInt("idDay");
                                        if (weekDay > 0) {
                                            Integer[] openingClosing = new Integer[2];
                                            openingClosing[0] = hourObject.getInt("opening");
                                            openingClosing[1] = hourObject.getInt("closing");
                                            poi.hours.put(weekDay, openingClosing);
                                        }
                                    }
                                }
                                // Rating totals arrive as strings here and are converted with
                                // Integer.valueOf. The related points below read the same fields
                                // with getInt.
                                if (jsonObject.has("rate")) {
                                    JSONObject rateObject = jsonObject.getJSONObject("rate");
                                    poi.rateSum = Integer.valueOf(rateObject.getString("rate_sum"));
                                    poi.rateCount = Integer.valueOf(rateObject.getString("rate_count"));
                                    poi.rateUser = Integer.valueOf(rateObject.getString("rate_user"));
                                }
                                // Each image record must contain all three size fields, or
                                // getString throws. Only the large URL is downloaded by printPoi.
                                if (jsonObject.has("images") && !jsonObject.getString("images").equals("null")) {
                                    JSONArray imagesArray = jsonObject.getJSONArray("images");
                                    for (int i = 0; i < imagesArray.length(); i++) {
                                        PoiImages poiImages = new PoiImages();
                                        poiImages.smallImageUrl = imagesArray.getJSONObject(i).getString("small");
                                        poiImages.mediumImageUrl = imagesArray.getJSONObject(i).getString("medium");
                                        poiImages.largeImageUrl = imagesArray.getJSONObject(i).getString("large");
                                        poi.poiImages.add(poiImages);
                                    }
                                }
                                // An empty array written as "[]" is skipped along with null. Start
                                // and end dates are parsed with the shared date-time format only
                                // when not null.
                                if (jsonObject.has("events") && !jsonObject.getString("events").equals("null") && !jsonObject.getString("events").equals("[]")) {
                                    JSONArray eventsArray = jsonObject.getJSONArray("events");
                                    for (int i = 0; i < eventsArray.length(); i++) {
                                        JSONObject eventObject = (JSONObject) eventsArray.get(i);
                                        Event event = gson.fromJson(String.valueOf(eventObject), Event.class);
                                        String start = eventObject.getString("startDate");
                                        if (!start.equals("null")) {
                                            event.start = Names.SIMPLE_DATE_TIME_FORMAT.parse(start);
                                        }
                                        String end = eventObject.getString("endDate");
                                        if (!end.equals("null")) {
                                            event.end = Names.SIMPLE_DATE_TIME_FORMAT.parse(end);
                                        }
                                        events.add(event);
                                    }
                                }
                                // The loop variable poi shadows the field, so related points go
                                // only into the pois list and leave the main poi untouched. Each
                                // one keeps its own rating totals.
                                if (jsonObject.has("pois") && !jsonObject.getString("pois").equals("null") && !jsonObject.getString("pois").equals("[]")) {
                                    JSONArray poisArray = jsonObject.getJSONArray("pois");
                                    for (int i = 0; i < poisArray.length(); i++) {
                                        JSONObject poisObject = (JSONObject) poisArray.get(i);
                                        Poi poi = gson.fromJson(String.valueOf(poisObject), Poi.class);
                                        if (poisObject.has("rate")) {
                                            JSONObject rateObject = poisObject.getJSONObject("rate");
                                            poi.rateSum = rateObject.getInt("rate_sum");
                                            poi.rateCount = rateObject.getInt("rate_count");
                                            poi.rateUser = rateObject.getInt("rate_user");
                                        }
                                        pois.add(poi);
                                    }
                                }
                                // Called inside the success branch, so the screen is filled only
                                // after every section above has parsed without an exception.
                                printPoi();
                            }
                        } else {
                            setErrorView(true, false);
                        }
                        // Hides the loader after either printPoi or setErrorView has run.
                        toggleLoader(false, true);
                    } catch (JSONException e) {
                        // On a JSON error the stack trace is printed, and neither the loader nor
                        // the error view is changed here.
                        e.printStackTrace();
                    } catch (ParseException e) {
                        // A date that the shared formatter cannot parse is rethrown unchecked from
                        // the callback instead of reaching the error view.
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onStart() {
                // Each new request, including a retry from the error button, first hides any
                // earlier error and shows the loader.
                setErrorView(false, false);
                toggleLoader(true, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false, false);
                // The exception message is handed to Pop.isHostOk. When it returns false, the
                // no-connection header is shown instead of the generic one.
                setErrorView(true, Pop.isHostOk(throwable.getMessage()) ? false : true);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false, false);
                // The plain text failure variant always uses the generic error header.
                setErrorView(true, false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * The average is rateSum / rateCount, printed with one decimal. For example, 16 / 4 prints
     * "4.0", and a zero count prints "0.0" without dividing.
     */
    public void printRating()   {
        if (poi.rateCount >= 0) {
            float rateAverage = 0;
            if (poi.rateCount > 0) {
                rateAverage = (float) poi.rateSum / (float) poi.rateCount;
            }
            ratedItemTextView.setText(String.format(Locale.ENGLISH, "%.1f", rateAverage));
            // The summary bar receives the average divided by five. An average of 4.0 sets it to
            // 0.8.
            ratedRatingBar.setRating(rateAverage/5);
            String rateCount = "(" + String.valueOf(poi.rateCount)  +")";
            ratedCountTextView.setText(rateCount);
        } else {
            // A negative count, which the decrement in updateRatingRest could produce, is shown as
            // zero with "(0)".
            ratedItemTextView.setText(String.format(Locale.ENGLISH, "%.1f", 0f));
            ratedRatingBar.setRating(0f);
            ratedCountTextView.setText("(0)");
        }
        // The user's own bar always shows poi.rateUser, so zero leaves it empty.
        ratingBar.setRating(poi.rateUser);
    }

    /**
     * Only show decides the outcome: the content scroll view becomes invisible while the loader
     * shows, and visible again when it hides.
     */
    public void toggleLoader(boolean show, boolean hideOtherElements) {
        if (show) {
            poiNestedScrollView.setVisibility(View.INVISIBLE);
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            poiNestedScrollView.setVisibility(View.VISIBLE);
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Enabling the error view hides the content and attaches a refresh button that calls
     * getDataRest again. Disabling it restores the content and removes that listener.
     */
    public void setErrorView(boolean enable, boolean noInternet) {
        if (enable) { //enable error layout
            if (noInternet)
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            else
                errorHeaderTextView.setText(MainActivity.rest_error_header);

            poiNestedScrollView.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            // The listener is attached anew each time the error view is enabled.
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDataRest();
                }
            });
        } else { //hide errorView
            poiNestedScrollView.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Runs only while attached and after poi has been parsed. Most sections below are shown only
     * when their data is present, otherwise they keep their layout defaults.
     */
    public void printPoi() {
        if (getActivity() != null && poi != null) {

            materialToolbar.setTitle(poi.name);
            poiNameTextView.setText(poi.name);

            if (poi.category != null) {
                // The category key is looked up in MainActivity.poiCategories2. If it is missing
                // from that map, setText receives null.
                poiInfoTextView.setText(MainActivity.poiCategories2.get(poi.category));
            }

            // The header image is chosen in order of priority: the downloaded image list, then a
            // single photo from the API when poi.photo is true, then a category drawable.
            if (poi.poiImages.size() > 0) {
                // Both collections are cleared before downloads start, so results from an earlier
                // printPoi are not mixed with this one.
                tmpImages.clear();
                images.clear();
                for (int i = 0; i < poi.poiImages.size(); i++) {
                    RequestParams imageParams = new RequestParams();

                    // finalI keeps each download's index, so a bitmap is stored under the position
                    // of its URL whatever order the responses arrive in.
                    final int finalI = i;

                    // Each download updates the slider as soon as it finishes. A failed download
                    // is dropped without notice and leaves no gap in the slider.
                    RestClient.getFromUrl(poi.poiImages.get(i).largeImageUrl, imageParams, new BinaryHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                            tmpImages.put(finalI, bitmap);
                            checkImagesDownload();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        }
                    });
                }
            } else if (poi.photo != null && poi.photo) {
                // The single photo is requested by id with type "1", and the decoded bitmap
                // replaces the header image directly.
                RequestParams imageParams = new RequestParams();
                imageParams.add("id", Integer.toString(poi.id));
                imageParams.add("type", "1");
                RestClient.get("poi_image.jpg", imageParams, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                        poiImageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    }
                });
            } else if (poi.category != null && MainActivity.poiCategoriesImagesBg.containsKey(poi.category)) {
                // The map value is a drawable name, which getIdentifier resolves to a resource id
                // in this package at run time.
                String imageUrl = MainActivity.poiCategoriesImagesBg.get(poi.category);
                int resId = getActivity().getResources().getIdentifier(imageUrl, "drawable", getActivity().getPackageName());
                poiImageView.setImageDrawable(getActivity().getDrawable(resId));
            }

            // An empty string means no distance is shown. A distance is built only when both the
            // location and the scaled distance were parsed.
            String distance = "";
            if (poi.location != null && poi.distance != null) {
                MyUnit unit = MyUnits.getUnit(sharedPreferences);
                float distanceValue = poi.distance * 1000;
                // For unit ids up to 1, the text is in metres below 1000 and in kilometres from
                // 1000 up. For example, 0.75 becomes "750 m" and 12.3 becomes "12.3 km". Other
                // units convert the metre value through MyUnits and append that unit's
                // abbreviation.
                if (unit.id <= 1) {
                    if (distanceValue < 1000) {
                        distance = String.format(Locale.ENGLISH, "%.0f", distanceValue) + " m";
                    } else {
                        distance = String.format(Locale.ENGLISH, "%.1f", distanceValue / 1000) + " km";
                    }
                } else {
                    distance = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue((double) distanceValue, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                }
            }

            // With a city, the distance is shown after it with a leading " - ", for example " -
            // 2.5 km ". Without a city, only a trailing space is added. The distance views stay
            // hidden when there is no distance.
            if (poi.city != null) {
                poiCityTextView.setText(poi.city);
                if (!distance.equals("")) {
                    distance = " - " + distance + " ";
                    poiDistanceTextView.setText(distance);
                    poiDistanceTextView.setVisibility(View.VISIBLE);
                    itemDistanceLabelTextView.setVisibility(View.VISIBLE);
                }
            } else if (!distance.equals("")) {
                distance += " ";
                poiDistanceTextView.setText(distance);
                poiDistanceTextView.setVisibility(View.VISIBLE);
                itemDistanceLabelTextView.setVisibility(View.VISIBLE);
            }

            // Rating is printed as part of every full refresh, so the summary and the user's bar
            // match the freshly parsed totals.
            printRating();

            // The phone action looks enabled and becomes clickable when either number is
            // non-empty. A tap dials phone1 if set, otherwise phone2. ACTION_DIAL only opens the
            // dialer with the number filled in.
            if ((poi.phone1 != null && !poi.phone1.equals("")) || (poi.phone2 != null && !poi.phone2.equals(""))) {
                phoneConstraintLayout.setAlpha(1f);
                phoneConstraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Analytics.sendStat("poi", poi.id, "phone", poi.premium() ? "premium" : null);

                        String phone = "";
                        if (poi.phone1 != null && !poi.phone1.equals("")) {
                            phone = poi.phone1;
                        } else if (poi.phone2 != null && !poi.phone2.equals("")) {
                            phone = poi.phone2;
                        }
                        if (!phone.equals("")) {
                            Intent mobileIntent = new Intent(Intent.ACTION_DIAL);
                            mobileIntent.setData(Uri.parse("tel:" + phone));
                            startActivity(mobileIntent);
                        }
                    }
                });
            } else {
                // With no number, the action is dimmed to half opacity and its listener is
                // removed.
                phoneConstraintLayout.setAlpha(0.5f);
                phoneConstraintLayout.setOnClickListener(null);
            }

            // The route action posts a TraceEvent carrying this poi before dismissing the parent
            // sheet.
            goConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new TraceEvent(poi));
                    ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.dismiss();
                    }
                }
            });

            // The static context fields are set before the events are posted. The sheet is
            // dismissed between the context event and the map event.
            mapConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.contextFragment = thisFragment;
                    MainActivity.contextFragmentTag = TAG;
                    EventBus.getDefault().post(new ContextModalCallback(poi.shortName, "PoiFragmentContext"));
                    ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                    if (parentFragment != null) {
                        parentFragment.dismiss();
                    }
                    EventBus.getDefault().post(new OnMapEvent(poi));
                }
            });

            // The initial icon is set as a background. The result of the favourite request in
            // fav() replaces the same background, so only one heart is shown.
            if (poi.fav) {
                poiFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
            } else {
                poiFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);
            }

            // Each tap passes the current poi to fav, which flips its fav flag before sending the
            // request.
            poiFavImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fav(poi);
                }
            });

            // The web action is enabled only for a non-empty url. Any exception from parsing the
            // url or starting the activity is caught and printed, so a bad link does not crash the
            // screen.
            if (poi.url != null && !poi.url.equals("")) {
                wwwConstraintLayout.setAlpha(1f);
                wwwConstraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.sendStat("poi", poi.id, "url", poi.premium() ? "premium" : null);
                        try {
                            Uri webpage = Uri.parse(poi.url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(webpage);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                wwwConstraintLayout.setAlpha(0.5f);
                wwwConstraintLayout.setOnClickListener(null);
            }

            // The facilities block becomes visible when details exist. Each facility switches to a
            // green check only when its flag is true, and null or false flags keep the layout's
            // default icon.
            if (poi.details != null) {
                infoLinearLayout.setVisibility(View.VISIBLE);

                // The places count is shown only when present, converted with Integer.toString.
                if (poi.details.places != null) {
                    String places = Integer.toString(poi.details.places);
                    placesValueTextView.setText(places);
                }

                if (poi.details.isElectricity != null && poi.details.isElectricity) {
                    electricityImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    electricityImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isWater != null && poi.details.isWater) {
                    waterImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    waterImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isSanitary != null && poi.details.isSanitary) {
                    sanitaryImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    sanitaryImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isShowers != null && poi.details.isShowers) {
                    showersImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    showersImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isRestaurant != null && poi.details.isRestaurant) {
                    restaurantImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    restaurantImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isAccommodation != null && poi.details.isAccommodation) {
                    accommodationImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    accommodationImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isCamping != null && poi.details.isCamping) {
                    campingImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    campingImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isSlip != null && poi.details.isSlip) {
                    slipImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    slipImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isWifi != null && poi.details.isWifi) {
                    wifiImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    wifiImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }

                if (poi.details.isGroceryShop != null && poi.details.isGroceryShop) {
                    groceryShopImageView.setImageResource(R.drawable.check_circle_full_green_500);
                    groceryShopImageView.setColorFilter(getActivity().getColor(R.color.green_500));
                }
            }

            // The opening hours block is shown when at least one day was parsed. Days 1 to 7 fill
            // rows day1 to day7, and any day missing from the map shows the closed text.
            if (poi.hours.size() > 0) {
                hoursLinearLayout.setVisibility(View.VISIBLE);
                if (poi.hours.get(1) != null) {
                    String hours = getHours(poi.hours.get(1));
                    hours = " " + hours;
                    day1ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day1ValueTextView.setText(hours);
                }

                if (poi.hours.get(2) != null) {
                    String hours = getHours(poi.hours.get(2));
                    hours = " " + hours;
                    day2ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day2ValueTextView.setText(hours);
                }

                if (poi.hours.get(3) != null) {
                    String hours = getHours(poi.hours.get(3));
                    hours = " " + hours;
                    day3ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day3ValueTextView.setText(hours);
                }

                if (poi.hours.get(4) != null) {
                    String hours = getHours(poi.hours.get(4));
                    hours = " " + hours;
                    day4ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day4ValueTextView.setText(hours);
                }

                if (poi.hours.get(5) != null) {
                    String hours = getHours(poi.hours.get(5));
                    hours = " " + hours;
                    day5ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day5ValueTextView.setText(hours);
                }

                if (poi.hours.get(6) != null) {
                    String hours = getHours(poi.hours.get(6));
                    hours = " " + hours;
                    day6ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day6ValueTextView.setText(hours);
                }

                if (poi.hours.get(7) != null) {
                    String hours = getHours(poi.hours.get(7));
                    hours = " " + hours;
                    day7ValueTextView.setText(hours);
                } else {
                    String hours = " " + getString(R.string.poi_details_info_closed);
                    day7ValueTextView.setText(hours);
                }

                // Calendar numbers Sunday as 1, so today's row is found by comparing with the
                // named constants. Monday bolds row 1 and Sunday bolds row 7, which matches hours
                // keys 1 to 7 running from Monday to Sunday.
                int dayOfTheWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (dayOfTheWeek == Calendar.MONDAY) {
                    day1TextView.setTypeface(day1TextView.getTypeface(), Typeface.BOLD);
                    day1ValueTextView.setTypeface(day1ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.TUESDAY) {
                    day2TextView.setTypeface(day2TextView.getTypeface(), Typeface.BOLD);
                    day2ValueTextView.setTypeface(day2ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.WEDNESDAY) {
                    day3TextView.setTypeface(day3TextView.getTypeface(), Typeface.BOLD);
                    day3ValueTextView.setTypeface(day3ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.THURSDAY) {
                    day4TextView.setTypeface(day4TextView.getTypeface(), Typeface.BOLD);
                    day4ValueTextView.setTypeface(day4ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.FRIDAY) {
                    day5TextView.setTypeface(day5TextView.getTypeface(), Typeface.BOLD);
                    day5ValueTextView.setTypeface(day5ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.SATURDAY) {
                    day6TextView.setTypeface(day6TextView.getTypeface(), Typeface.BOLD);
                    day6ValueTextView.setTypeface(day6ValueTextView.getTypeface(), Typeface.BOLD);
                } else if (dayOfTheWeek == Calendar.SUNDAY) {
                    day7TextView.setTypeface(day7TextView.getTypeface(), Typeface.BOLD);
                    day7ValueTextView.setTypeface(day7ValueTextView.getTypeface(), Typeface.BOLD);
                }
            }

            // The description section stays hidden for null or empty text.
            if (poi.description != null && !poi.description.equals("")) {
                descriptionConstraintLayout.setVisibility(View.VISIBLE);
                descriptionTextView.setText(poi.description);
            }

            // Each related slider is shown only when its list from getDataRest is non-empty.
            if (events.size() > 0) {
                printEvents();
            }

            if (pois.size() > 0) {
                printPois();
            }
        }
    }

    /**
     * Both values are seconds since midnight. For example, 30600 gives 8 hours and (30600 - 28800)
     * / 60 = 30 minutes, and 72000 gives 20:00, so the result is "8:30 - 20:00". Minutes are
     * padded to two digits and hours are not. Seconds left over are dropped by the integer
     * division.
     */
    public String getHours(Integer[] openingClosing) {
        String hours = "";
        int openHour = (openingClosing[0] / 60) / 60;
        int openMinutes = (int) Math.round((double) (openingClosing[0] - (openHour * 60 * 60))) / 60;
        int closeHour = (openingClosing[1] / 60) / 60;
        int closeMinutes = (int) Math.round((double) (openingClosing[1] - (closeHour * 60 * 60))) / 60;
        String openHourS = Integer.toString(openHour);
        String closeHourS = Integer.toString(closeHour);
        String openMinutesS = (openMinutes < 10) ? ("0" + Integer.toString(openMinutes)) : Integer.toString(openMinutes);
        String closeMinutesS = (closeMinutes < 10) ? ("0" + Integer.toString(closeMinutes)) : Integer.toString(closeMinutes);
        hours = openHourS + ":" + openMinutesS + " - " + closeHourS + ":" + closeMinutesS;
        return hours;
    }

    /**
     * favInt is the requested new state, 1 to add and 0 to remove. poi.fav is flipped before the
     * request is sent, and the icon changes only once the server confirms.
     */
    public void fav(Poi poi) {
        if (getActivity() != null) {
            int poiId = poi.id;
            int favInt = !poi.fav ? 1 : 0;
            poi.fav = !poi.fav;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(poiId));
            params.put("fav", Integer.toString(favInt));

            // Uses put rather than add for the parameters. The loader covers the screen until the
            // response arrives.
            RestClient.post("favourite_poi", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                    Boolean result;
                    // The loader is hidden first in every onSuccess, so a non-200 status leaves
                    // the screen usable with no alert.
                    toggleLoader(false, false);
                    if (statusCode == 200) {
                        try {
                            result = res.getBoolean("result");
                            if (result) {
                                // The Realm instance obtained here is closed once the cache is updated.
                                Realm realm = Realm.getDefaultInstance();
                                RealmResults query = realm.where(RMPoi.class)
                                        .equalTo("id", poiId)
                                        .findAll();
                                // The cached record is updated only when the point already
                                // exists in Realm. The icon and the map reload event are updated
                                // either way.
                                if (query.size() > 0 && query.get(0) != null) {
                                    realm.beginTransaction();
                                    RMPoi rmPoi = ((RMPoi) query.get(0));
                                    // The cached flag takes the requested state from favInt, not
                                    // from poi.fav, which a later tap may already have flipped
                                    // again.
                                    rmPoi.fav = favInt > 0 ? true : false;
                                    realm.insertOrUpdate(rmPoi);
                                    realm.commitTransaction();
                                }
                                realm.close();

                                // The icon is set from the confirmed state, matching the one shown
                                // at the start of printPoi.
                                if (getActivity() != null) {
                                    if (favInt > 0) {
                                        poiFavImageView.setBackgroundResource(R.drawable.heart_big_white_closed);
                                    } else {
                                        poiFavImageView.setBackgroundResource(R.drawable.heart_big_white_open);
                                    }
                                }
                                // Posted after each confirmed change, whether or not a cached
                                // record existed.
                                EventBus.getDefault().post(new LoadToMapEvent("poi"));
                            } else {
                                // A false result or bad JSON shows the favourite error alert.
                                // poi.fav keeps its flipped value in those cases.
                                if (getActivity() != null) {
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_fav_error), 1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.poi_fav_error), 1);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Transport and server failures hide the loader and show the generic REST
                    // error. The JSON error variant below is routed to this one.
                    toggleLoader(false, false);
                    if (getActivity() != null) {
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }

                @Override
                public void onStart() {
                    toggleLoader(true, true);
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }

    /**
     * Runs after each image download. With three URLs, the first arrival shows "1/1", and the page
     * counter grows as more arrive. The counter text is hidden for a single image.
     */
    public void checkImagesDownload() {
        images.clear();
        for (Map.Entry<Integer, Bitmap> image : tmpImages.entrySet()) {
            images.add(image.getValue());
        }
        if(images.size() > 0) {
            poiSliderViewPager.setVisibility(View.VISIBLE);
            if (images.size() > 1) {
                poiSliderTextView.setVisibility(View.VISIBLE);
            }
            // A new adapter is created on every call, so each arrival replaces the slider content
            // with the current list.
            SliderPoiAdapter sliderAdapter = new SliderPoiAdapter(getActivity(), images);
            poiSliderViewPager.setAdapter(sliderAdapter);

            String text = "1/" + String.valueOf(images.size());
            poiSliderTextView.setText(text);

            poiSliderViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                // The counter is updated only when scrolling settles, using the current item plus
                // one over the image count, for example "2/3".
                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        String text = String.valueOf(poiSliderViewPager.getCurrentItem() + 1) + "/" + String.valueOf(images.size());
                        poiSliderTextView.setText(text);
                    }
                }
            });

            // The static header image is hidden once at least one slide exists. The gallery below
            // reuses the same bitmaps with adapter mode 0.
            poiImageView.setVisibility(View.INVISIBLE);

            galleryConstraintLayout.setVisibility(View.VISIBLE);
            galleryViewPager.setVisibility(View.VISIBLE);
            galleryViewPager.setAdapter(new MultiViewSliderAdapter(getActivity(), images, 0));
        }
    }

    /**
     * The events slider uses the adapter constructor that takes the list followed by 3.
     */
    public void printEvents() {
        eventsConstraintLayout.setVisibility(View.VISIBLE);
        eventsViewPager.setAdapter(new MultiViewSliderAdapter(getActivity(), events, 3));
    }

    /**
     * The related points slider uses the constructor form with the mode 2 before the list.
     */
    public void printPois() {
        poisConstraintLayout.setVisibility(View.VISIBLE);
        poisViewPager.setAdapter(new MultiViewSliderAdapter(getActivity(), 2, pois));
    }

    /**
     * Receives deep-detail requests only between onStart and onStop. A poi with an option opens a
     * new details fragment for that poi, and an event with an option opens the event details. Both
     * replace this child of the parent sheet, and the new poi screen is never a map screen.
     */
    @Subscribe
    public void onDeepDetailsEvent(DeepDetailsEvent event) {
        if (event.poi != null && event.option != null) { //Deep details on Poi item
            Bundle bundle = new Bundle();
            bundle.putInt("id", event.poi.id);
            if (getActivity() != null) {
                ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if (parentFragment != null) {
                    parentFragment.replaceChildFragment(new PoiDetailsFragment(event.poi.id.intValue(), false), "PoiDetailsFragment");
                }
            }
        } else if (event.event != null && event.option != null) {
            if (getActivity() != null) {
                ChooseBottomSheetDialogFragment parentFragment = ((ChooseBottomSheetDialogFragment) getParentFragment());
                if (parentFragment != null) {
                    parentFragment.replaceChildFragment(new EventsDetailsFragment(event.event.id, false), "EventsDetailsFragment");
                }
            }
        }
    }

    /**
     * Registration follows the visible lifecycle, so deep-detail events posted while the fragment
     * is stopped do not reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before the superclass stops the fragment, pairing each registration in
        // onStart with exactly one removal.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}

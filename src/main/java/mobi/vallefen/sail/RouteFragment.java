/*
 * Bottom-sheet screen for building a sailing route of up to five points, fetching a water route
 * for it from the REST API, drawing it on a map and previewing it as a camera fly-along. The
 * static points list and the index-aligned pointsNames list hold the route slots, where a null
 * slot is unset and a null first slot is filled in from the current location. Edits arrive as
 * EventBus events from the list rows and the location picker; each chosen coordinate is snapped
 * through checkCoords, then getRoute fills lines with one geometry per leg, and reload redraws the
 * map, updates the summary and buttons and persists the slots to Realm. Map layer methods poll
 * until the style has loaded, and the preview flattens lines into linePoints and steps the camera
 * through them.
 */
package mobi.vallefen.sail;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import cz.msebera.android.httpclient.Header;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.adapters.RouteAdapter;
import mobi.vallefen.callbacks.LocationPickerCallbackEvent;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.callbacks.RouteItemEvent;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Calcs;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.realmObjects.RMBoatSpeeds;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMRoutePoints;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteFragment extends BottomSheetDialogFragment {
    public static final String TAG = "RouteFragment";
    /**
     * Route slots shared through a static field and replaced with a new list in onCreate. Each
     * entry is a waypoint, or null for a slot not yet chosen; a null at index 0 is replaced by the
     * current location when routing, drawing or saving. Index i always pairs with pointsNames
     * index i, so every insert, remove or reverse is mirrored on both lists.
     */
    public static ArrayList<Location> points = new ArrayList<>();
    public MapboxMap mapboxMap;
    View rootView;
    Context contextThemeWrapper;
    LayoutInflater localInflater;
    boolean mapReady = false;
    LinearLayout rootLinearLayout;
    ImageButton reverseImageButton;
    Button addPointButton, startRouteButton;
    RecyclerView routeRecyclerView;
    ConstraintLayout loaderConstraintLayout, errorConstraintLayout;
    TextView errorHeaderTextView;
    Button errorRefreshButton;
    ConstraintLayout routeConstraintLayout;

    LinearLayoutManager layoutManager;
    RouteAdapter routeAdapter;
    MapView mapView;
    LinearLayout statsLinearLayout;
    TextView distanceTextView, timeTextView;
    ImageView routeBoatImageView, meImageView;
    RelativeLayout buttonsRelativeLayout;
    ConstraintLayout previewConstraintLayout;
    RelativeLayout buttonsPreviewRelativeLayout;
    SeekBar progressSeekBar;
    /**
     * One reduced geometry per leg, where leg i runs from slot i to slot i+1. The route counts as
     * current only while its size equals points.size() - 1; loadLinesToMap, expandSummaryBox and
     * checkSetButton all test that equality before using it.
     */
    ArrayList<LineString> lines = new ArrayList<>();
    /**
     * Filled from the "raw" key of each route leg in parallel with lines and cleared whenever
     * lines is.
     */
    ArrayList<LineString> linesRaw = new ArrayList<>();
    /**
     * Display names for the slots, replaced by the names the server returns; an empty string means
     * no name.
     */
    ArrayList<String> pointsNames = new ArrayList<>();
    /**
     * Indexes into linePoints at which each leg after the first begins, used to place leg markers
     * along the preview seek bar.
     */
    ArrayList<Integer> middlePointsIndexes = new ArrayList<>();
    /**
     * Marker views added to previewConstraintLayout for the seek bar; they are detached and the
     * list replaced before each rebuild and when the preview closes, so they never pile up.
     */
    ArrayList<ImageView> middlePointsImages = new ArrayList<>();
    ImageButton playImageButton;
    Button restartButton, closeButton, close2Button;
    /**
     * Checked by animateLine before every step; set by pause, seeking and closing the preview so
     * the callback chain ends at its next step.
     */
    boolean stopAnimation = false;
    /**
     * Every vertex of every leg in route order, each carrying the bearing towards the next vertex;
     * seek bar progress is an index into this list.
     */
    ArrayList<Location> linePoints = new ArrayList<>();
    /**
     * Camera bearing in degrees that animateLine turns step by step towards each point's bearing.
     */
    double cameraHeading = 0;
    /**
     * Index of the point the preview last moved to, so play resumes from it and seeking sets it.
     */
    int cameraIndex = 0;
    /**
     * True while the animation chain runs; used to switch play and pause and to decide how restart
     * acts.
     */
    boolean animating = false;
    /**
     * Set by restart while an animation runs; the next finished step clears it and starts over
     * from index 0.
     */
    boolean reloadAnimation = false;
    /**
     * Coordinates and slot of the last checkCoords request, kept so the error view's refresh
     * button can repeat it.
     */
    double lastLatitude, lastLongitude;
    int lastPosition;
    SharedPreferences sharedPreferences;
    /**
     * Interval between retries of the map layer methods while the style has not finished loading.
     */
    int mapDelayInMilliseconds = 500;
    /**
     * Which request the error view's refresh retries: 1 repeats checkCoords with the last
     * coordinates, any other value repeats getRoute.
     */
    int lastActionId = 0;

    /**
     * Registers for events, seeds the list with two blank rows for start and destination, and
     * empties the shared slots; initMap may restore them from Realm later. The subscription is
     * dropped in onDestroy, so event handlers can run even while no view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        if (getActivity() != null){
            Mapbox.getInstance(getActivity(), "");
        }
        // The two blank rows stay until printItems first runs with non-empty slots, since
        // printItems skips clearing when points is empty.
        routeAdapter = new RouteAdapter(getContext());
        routeAdapter.addItem(null,"");
        routeAdapter.addItem(null,"");
        points = new ArrayList<>();
        // Polls until a current location is known and then refreshes the list once.
        checkCurrentLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates through a themed context so the layout uses the app theme whatever the host
        // dialog's theme is.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_route, container, false);

        if (getActivity() != null) {
            // Needed by expandSummaryBox for units and boat type; stays null if there is no
            // activity yet.
            sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);

        reverseImageButton = rootView.findViewById(R.id.reverseImageButton);

        addPointButton = rootView.findViewById(R.id.addPointButton);
        startRouteButton = rootView.findViewById(R.id.startRouteButton);
        routeRecyclerView = rootView.findViewById(R.id.routeRecyclerView);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        errorConstraintLayout = rootView.findViewById(R.id.errorConstraintLayout);
        errorHeaderTextView = rootView.findViewById(R.id.errorHeaderTextView);
        errorRefreshButton = rootView.findViewById(R.id.errorRefreshButton);

        routeConstraintLayout = rootView.findViewById(R.id.routeConstraintLayout);
        statsLinearLayout = rootView.findViewById(R.id.statsLinearLayout);
        distanceTextView = rootView.findViewById(R.id.distanceTextView);
        timeTextView = rootView.findViewById(R.id.timeTextView);
        routeBoatImageView = rootView.findViewById(R.id.routeBoatImageView);
        meImageView = rootView.findViewById(R.id.meImageView);
        buttonsRelativeLayout = rootView.findViewById(R.id.buttonsRelativeLayout);

        previewConstraintLayout = rootView.findViewById(R.id.previewConstraintLayout);
        buttonsPreviewRelativeLayout = rootView.findViewById(R.id.buttonsPreviewRelativeLayout);
        progressSeekBar = rootView.findViewById(R.id.progressSeekBar);

        playImageButton = rootView.findViewById(R.id.playImageButton);
        restartButton = rootView.findViewById(R.id.restartButton);
        closeButton = rootView.findViewById(R.id.closeButton);
        close2Button = rootView.findViewById(R.id.close2Button);

        layoutManager = new LinearLayoutManager(getContext());
        routeRecyclerView.setLayoutManager(layoutManager);
        routeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        routeRecyclerView.setAdapter(routeAdapter);

        mapView = (MapView) rootView.findViewById(R.id.routeMapView);
        // Registers the map-ready callback; the map itself is only usable inside that callback,
        // which is where mapboxMap gets set.
        initMap();

        mapView.onCreate(savedInstanceState);

        // Reverses the route only when there are at least two slots and none is null, so a start
        // tied to the current location stays first. getRoute runs either way but does nothing
        // unless canRoute holds, and printItems shows the new order.
        reverseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canReverse = true;
                if (points.size() < 2) {
                    canReverse = false;
                }
                for (Location l : points) {
                    if (l == null) {
                        canReverse = false;
                    }
                }
                if (canReverse) {
                    // Both lists are reversed together to keep names aligned with their slots.
                    Collections.reverse(points);
                    Collections.reverse(pointsNames);
                }
                getRoute();
                printItems();

            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });
        // Leaves the preview: stops the animation chain, restores map gestures and the editing
        // list, and clears the flattened points and the seek bar markers so the next preview
        // rebuilds them.
        close2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAnimation = true;
                meImageView.setVisibility(View.GONE);
                mapboxMap.getUiSettings().setAllGesturesEnabled(true);
                previewConstraintLayout.setVisibility(View.GONE);
                buttonsPreviewRelativeLayout.setVisibility(View.GONE);
                routeRecyclerView.setVisibility(View.VISIBLE);
                buttonsRelativeLayout.setVisibility(View.VISIBLE);
                // The camera is fitted only after the list is visible and laid out; the listener
                // removes itself so this runs once.
                routeRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                // re-fit the camera once the list is laid out again
                                routeRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                setCamera();
                            }
                        });
                linePoints = new ArrayList<>();
                for (int i = 0; i < middlePointsImages.size(); i++) {
                    ImageView middlePoint = middlePointsImages.get(i);
                    ViewGroup parent = (ViewGroup) middlePoint.getParent();
                    if (parent != null) {
                        parent.removeView(middlePoint);
                    }
                }
                middlePointsImages = new ArrayList<>();
                middlePointsIndexes = new ArrayList<>();
            }
        });
        // When idle, setRoute rebuilds the preview and starts at index 0; when running, the flag
        // makes the step in flight restart from 0 once its ease finishes, avoiding a second
        // animation chain.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meImageView.setVisibility(View.GONE);
                if (!animating) {
                    setRoute();
                } else {
                    reloadAnimation = true;
                }
            }
        });
        // Toggles the preview; resuming continues from cameraIndex. When the index has reached the
        // last point it wraps to 0, so with 50 points an index of 49 restarts from the beginning.
        playImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meImageView.setVisibility(View.GONE);
                if (animating) {
                    stopAnimation = true;
                } else {
                    stopAnimation = false;

                    if (cameraIndex >= linePoints.size() - 1) {
                        cameraIndex = 0;
                    }
                    animateLine(cameraIndex);
                }
            }
        });
        // Only user drags act here; setProgress calls from animateLine report fromUser false and
        // are ignored. A drag stops the animation and jumps the camera to that point with its
        // bearing, and cameraIndex is updated so play resumes from the dragged position.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (getActivity() != null) {
                        stopAnimation = true;
                        meImageView.setVisibility(View.GONE);
                        playImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
                        animating = false;

                        // Progress can run one past the last index only if the seek bar max and
                        // linePoints disagree; the bounds check keeps get from failing then.
                        if (progress < linePoints.size()) {
                            if (linePoints.get(progress) != null) {
                                Location location = linePoints.get(progress);
                                cameraHeading = location.getBearing();
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .zoom(13.0)
                                        .tilt(40.0)
                                        .bearing(cameraHeading)
                                        .target(new LatLng(location))
                                        .build();
                                mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                                cameraIndex = progress;
                                meImageView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The sheet content is sized to the full window height.
        ViewGroup.LayoutParams rootLinearLayoutParam = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (rootLinearLayoutParam != null) {
            rootLinearLayoutParam.height = height;
        }
        rootLinearLayout.setLayoutParams(rootLinearLayoutParam);

        // The loader sits 60 dp below the top and is shortened by the same amount so it covers the
        // rest of the sheet; the empty click listener swallows taps so the list behind cannot be
        // used while loading.
        CoordinatorLayout.LayoutParams loaderConstraintLayoutParam = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int heightLoader = Pop.getWindowHeight(getContext());
        if (loaderConstraintLayoutParam != null) {
            loaderConstraintLayoutParam.height = heightLoader - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderConstraintLayoutParam.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderConstraintLayoutParam);
        loaderConstraintLayout.setOnClickListener(view -> { });

        CoordinatorLayout.LayoutParams errorConstraintLayoutParam = (CoordinatorLayout.LayoutParams) errorConstraintLayout.getLayoutParams();
        if (loaderConstraintLayoutParam != null) {
            loaderConstraintLayoutParam.height = heightLoader - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderConstraintLayoutParam.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        errorConstraintLayout.setLayoutParams(loaderConstraintLayoutParam);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets up the map once it is ready and keeps the bottom sheet from dragging while the map is
     * touched.
     */
    public void initMap() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap MapboxMap) {
                // From here on other methods use mapboxMap without a null check, so they must only
                // run after this callback.
                mapboxMap = MapboxMap;
                // The style loads asynchronously, so getStyle() stays null for a while; that is
                // why each load method below polls.
                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailing.example/styles/osm-bright/style.json"));
                mapReady = true;
                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setAttributionEnabled(false);

                // Saved slots are restored only when this fragment has none yet.
                RealmResults<RMRoutePoints> r_route = Realm.getDefaultInstance().where(RMRoutePoints.class).sort("lp", Sort.ASCENDING).findAll();
                // With no saved rows, or when the last saved lp is below 1, the empty slot list is
                // saved, which wipes the stored route. Otherwise the slots are rebuilt from the
                // rows in lp order.
                if (points.size() == 0){
                    if (r_route.size() >0 ){
                        RMRoutePoints last_point = r_route.last();
                        if (last_point!= null) {
                            if (last_point.realmGet$lp() < 1){
                                save();
                            }else{
                                RMRoutePoints first_point = r_route.first();
                                if (first_point!= null) {
                                    // save writes lp as the slot index and skips a null start when
                                    // no current location is known, so a first lp above 0 means
                                    // the start slot was not stored; a null placeholder is put
                                    // back in front. Example: rows with lp 1 and 2 give points
                                    // [null, A, B].
                                    if (first_point.realmGet$lp() > 0){
                                        points.add(null);
                                        pointsNames.add("");
                                    }
                                }
                                for (RMRoutePoints r : r_route){
                                    Location location = new Location("");
                                    location.setLongitude(r.realmGet$longitude());
                                    location.setLatitude(r.realmGet$latitude());
                                    points.add(location);
                                    pointsNames.add(r.realmGet$name());

                                    // Leg geometries are restored only when the start slot was
                                    // stored, since only then does row i hold leg i; otherwise
                                    // lines stays empty and the route must be fetched again.
                                    if (first_point!= null) {
                                        if (first_point.realmGet$lp() == 0) {
                                            String hex_line = r.realmGet$line();
                                            if (hex_line != null) {
                                                // save writes each line with toString, which for a
                                                // JTS geometry is its WKT text, so the stored value
                                                // is parsed back here.
                                                WKTReader wktReader = new WKTReader();
                                                Geometry geom = null;
                                                try {
                                                    geom = wktReader.read(hex_line);
                                                    lines.add((LineString) geom);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                                printItems();
                            }
                        }else{
                            save();
                        }
                    }else{
                        save();
                    }
                }
                // Each load method polls on its own if the style is not ready yet; the UI updates
                // after them do not need the style.
                loadMapData();
                loadMeToMap();
                loadPointsToMap();
                loadLinesToMap();
                expandNavBox();
                checkSetButton();
                checkAddButton();
                expandSummaryBox();
            }
        });
        // While a finger is down on the map the bottom sheet is not draggable, so panning the map
        // does not also drag the sheet; dragging is re-enabled on release.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Keep the bottom sheet still while the map is being dragged.
                        RouteBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        RouteBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(true);
                        break;
                }

                // Handle MapView's touch events.
                return v.onTouchEvent(event);
            }
        });
    }

    /**
     * Sizes the slot list for its row count: 125 dp for two slots, 185 dp for three or more. With
     * fewer than two slots the height is left as it is.
     */
    public void expandNavBox() {
        ConstraintLayout.LayoutParams params = ((ConstraintLayout.LayoutParams) routeRecyclerView.getLayoutParams());
        if (getActivity() != null) {
            if (points.size() == 2) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics());
                routeRecyclerView.setLayoutParams(params);
            }
            if (points.size() >= 3) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 185, getResources().getDisplayMetrics());
                routeRecyclerView.setLayoutParams(params);
            }
        }
    }

    /**
     * Tag 0 (set by checkSetButton) opens the preview; any other tag saves the route and starts
     * sailing it. The cast assumes the tag was already set, which checkSetButton does when the map
     * becomes ready.
     */
    public void setRoute() {
        if ((Integer)startRouteButton.getTag() == 0) {
            // Gestures are off during the preview so the user cannot fight the scripted camera.
            mapboxMap.getUiSettings().setAllGesturesEnabled(false);
            routeRecyclerView.setVisibility(View.GONE);
            buttonsRelativeLayout.setVisibility(View.GONE);
            previewConstraintLayout.setVisibility(View.VISIBLE);
            buttonsPreviewRelativeLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < middlePointsImages.size(); i++) {
                ImageView middlePoint = middlePointsImages.get(i);
                ViewGroup parent = (ViewGroup) middlePoint.getParent();
                if (parent != null) {
                    parent.removeView(middlePoint);
                }
            }
            middlePointsImages = new ArrayList<>();
            middlePointsIndexes = new ArrayList<>();

            // Flattens all legs into one point list, recording where each leg after the first
            // begins. Example: legs of 4 and 3 vertices give 7 points and middle index [4].
            linePoints = new ArrayList<>();
            for (LineString l : lines) {
                if (linePoints.size() > 0){
                    middlePointsIndexes.add(linePoints.size());
                }
                if (l != null) {
                    for (int i = 0; i < l.getNumPoints(); i++) {
                        Location location = new Location("");
                        location.setLatitude(l.getPointN(i).getY());
                        location.setLongitude(l.getPointN(i).getX());
                        linePoints.add(location);
                    }
                }
            }

            // The seek bar runs from 0 to the last point index.
            progressSeekBar.setMax(linePoints.size() - 1);
            progressSeekBar.setProgress(0);

            // Replaces each point with a copy carrying the bearing towards the next point; add
            // then remove at the same index acts as a set. The loop stops at size - 2, so with 7
            // points indexes 0 to 4 get bearings and the last two keep the default bearing of a
            // new Location.
            for (int i = 0; i < linePoints.size() - 2; i++){
                double bearing = Calcs.getBearingBetweenTwoPoints(linePoints.get(i), linePoints.get(i+1));
                Location newPoint = new Location("");
                newPoint.setLatitude(linePoints.get(i).getLatitude());
                newPoint.setLongitude(linePoints.get(i).getLongitude());
                newPoint.setAltitude(linePoints.get(i).getAltitude());
                newPoint.setAccuracy(linePoints.get(i).getAccuracy());
                newPoint.setBearing((float) bearing);
                newPoint.setSpeed(linePoints.get(i).getSpeed());
                newPoint.setTime(linePoints.get(i).getTime());
                linePoints.add(i, newPoint);
                linePoints.remove(i+1);
            }

            // Seek bar markers need its measured width, which is known only after the just-shown
            // preview layout has been laid out; the listener removes itself so markers are added
            // once.
            progressSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            progressSeekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // A marker's left margin is 28 px plus its share of the usable width.
                            // Example: a 559 px seek bar gives 559 - 59 - 28 = 472, and middle
                            // index 4 of 7 points gives 472 * 4 / 7 = 269.7, so the margin is 297
                            // px.
                            float progressSeekBarWidth = progressSeekBar.getWidth() - 59;
                            for (Integer i : middlePointsIndexes){
                                float progress = (progressSeekBarWidth - 28);
                                float start = (progress * i) / linePoints.size();
                                ImageView imageView = new ImageView(getActivity());
                                imageView.setImageResource(R.drawable.ic_orange_donut);
                                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(Pop.dpToPx(12, getResources().getDisplayMetrics()), Pop.dpToPx(12, getResources().getDisplayMetrics()));
                                params.topToTop = R.id.previewConstraintLayout;
                                params.startToEnd = R.id.startImageView;
                                params.topMargin = Pop.dpToPx(7, getResources().getDisplayMetrics());
                                params.leftMargin = (int) (start + 28);
                                imageView.setLayoutParams(params);
                                previewConstraintLayout.addView(imageView);
                                middlePointsImages.add(imageView);
                            }

                            // Points the camera at the first point with its bearing and starts the
                            // animation chain from index 0.
                            if (linePoints.size() > 0) {
                                if (linePoints.get(0) != null) {
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .tilt(40.0)
                                            .bearing(linePoints.get(0).getBearing())
                                            .target(new LatLng(linePoints.get(0)))
                                            .build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    stopAnimation = false;
                                    animateLine(0);
                                }
                            }
                        }
                    });
        } else {
            // The route is saved before Sailing starts it, then the screen navigates back.
            save();
            Sailing.getInstance().startRoute(getContext());
            EventBus.getDefault().post(new NavigateBackCallback());
        }
    }

    /**
     * Adds the danger-area and home overlays to the map once its style has loaded, retrying on a
     * timer until then. Each group of sources is added only when absent, so repeated calls do not
     * add duplicate sources or layers.
     */
    public void loadMapData() {
        RealmResults<RMDangerArea> r_danger_areas = Realm.getDefaultInstance().where(RMDangerArea.class).findAll();

        if (mapboxMap.getStyle() == null) {
            // The timer fires on a background thread, so the retry hops back to the UI thread
            // before touching the map.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadMapData();
                        });
                    }
                }
            }, mapDelayInMilliseconds);
        } else {
            if (mapboxMap.getStyle().getSource("areas-0") == null && mapboxMap.getStyle().getSource("areas-1") == null && mapboxMap.getStyle().getSource("areas-2") == null) {
                List<Feature> features0 = new ArrayList<>();
                List<Feature> features1 = new ArrayList<>();
                List<Feature> features2 = new ArrayList<>();
                // Areas are split by type into three sources: type 1 and type 2 get their own, and
                // any other type goes to the first. Each feature keeps its id and type as string
                // properties.
                for (RMDangerArea r : r_danger_areas) {
                    Polygon polygon = (Polygon) Pop.getArealVectorObject(r.realmGet$area())[0];
                    Feature feature = Feature.fromGeometry(polygon);
                    feature.addStringProperty("id", Integer.toString(r.realmGet$id()));
                    feature.addStringProperty("type", Integer.toString(r.realmGet$type()));
                    switch (r.realmGet$type()) {
                        case 1:
                            features1.add(feature);
                            break;
                        case 2:
                            features2.add(feature);
                            break;
                        default:
                            features0.add(feature);
                            break;
                    }
                }
                FeatureCollection featureCollection0 = FeatureCollection.fromFeatures(features0.toArray(new Feature[features0.size()]));
                FeatureCollection featureCollection1 = FeatureCollection.fromFeatures(features1.toArray(new Feature[features1.size()]));
                FeatureCollection featureCollection2 = FeatureCollection.fromFeatures(features2.toArray(new Feature[features2.size()]));

                GeoJsonSource geoJsonSource0 = new GeoJsonSource("areas-0", featureCollection0);
                mapboxMap.getStyle().addSource(geoJsonSource0);

                FillLayer js0 = new FillLayer("areas-0", "areas-0");
                js0.setProperties(
                        fillColor(Color.rgb(255, 0, 0)),
                        fillOpacity(0.40f)
                );
                // Area fills are hidden below zoom 7.
                js0.setMinZoom(7.0f);
                mapboxMap.getStyle().addLayer(js0);

                GeoJsonSource geoJsonSource1 = new GeoJsonSource("areas-1", featureCollection1);
                mapboxMap.getStyle().addSource(geoJsonSource1);

                FillLayer js1 = new FillLayer("areas-1", "areas-1");
                js1.setProperties(
                        fillColor(Color.rgb(120, 120, 0)),
                        fillOpacity(0.60f)
                );
                js1.setMinZoom(7.0f);
                mapboxMap.getStyle().addLayer(js1);

                GeoJsonSource geoJsonSource2 = new GeoJsonSource("areas-2", featureCollection2);
                mapboxMap.getStyle().addSource(geoJsonSource2);

                FillLayer js2 = new FillLayer("areas-2", "areas-2");
                js2.setProperties(
                        fillColor(Color.rgb(32, 158, 0)),
                        fillOpacity(0.20f)
                );
                js2.setMinZoom(7.0f);
                mapboxMap.getStyle().addLayer(js2);
            }

            // The home marker is added once a home location exists; its icon is drawn raised by 14
            // px.
            if (Sailing.getInstance().homeLocation != null && mapboxMap.getStyle().getSource("homeLocation") == null) {
                GeoJsonSource geoJsonSource2 = new GeoJsonSource("homeLocation", Point.fromLngLat(Sailing.getInstance().homeLocation.getLongitude(), Sailing.getInstance().homeLocation.getLatitude()).toJson());
                mapboxMap.getStyle().addSource(geoJsonSource2);

                SymbolLayer symbolLayer2;
                if (mapboxMap.getStyle().getImage("homeLocation") == null) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_marker_map);
                    mapboxMap.getStyle().addImage("homeLocation", icon);
                }
                symbolLayer2 = new SymbolLayer("homeLocation", "homeLocation");
                symbolLayer2.setProperties(
                        iconImage("homeLocation"),
                        iconAllowOverlap(true),
                        iconOffset(Expression.literal(new float[]{0, -14}))
                );
                mapboxMap.getStyle().addLayer(symbolLayer2);
            }

            // User-reported areas get two sources: a point per area with its details for the alert
            // icon, and its circle polygon for the fill.
            if (mapboxMap.getStyle().getSource("usersAreasSymbols") == null && mapboxMap.getStyle().getSource("usersAreasCircles") == null) {
                List<Feature> features1 = new ArrayList<>();
                List<Feature> features2 = new ArrayList<>();
                for (UserDangerArea u : Sailing.getInstance().userDangerAreas) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(u.longitude, u.latitude));
                    feature.addStringProperty("id", Integer.toString(u.id));
                    feature.addStringProperty("name", u.name);
                    feature.addStringProperty("description", u.description);
                    feature.addStringProperty("radius", String.valueOf(u.radius));
                    feature.addStringProperty("me", String.valueOf(u.me));
                    feature.addBooleanProperty("canVote", u.canVote);

                    features1.add(feature);

                    features2.add(Feature.fromGeometry(u.circleMapBox));
                }

                FeatureCollection featureCollection1 = FeatureCollection.fromFeatures(features1.toArray(new Feature[features1.size()]));
                GeoJsonSource geoJsonSource1 = new GeoJsonSource("usersAreasSymbols", featureCollection1);
                mapboxMap.getStyle().addSource(geoJsonSource1);

                SymbolLayer js1;
                if (mapboxMap.getStyle().getImage("alert-ico") == null) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_alert_map);
                    mapboxMap.getStyle().addImage("alert-ico", icon);
                }
                js1 = new SymbolLayer("usersAreasSymbols", "usersAreasSymbols");
                js1.setProperties(
                        iconImage("alert-ico"),
                        iconAllowOverlap(true),
                        iconOffset(Expression.literal(new float[]{0, -3})),
                        iconSize(0.6f)
                );
                js1.setMinZoom(7.0f);
                mapboxMap.getStyle().addLayer(js1);

                FeatureCollection featureCollection2 = FeatureCollection.fromFeatures(features2.toArray(new Feature[features2.size()]));
                GeoJsonSource geoJsonSource2 = new GeoJsonSource("usersAreasCircles", featureCollection2);
                mapboxMap.getStyle().addSource(geoJsonSource2);

                FillLayer js2 = new FillLayer("usersAreasCircles", "usersAreasCircles");
                js2.setProperties(
                        fillColor(Color.rgb(255, 0, 0)),
                        fillOpacity(0.40f)
                );
                js2.setMinZoom(7.0f);
                // The circle fill goes under the symbol layer so icons stay on top, which requires
                // the symbol layer to be added first.
                mapboxMap.getStyle().addLayerBelow(js2, "usersAreasSymbols");
            }
        }
    }

    /**
     * Shows the current location as an icon, moving the existing source when present and creating
     * source, image and layer on first use. Nothing is drawn while the location is unknown.
     */
    public void loadMeToMap() {
        if (mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadMeToMap();
                        });
                    }
                }
            }, mapDelayInMilliseconds);
        } else {
            Location location = Sailing.getInstance().currentLocation;
            if (location != null) {
                if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("me") != null) {
                    GeoJsonSource geoJsonSource = mapboxMap.getStyle().getSourceAs("me");
                    if (geoJsonSource != null) {
                        geoJsonSource.setGeoJson(Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                    }
                } else if (mapboxMap.getStyle() != null) {
                    GeoJsonSource geoJsonSource = new GeoJsonSource("me", Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                    mapboxMap.getStyle().addSource(geoJsonSource);
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.me);
                    mapboxMap.getStyle().addImage("me", icon);

                    SymbolLayer symbolLayer = new SymbolLayer("me", "me");
                    symbolLayer.setProperties(
                            iconImage("me"),
                            iconSize(0.3f),
                            iconAllowOverlap(true)
                    );
                    mapboxMap.getStyle().addLayer(symbolLayer);
                }
            }
        }
    }

    /**
     * Redraws the slot markers from scratch on every call so the map matches the current slots,
     * then refits the camera.
     */
    public void loadPointsToMap() {
        if (mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadPointsToMap();
                        });
                    }
                }
            }, mapDelayInMilliseconds);
        } else {
            if (mapboxMap.getStyle() != null) {
                if (mapboxMap.getStyle().getImage("route-point-ico") == null) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_orange_donut);
                    mapboxMap.getStyle().addImage("route-point-ico", icon);
                }
                if (mapboxMap.getStyle().getImage("marker-place") == null) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_place);
                    mapboxMap.getStyle().addImage("marker-place", icon);
                }

                // Layers are removed before their sources, since a source cannot be removed while
                // a layer still uses it.
                if (mapboxMap.getStyle().getLayer("routePoints") != null) {
                    mapboxMap.getStyle().removeLayer("routePoints");
                }
                if (mapboxMap.getStyle().getLayer("routeLastPoint") != null) {
                    mapboxMap.getStyle().removeLayer("routeLastPoint");
                }
                if (mapboxMap.getStyle().getSource("routePoints") != null) {
                    mapboxMap.getStyle().removeSource("routePoints");
                }
                if (mapboxMap.getStyle().getSource("routeLastPoint") != null) {
                    mapboxMap.getStyle().removeSource("routeLastPoint");
                }

                ArrayList<Feature> features = new ArrayList<>();
                ArrayList<Feature> features2 = new ArrayList<>();
                // The last slot goes to the destination layer unless it is the only slot; a null
                // last slot is not drawn. Other null slots are drawn at the current location when
                // it is known. Example: [null, A, B] gives route points {current location, A} and
                // destination {B}.
                for (int i = 0; i < points.size(); i++) {
                    if (i >= points.size() - 1 && points.size() != 1) {
                        if (points.get(i) != null) {
                            Feature feature = Feature.fromGeometry(Point.fromLngLat(points.get(i).getLongitude(), points.get(i).getLatitude()));
                            features2.add(feature);
                        }
                    } else {
                        if (points.get(i) != null) {
                            Feature feature = Feature.fromGeometry(Point.fromLngLat(points.get(i).getLongitude(), points.get(i).getLatitude()));
                            features.add(feature);
                        } else if (Sailing.getInstance().currentLocation != null) {
                            Feature feature = Feature.fromGeometry(Point.fromLngLat(Sailing.getInstance().currentLocation.getLongitude(), Sailing.getInstance().currentLocation.getLatitude()));
                            features.add(feature);
                        }
                    }
                }

                GeoJsonSource geoJsonSource = new GeoJsonSource("routePoints", FeatureCollection.fromFeatures(features));
                mapboxMap.getStyle().addSource(geoJsonSource);

                SymbolLayer symbolLayer = new SymbolLayer("routePoints", "routePoints");
                symbolLayer.setProperties(
                        iconImage("route-point-ico"),
                        iconSize(0.7f),
                        iconOffset(Expression.literal(new float[]{0, 0})),
                        iconAllowOverlap(true)
                );
                mapboxMap.getStyle().addLayer(symbolLayer);

                GeoJsonSource geoJsonSource2 = new GeoJsonSource("routeLastPoint", FeatureCollection.fromFeatures(features2));
                mapboxMap.getStyle().addSource(geoJsonSource2);

                SymbolLayer symbolLayer2 = new SymbolLayer("routeLastPoint", "routeLastPoint");
                symbolLayer2.setProperties(
                        iconImage("marker-place"),
                        iconSize(0.7f),
                        iconOffset(Expression.literal(new float[]{5, -9})),
                        iconAllowOverlap(true)
                );
                mapboxMap.getStyle().addLayer(symbolLayer2);

                setCamera();
            }
        }
    }

    /**
     * Redraws the route line from scratch once the style exists, then refits the camera.
     */
    public void loadLinesToMap() {
        if (mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadLinesToMap();
                        });
                    }
                }
            }, mapDelayInMilliseconds);
        } else {
            if (mapboxMap.getStyle() != null) {
                if (mapboxMap.getStyle().getLayer("routes") != null) {
                    mapboxMap.getStyle().removeLayer("routes");
                }
                if (mapboxMap.getStyle().getSource("routes") != null) {
                    mapboxMap.getStyle().removeSource("routes");
                }
                if (mapboxMap.getStyle().getLayer("routesRaw") != null) {
                    mapboxMap.getStyle().removeLayer("routesRaw");
                }
                if (mapboxMap.getStyle().getSource("routesRaw") != null) {
                    mapboxMap.getStyle().removeSource("routesRaw");
                }

                // The line is drawn only when every leg is present; all legs are joined into one
                // line in route order, so a stale or partial route shows no line.
                if (points.size() >= 2 && lines.size() == points.size() - 1) {
                    List<Point> linesList = new ArrayList<>();
                    for (LineString l : lines) {
                        for (int i = 0; i < l.getNumPoints(); i++) {
                            linesList.add(Point.fromLngLat(l.getPointN(i).getX(), l.getPointN(i).getY()));
                        }
                    }
                    if (linesList.size() > 0) {
                        com.mapbox.geojson.LineString multiPolygon = com.mapbox.geojson.LineString.fromLngLats(linesList);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("routes", multiPolygon);
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        LineLayer lineLayer = new LineLayer("routes", "routes");
                        lineLayer.setProperties(
                                lineWidth(6f),
                                lineColor(getResources().getColor(R.color.route)),
                                lineOpacity(0.8f)
                        );
                        mapboxMap.getStyle().addLayer(lineLayer);
                    }
                }
            }
            setCamera();
        }
    }

    /**
     * Requests a water route through all slots; does nothing unless canRoute holds. The server
     * reply replaces names, snaps slots to the route ends, fills lines and linesRaw, may replace
     * the stored boat speeds and ends in reload.
     */
    public void getRoute() {
        if (canRoute()) {
            toggleLoader(true);
            RequestParams params = new RequestParams();
            // Sent as the row count of the list, which equals the slot count once printItems has
            // run.
            params.put("c", routeAdapter.getItemCount());
            for (int i = 0; i < points.size(); i++) {
                Location l = points.get(i);
                if (l == null) {
                    // A null first slot is sent as the current location; x gets latitude and y
                    // gets longitude.
                    if (i == 0) {
                        if (Sailing.getInstance().currentLocation != null) {
                            params.put("x" + i, Sailing.getInstance().currentLocation.getLatitude());
                            params.put("y" + i, Sailing.getInstance().currentLocation.getLongitude());
                        }else{
                            break;
                        }
                    }
                } else {
                    params.put("x" + i, l.getLatitude());
                    params.put("y" + i, l.getLongitude());
                }
            }

            // Old legs are dropped before the request, so the summary hides, the map line is
            // removed and the start button is disabled until new legs arrive; lastActionId 0 makes
            // refresh retry this request.
            lines = new ArrayList<>();
            linesRaw = new ArrayList<>();

            expandSummaryBox();
            if (mapReady) {
                loadLinesToMap();
            }
            checkSetButton();
            lastActionId = 0;

            RestClient.get("get_route", params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    setErrorView(false, false);
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {

                        try {
                            if (response.getBoolean("result")) {
                                toggleLoader(false);

                                JSONArray routesJsonArray = response.getJSONArray("routes");
                                // The reply must hold one route per leg, otherwise the no-route
                                // alert is shown.
                                if (routesJsonArray.length() == points.size() - 1) {

                                    JSONArray coords = response.getJSONArray("coords");
                                    // Names and legs are applied only when the reply also has one
                                    // coordinate entry per slot.
                                    if (points.size() == coords.length()) {
                                        for (int i = 0; i < coords.length(); i++) {
                                            JSONObject coord = coords.getJSONObject(i);
                                            JSONObject wo = coord.getJSONObject("wo");
                                            // A slot's name is replaced only when the server found
                                            // a closest point with both coordinates; remove then
                                            // add at i acts as a set, and with no names yet it
                                            // only inserts.
                                            if (wo.has("closest_lat") && !wo.getString("closest_lat").equals("")) {
                                                if (wo.has("closest_lon") && !wo.getString("closest_lon").equals("")) {
                                                    String name = wo.getString("name");
                                                    if (pointsNames.size() > 0) {
                                                        pointsNames.remove(i);
                                                    }
                                                    pointsNames.add(i, name);
                                                }
                                            }
                                        }

                                        for (int i = 0; i < routesJsonArray.length(); i++) {
                                            JSONObject routeObject = routesJsonArray.getJSONObject(i);
                                            // The start of the first leg replaces slot 0, which
                                            // turns a null start into a concrete location.
                                            // Coordinates come as [longitude, latitude].
                                            if (i == 0 && routeObject.has("startg")) {
                                                if (routeObject.getJSONArray("startg").length() >= 2) {
                                                    Double longitude = Double.valueOf(routeObject.getJSONArray("startg").get(0).toString());
                                                    Double latitude = Double.valueOf(routeObject.getJSONArray("startg").get(1).toString());
                                                    if (longitude != null && latitude != null) {
                                                        Location location = new Location("");
                                                        location.setLongitude(longitude);
                                                        location.setLatitude(latitude);

                                                        points.remove(i);
                                                        points.add(i, location);
                                                    }
                                                }
                                            }
                                            // The end of leg i replaces slot i + 1, so every slot
                                            // is snapped to where the route actually reaches it;
                                            // if the slot is missing the location is added
                                            // instead.
                                            if (routeObject.has("endg")) {
                                                if (routeObject.getJSONArray("endg").length() >= 2) {
                                                    Double longitude = Double.valueOf(routeObject.getJSONArray("endg").get(0).toString());
                                                    Double latitude = Double.valueOf(routeObject.getJSONArray("endg").get(1).toString());
                                                    if (longitude != null && latitude != null) {
                                                        Location location = new Location("");
                                                        location.setLongitude(longitude);
                                                        location.setLatitude(latitude);

                                                        if (i + 1 < points.size()) {
                                                            points.remove(i + 1);
                                                        }
                                                        points.add(i + 1, location);
                                                    }
                                                }
                                            }

                                            // A leg that fails to parse is skipped, which leaves
                                            // lines short and makes the route count as incomplete.
                                            if (routeObject.has("raw")) {
                                                String hex_line = routeObject.getString("raw");
                                                WKTReader wktReader = new WKTReader();
                                                Geometry geom = null;
                                                try {
                                                    geom = wktReader.read(hex_line);
                                                    linesRaw.add((LineString) geom);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (routeObject.has("reduced")) {
                                                String hex_line = routeObject.getString("reduced");
                                                WKTReader wktReader = new WKTReader();
                                                Geometry geom = null;
                                                try {
                                                    geom = wktReader.read(hex_line);
                                                    lines.add((LineString) geom);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Speeds are compared to "[]" as text to skip an empty array.
                                    // All stored speeds are deleted and replaced, with the array
                                    // index stored as the boat type, so expandSummaryBox can look
                                    // a speed up by the boatType preference.
                                    if (response.has("speeds") && !response.getString("speeds").equals("[]")) {
                                        JSONArray responseSpeeds = response.getJSONArray("speeds");
                                        Realm realm = Realm.getDefaultInstance();
                                        RealmResults<RMBoatSpeeds> r_boatSpeeds = realm.where(RMBoatSpeeds.class).findAll();
                                        realm.beginTransaction();
                                        r_boatSpeeds.deleteAllFromRealm();
                                        realm.commitTransaction();
                                        realm.beginTransaction();
                                        for (int i = 0; i < responseSpeeds.length(); i++){
                                            RMBoatSpeeds realmBoatSpeed = new RMBoatSpeeds();
                                            realmBoatSpeed.realmSet$boatType(i);
                                            realmBoatSpeed.realmSet$speed(responseSpeeds.getDouble(i));
                                            realm.insertOrUpdate(realmBoatSpeed);
                                        }
                                        realm.commitTransaction();
                                    }
                                    // Redraws, updates buttons and summary, and saves unless a
                                    // route is being sailed.
                                    reload();
                                } else {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_route), 1);
                                    }
                                }
                            } else {
                                // When result is false, codes 204 and 206 get their own alerts,
                                // other codes show nothing, and a missing code shows the generic
                                // REST error.
                                toggleLoader(false);
                                JSONObject jsonObjectError = response.getJSONObject("error");
                                if (jsonObjectError.has("code")) {
                                    int code = jsonObjectError.getInt("code");
                                    if (code == 204) {
                                        if (getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_bad_coords), 1);
                                        }
                                    }
                                    if (code == 206) {
                                        if (getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_water), 1);
                                        }
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A transport failure shows the error view; the no-connection header is chosen
                // when Pop.isHostOk rejects the error message.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    toggleLoader(false);
                    setErrorView(true, !Pop.isHostOk(e.getMessage()));
                    super.onFailure(statusCode, headers, e, response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                    toggleLoader(false);
                    setErrorView(true, false);
                    super.onFailure(statusCode, headers, res, e);
                }
            });
        }
    }

    /**
     * True when there are at least two slots and every slot is usable: set, or the null first slot
     * with a known current location. Example: [null, A] with a location gives 2 of 2 and passes;
     * [A, null] gives 1 of 2 and fails; [null, A] without a location fails.
     */
    public boolean canRoute() {
        boolean canRoute = false;
        int pointsNumber = 0;
        for (int i = 0; i < points.size(); i++) {
            Location l = points.get(i);
            if (l != null) {
                pointsNumber++;
            } else {
                if (l == null && i == 0) {
                    if (Sailing.getInstance().currentLocation != null) {
                        pointsNumber++;
                    }
                }
            }
        }
        if (pointsNumber >= 2 && pointsNumber == points.size()) {
            canRoute = true;
        }
        return canRoute;
    }

    /**
     * Enables the start button only when routing is possible and every leg is present, and picks
     * its action through the tag. A start more than 500 m from the current location, or a start
     * with the location unknown, gives the preview action (tag 0); a start within 500 m or a null
     * start tied to the current location gives the start action (tag 1). Example: start 800 m away
     * shows preview.
     */
    public void checkSetButton() {
        if (getActivity() != null) {
            if (canRoute()) {
                int n = points.size() - 1;
                if (n == lines.size()) {
                    if (points.get(0) != null) {
                        if (Sailing.getInstance().currentLocation != null) {
                            if (Sailing.getInstance().currentLocation.distanceTo(points.get(0)) > 500) {
                                startRouteButton.setText(getString(R.string.route_preview_route));
                                startRouteButton.setTag(0);
                            } else {
                                startRouteButton.setText(getString(R.string.route_start_route));
                                startRouteButton.setTag(1);
                            }
                        } else {
                            startRouteButton.setText(getString(R.string.route_preview_route));
                            startRouteButton.setTag(0);
                        }
                    } else {
                        startRouteButton.setText(getString(R.string.route_start_route));
                        startRouteButton.setTag(1);
                    }
                    startRouteButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_accent));
                    startRouteButton.setTextColor(getActivity().getColor(R.color.white));
                    startRouteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setRoute();
                        }
                    });
                } else {
                    // Disabled look with no listener; the tag is reset to 0 so setRoute never
                    // reads a stale start action.
                    startRouteButton.setText(getString(R.string.route_start_route));
                    startRouteButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_alt_border));
                    startRouteButton.setTextColor(getActivity().getColor(R.color.textAlt));
                    startRouteButton.setOnClickListener(null);
                    startRouteButton.setTag(0);
                }
            } else {
                startRouteButton.setText(getString(R.string.route_start_route));
                startRouteButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_alt_border));
                startRouteButton.setTextColor(getActivity().getColor(R.color.textAlt));
                startRouteButton.setOnClickListener(null);
                startRouteButton.setTag(0);
            }
        }
    }

    /**
     * Allows adding slots until there are five. Each added slot is a null inserted just before the
     * last slot, so the destination stays last: [A, B] becomes [A, null, B]. At four slots one
     * more is allowed, then the recheck disables the button.
     */
    public void checkAddButton() {
        if (getActivity() != null) {
            if (points.size() >= 5) {
                addPointButton.setOnClickListener(null);
                addPointButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_alt_border));
                addPointButton.setTextColor(getActivity().getColor(R.color.textAlt));
            } else {
                addPointButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.style_button_border));
                addPointButton.setTextColor(getActivity().getColor(R.color.text));
                addPointButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (points.size() > 0 && pointsNames.size() > 0) {
                            points.add(points.size() - 1, null);
                            pointsNames.add(pointsNames.size() - 1, "");
                        }
                        printItems();
                        checkAddButton();
                        expandNavBox();
                    }
                });
            }
        }
    }

    /**
     * Sums the distance between consecutive vertices of every leg in metres and shows it with a
     * travel time; the stats row is visible only when every leg is present, otherwise the distance
     * stays 0.
     */
    public void expandSummaryBox() {
        double distance = 0;
        if (points.size() >= 2) {
            if (lines.size() == points.size() - 1) {
                for (LineString l : lines) {
                    if (l != null) {
                        for (int i = 1; i < l.getNumPoints(); i++) {
                            Location previousLocation = new Location("");
                            previousLocation.setLatitude(l.getPointN(i - 1).getY());
                            previousLocation.setLongitude(l.getPointN(i - 1).getX());
                            Location currentLocation = new Location("");
                            currentLocation.setLatitude(l.getPointN(i).getY());
                            currentLocation.setLongitude(l.getPointN(i).getX());
                            distance += previousLocation.distanceTo(currentLocation);
                        }
                    }
                }
                statsLinearLayout.setVisibility(View.VISIBLE);
            } else {
                statsLinearLayout.setVisibility(View.GONE);
            }
        } else {
            statsLinearLayout.setVisibility(View.GONE);
        }
        MyUnit unit = MyUnits.getUnit(sharedPreferences);
        // Picks the label by distance range and unit id: under 1000 m, over 1,000,000 m (where
        // unit ids 0 and 1 get the value in thousands), or in between; MyUnits.getDistanceValue
        // converts each value.
        if (distance < 1000) {
            String d;
            if (unit.id == 0) {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance, sharedPreferences)) + " m";
            } else {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
            }
            distanceTextView.setText(d);
        } else if (distance > 1000000) {
            String d;
            if (unit.id <= 1) {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance / 1000, sharedPreferences)) + " km";
            } else {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
            }
            distanceTextView.setText(d);
        } else {
            String d;
            if (unit.id == 1) {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance, sharedPreferences)) + " km";
            } else {
                d = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distance, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
            }
            distanceTextView.setText(d);
        }

        // Default speed used when no speed is stored for the chosen boat type or there is no
        // activity; the boatType preference also picks the boat icon, with unknown values getting
        // the no-boat icon.
        double boatSpeed = 2.0;
        if (getActivity() != null) {
            int boatId = sharedPreferences.getInt("boatType", 0);
            Drawable boatDrawable;
            switch (boatId) {
                case 1:
                    boatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_sailboat);
                    break;
                case 2:
                    boatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_motorboat);
                    break;
                case 3:
                    boatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_houseboat);
                    break;
                case 4:
                    boatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_kayak);
                    break;
                default:
                    boatDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_noboat);
                    break;
            }
            routeBoatImageView.setImageDrawable(boatDrawable);
            Realm realm = Realm.getDefaultInstance();
            RealmResults<RMBoatSpeeds> r_speed = realm.where(RMBoatSpeeds.class).equalTo("boatType", boatId).findAll();
            if (r_speed.size() > 0) {
                if (r_speed.first() != null) {
                    boatSpeed = r_speed.first().realmGet$speed();
                }
            }
        }

        // The time is shown as hours and zero-padded minutes. Example: 9000 m at 2.0 gives 4500 s,
        // so h is 1.25 and minutes are (4500 - 3600) / 60 = 15, shown as "1:15"; 300 s gives
        // "0:05".
        double time = distance / boatSpeed; //in seconds
        double h = time / 3600;
        double h_frac = (time - (3600 * (int) h)) / 60;
        String t = ((int) h) + ":";
        if (h_frac < 10) {
            t += "0";
        }
        t += (int) h_frac;
        timeTextView.setText(t);
    }

    /**
     * Fits the camera to the route when one exists, else to the known slots: two or more are
     * framed together, one is centred at zoom 15. With no slots it centres on the current location
     * at zoom 18, or on a fixed position at zoom 11 when the location is unknown; slots that are
     * all null move nothing.
     */
    public void setCamera() {
        if (canRoute() && lines.size() > 0) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getMapViewLineBounds(lines), 0, 0, 100), 500);
        } else {
            if (points.size() >= 1) {
                ArrayList<Location> locations = new ArrayList<>();
                for (Location l : points) {
                    if (l != null) {
                        locations.add(l);
                    }
                }
                if (locations.size() > 1) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(getMapViewPointsBounds(locations), 0, 0, 100), 500);
                } else if (locations.size() == 1) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .zoom(15)
                            .tilt(0.0)
                            .bearing(0.0)
                            .target(new LatLng(locations.get(0)))
                            .build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            } else {
                if (Sailing.getInstance().currentLocation != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .zoom(18)
                            .tilt(0.0)
                            .bearing(0.0)
                            .target(new LatLng(Sailing.getInstance().currentLocation))
                            .build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .zoom(11)
                            .tilt(0.0)
                            .bearing(0.0)
                            .target(new LatLng(53.99104039, 21.69933339))
                            .build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }

    /**
     * Bounding box of all vertices of all legs, with Y as latitude and X as longitude, built from
     * its north-west and south-east corners. Returns null for an empty list; setCamera only calls
     * it with legs present.
     */
    public LatLngBounds getMapViewLineBounds(ArrayList<LineString> lineStrings) {
        if (lineStrings.size() > 0) {
            double mapBoundsY_NE = lineStrings.get(0).getPointN(0).getY();
            double mapBoundsY_SW = lineStrings.get(0).getPointN(0).getY();
            double mapBoundsX_NE = lineStrings.get(0).getPointN(0).getX();
            double mapBoundsX_SW = lineStrings.get(0).getPointN(0).getX();
            for (LineString l : lineStrings) {
                for (int i = 0; i < l.getNumPoints(); i++) {
                    if (l.getPointN(i).getY() > mapBoundsY_NE) {
                        mapBoundsY_NE = l.getPointN(i).getY();
                    }
                    if (l.getPointN(i).getY() < mapBoundsY_SW) {
                        mapBoundsY_SW = l.getPointN(i).getY();
                    }
                    if (l.getPointN(i).getX() > mapBoundsX_NE) {
                        mapBoundsX_NE = l.getPointN(i).getX();
                    }
                    if (l.getPointN(i).getX() < mapBoundsX_SW) {
                        mapBoundsX_SW = l.getPointN(i).getX();
                    }
                }
            }
            return new LatLngBounds.Builder()
                    .include(new LatLng(mapBoundsY_NE, mapBoundsX_SW))
                    .include(new LatLng(mapBoundsY_SW, mapBoundsX_NE))
                    .build();
        }
        return null;
    }

    /**
     * Same bounding box as getMapViewLineBounds, built from locations; returns null for an empty
     * list, and setCamera only calls it with two or more.
     */
    public LatLngBounds getMapViewPointsBounds(ArrayList<Location> locations) {
        if (locations.size() > 0) {
            double mapBoundsY_NE = locations.get(0).getLatitude();
            double mapBoundsY_SW = locations.get(0).getLatitude();
            double mapBoundsX_NE = locations.get(0).getLongitude();
            double mapBoundsX_SW = locations.get(0).getLongitude();
            for (Location l : locations) {
                if (l.getLatitude() > mapBoundsY_NE) {
                    mapBoundsY_NE = l.getLatitude();
                }
                if (l.getLatitude() < mapBoundsY_SW) {
                    mapBoundsY_SW = l.getLatitude();
                }
                if (l.getLongitude() > mapBoundsX_NE) {
                    mapBoundsX_NE = l.getLongitude();
                }
                if (l.getLongitude() < mapBoundsX_SW) {
                    mapBoundsX_SW = l.getLongitude();
                }
            }
            return new LatLngBounds.Builder()
                    .include(new LatLng(mapBoundsY_NE, mapBoundsX_SW))
                    .include(new LatLng(mapBoundsY_SW, mapBoundsX_NE))
                    .build();
        }
        return null;
    }

    /**
     * Replaces every stored route row with the current slots, storing each slot's index as lp. A
     * null start is stored as the current location only when it is known and there are more slots;
     * other null slots are skipped, so stored indexes can have gaps that initMap reads back.
     */
    public void save() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmResults<RMRoutePoints> r_route = realm.where(RMRoutePoints.class).findAll();
        // Old rows are deleted in their own transaction before the new ones are written.
        r_route.deleteAllFromRealm();
        realm.commitTransaction();

        realm.beginTransaction();
        for (int i = 0; i < points.size(); i++) {
            Location location = points.get(i);
            RMRoutePoints routePoint = new RMRoutePoints();
            routePoint.realmSet$lp(i);
            if (location == null) {
                if (i == 0 && points.size() > 1) {
                    if (Sailing.getInstance().currentLocation != null) {
                        location = Sailing.getInstance().currentLocation;
                        routePoint.realmSet$latitude(location.getLatitude());
                        routePoint.realmSet$longitude(location.getLongitude());
                        routePoint.realmSet$name(pointsNames.get(i));
                        // Row i also stores leg i, the leg leaving that slot, so the last slot
                        // never has a line.
                        if (i < lines.size()) {
                            routePoint.realmSet$line(lines.get(i).toString());
                        }
                        realm.insertOrUpdate(routePoint);
                    }
                }
            } else {
                routePoint.realmSet$latitude(location.getLatitude());
                routePoint.realmSet$longitude(location.getLongitude());
                if (i < pointsNames.size()) {
                    routePoint.realmSet$name(pointsNames.get(i));
                }
                if (i < lines.size()) {
                    routePoint.realmSet$line(lines.get(i).toString());
                }
                realm.insertOrUpdate(routePoint);
            }
        }
        realm.commitTransaction();
    }

    /**
     * Brings map, list, summary and buttons in line with the slots; saving is skipped while
     * Sailing reports a route in progress, so the route being sailed stays stored.
     */
    public void reload() {
        if (!Sailing.getInstance().isRoute()) {
            save();
        }
        loadPointsToMap();
        loadLinesToMap();
        expandNavBox();
        expandSummaryBox();
        checkSetButton();
        checkAddButton();
        printItems();
    }

    /**
     * Rebuilds the list rows from the slots and names; pointsNames must be at least as long as
     * points. With no slots the rows are left unchanged.
     */
    public void printItems() {
        if (points.size() > 0 && pointsNames.size() > 0) {
            routeAdapter.clearData();
            for (int i = 0; i < points.size(); i++) {
                routeAdapter.addItem(points.get(i), pointsNames.get(i));
            }
        }
    }

    /**
     * One preview step: moves the camera to point i and, when that move finishes, calls itself for
     * i + 1. The first step animates for 1500 ms, later ones ease for 80 ms. The chain ends past
     * the last point or once stopAnimation is set, resetting the play button.
     */
    public void animateLine(int i) {
        if (getActivity() != null) {
            cameraIndex = i;
            if (i == 0) {
                // The heading starts from the camera's current bearing so the first turn is
                // smooth.
                cameraHeading = mapboxMap.getCameraPosition().bearing;
            }
            if (linePoints.size() > 0 && i < linePoints.size() && !stopAnimation) {
                meImageView.setVisibility(View.VISIBLE);
                playImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pause));
                animating = true;
                progressSeekBar.setProgress(i);

                if (i < linePoints.size()) {
                    if (linePoints.get(i) != null){
                        Location location = linePoints.get(i);

                        // turn the camera a tenth of the way towards the point's bearing
                        double diffAngle = cameraHeading - location.getBearing();
                        // The difference is folded into -180..180 so the camera turns the short
                        // way. Example: heading 350 and bearing 10 give 340, folded to -20, a step
                        // of -2, so the heading becomes 352. Heading 5 and bearing 355 give -350,
                        // folded to 10, a step of 1, so the heading becomes 4.
                        if (diffAngle > 180){
                            diffAngle -= 360;
                        }else if (diffAngle < -180){
                            diffAngle += 360;
                        }
                        double diff = diffAngle / 10;

                        cameraHeading -= diff;
                        if (cameraHeading < 0){
                            cameraHeading += 360;
                        }

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .zoom(13.0)
                                .tilt(40.0)
                                .bearing(cameraHeading)
                                .target(new LatLng(location))
                                .build();

                        // Step 0 continues the chain from its own callback; the branch below
                        // handles every later step.
                        if (i == 0) {
                            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1500, new MapboxMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    animateLine(i + 1);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        if (!stopAnimation) {
                            if (i > 0) {
                                mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 80, false, new MapboxMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        // A restart requested during this step starts again from 0
                                        // instead of moving on.
                                        if (reloadAnimation) {
                                            reloadAnimation = false;
                                            animateLine(0);
                                        } else {
                                            animateLine(i + 1);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                meImageView.setVisibility(View.GONE);
                playImageButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_play));
                animating = false;
            }
        }
    }

    /**
     * Sets the activity title to the position with five decimals, latitude first.
     */
    public void setTitle(LatLng position) {
        if (getActivity() != null) {
            String title = "";
            title = String.format(Locale.ENGLISH, "%.5f", position.getLatitude()) + ", " + String.format(Locale.ENGLISH, "%.5f", position.getLongitude());
            getActivity().setTitle(title);
        }
    }

    /**
     * Swaps the route content and the loader; does nothing until both views are bound.
     */
    public void toggleLoader(boolean loader) {
        if (routeConstraintLayout != null && loaderConstraintLayout != null) {
            if (loader) {
                routeConstraintLayout.setVisibility(View.INVISIBLE);
                loaderConstraintLayout.setVisibility(View.VISIBLE);
            } else {
                routeConstraintLayout.setVisibility(View.VISIBLE);
                loaderConstraintLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows or hides the error view; its refresh button repeats the last request chosen by
     * lastActionId.
     */
    public void setErrorView(boolean error, boolean noInternet) {
        if (error) {
            if (noInternet) {
                errorHeaderTextView.setText(MainActivity.rest_error_header_no_connection);
            } else {
                errorHeaderTextView.setText(MainActivity.rest_error_header);
            }
            routeConstraintLayout.setVisibility(View.GONE);
            errorConstraintLayout.setVisibility(View.VISIBLE);
            errorRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastActionId == 1){
                        checkCoords(lastLatitude, lastLongitude, lastPosition);
                    }else{
                        getRoute();
                    }
                }
            });
        } else {
            routeConstraintLayout.setVisibility(View.VISIBLE);
            errorConstraintLayout.setVisibility(View.GONE);
            errorRefreshButton.setOnClickListener(null);
        }
    }

    /**
     * Asks the server for the closest water point to a coordinate and puts it into slot p, then
     * redraws and requests the route. A reply with no point shows the not-water alert.
     */
    public void checkCoords(Double lat, Double lon, int p){
        lastActionId = 1;
        toggleLoader(true);
        RequestParams params = new RequestParams();
        params.add("x", String.valueOf(lat));
        params.add("y", String.valueOf(lon));
        RestClient.get("check_coords", params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            toggleLoader(false);
                            // The "wo" value is compared as text, since "[]" or "false" there
                            // means no point was found.
                            if (!response.getString("wo").equals("[]") && !response.getString("wo").equals("false")) {
                                JSONObject wo = response.getJSONObject("wo");
                                double newLat = Double.parseDouble(wo.getString("closest_lat"));
                                double newLon = Double.parseDouble(wo.getString("closest_lon"));
                                String newName = "";
                                if (wo.has("name") && !wo.getString("name").equals("")) {
                                    newName = wo.getString("name");
                                }
                                Location newLoc = new Location("");
                                newLoc.setLatitude(newLat);
                                newLoc.setLongitude(newLon);

                                // With no slots, p 0 gives [new, null] and p 1 gives [null, new],
                                // so there are always a start and a destination. With one slot, p
                                // 0 replaces it and p 1 appends. Otherwise slot p is replaced when
                                // it exists.
                                if (points.size() == 0) {
                                    if (p == 0) {
                                        points.add(newLoc);
                                        pointsNames.add(newName);
                                        points.add(null);
                                        pointsNames.add("");
                                    } else if (p == 1) {
                                        points.add(null);
                                        pointsNames.add("");
                                        points.add(newLoc);
                                        pointsNames.add(newName);
                                    }
                                } else if (points.size() == 1) {
                                    if (p == 0) {
                                        points.remove(p);
                                        points.add(p, newLoc);
                                        if (pointsNames.size() > 0) {
                                            pointsNames.remove(p);
                                            pointsNames.add(p, newName);
                                        }
                                    } else if (p == 1) {
                                        points.add(p, newLoc);
                                        pointsNames.add(p, newName);
                                    }
                                } else {
                                    if (points.size() > p){
                                        points.remove(p);
                                        points.add(p, newLoc);
                                        if (pointsNames.size() > 0) {
                                            pointsNames.remove(p);
                                            pointsNames.add(p, newName);
                                        }
                                    }
                                }

                                // getRoute runs only if all slots are now usable, so the first
                                // chosen point just redraws.
                                reload();

                                getRoute();
                            } else {
                                if (getActivity() != null) {
                                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_not_water), 1);
                                }
                            }
                        } else {
                            setErrorView(true, false);
                            toggleLoader(false);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject response) {
                toggleLoader(false);
                setErrorView(true, !Pop.isHostOk(e.getMessage()));
                super.onFailure(statusCode, headers, e, response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                toggleLoader(false);
                setErrorView(true, false);
                super.onFailure(statusCode, headers, res, t);
            }
        });
    }

    /**
     * Polls once a second until Sailing has a current location, then refreshes the list once;
     * polling stops when the fragment has no activity.
     */
    public void checkCurrentLocation(){
        if (Sailing.getInstance().currentLocation == null){
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            checkCurrentLocation();
                        });
                    }
                }
            }, 1000);
        }else{
            routeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles list row actions. "delete" removes a slot; "delete-last" removes one and appends an
     * empty slot so a destination slot remains. After either, the route is fetched again or the
     * legs are cleared, and everything is redrawn. "picker" opens the location picker for a slot;
     * "current-location" snaps the current location into slot 0.
     */
    @Subscribe
    public void onRouteItemEvent(RouteItemEvent event) {
        if(event.mode.equals("delete")){
            points.remove(event.position);
            pointsNames.remove(event.position);
            printItems();
            checkAddButton();
            expandNavBox();
        }
        if(event.mode.equals("delete-last")){
            points.remove(event.position);
            pointsNames.remove(event.position);
            Location start = null;
            points.add(start);
            pointsNames.add("");
        }
        if(event.mode.equals("delete") || event.mode.equals("delete-last")){
            if (canRoute()){
                getRoute();
            }else{
                lines = new ArrayList<>();
                linesRaw = new ArrayList<>();
            }
            reload();
        }
        if(event.mode.equals("picker")){
            RouteBottomSheetDialogFragment routeFragment = (RouteBottomSheetDialogFragment) getParentFragment();
            if (routeFragment != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("position", event.position);
                bundle.putString("mode", "route");
                double longitude = 0;
                double latitude = 0;
                // The picker opens at the slot's own coordinates, else the first slot, else the
                // current location, else 0, 0.
                if (points.size() > 0 && points.get(event.position) != null) {
                    longitude = points.get(event.position).getLongitude();
                    latitude = points.get(event.position).getLatitude();
                } else if (points.size() > 0 && points.get(0) != null) {
                    longitude = points.get(0).getLongitude();
                    latitude = points.get(0).getLatitude();
                } else if (Sailing.getInstance().currentLocation != null) {
                    longitude = Sailing.getInstance().currentLocation.getLongitude();
                    latitude = Sailing.getInstance().currentLocation.getLatitude();
                }
                routeFragment.replaceChildFragment(new LocationPickerFragment(1, event.position, latitude, longitude), "EventsFragment");
            }
        }
        // The coordinates are remembered so the error view's refresh can repeat this check.
        if(event.mode.equals("current-location")){
            lastLatitude = Sailing.getInstance().currentLocation.getLatitude();
            lastLongitude = Sailing.getInstance().currentLocation.getLongitude();
            lastPosition = 0;
            checkCoords(lastLatitude, lastLongitude, lastPosition);
        }
    }

    /**
     * Only mode 1 results are for this screen. The chosen coordinate is remembered for retries and
     * checked after 200 ms; the timer runs off the UI thread, so the check is posted back to it.
     */
    @Subscribe
    public void onLocationPickerCallbackEvent(LocationPickerCallbackEvent event) {
        if (event.mode == 1){
            lastLatitude = event.lat;
            lastLongitude = event.lon;
            lastPosition = event.position;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            checkCoords(event.lat, event.lon, event.position);
                        });
                    }
                }
            }, 200);
        }
    }

    /**
     * The MapView needs each lifecycle call forwarded to it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * The map is destroyed with the view, since a new view builds a new MapView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * Ends the event subscription made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * The null check covers a save before the view was created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

}

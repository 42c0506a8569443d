/*
 * Shows a full-height map inside a parent bottom sheet so the user can pan to a coordinate, taking
 * the camera centre as the picked point. The constructor fixes the mode, an optional route index
 * and an optional starting location. onCreateView wires the buttons and calls initMap, whose ready
 * callback sets the style, draws route points and the user's position, and centres the camera. Set
 * posts a LocationPickerCallbackEvent on the EventBus with the camera target, then asks the parent
 * sheet to go back; the parent's type is chosen by mode. Map lifecycle calls are forwarded to the
 * MapView.
 */
package mobi.vallefen.sail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.LocationPickerCallbackEvent;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

public class LocationPickerFragment extends Fragment {
    public static final String TAG = "LocationPickerFragment";
    public Context contextThemeWrapper;
    public View rootView;
    public LayoutInflater localInflater;
    public MapView mapView;
    public MapboxMap mapboxMap;
    /**
     * Route index sent only with ROUTE_MODE events; it stays null when the constructor gets null
     * or the no-argument constructor is used.
     */
    public Integer position;
    public Button closeButton;
    public Button setButton;
    /**
     * MAP_MODE matches no branch in the toolbar or Set handlers, so in that mode they do no parent
     * navigation; only the close button reacts, by posting NavigateBackCallback.
     */
    public static final int ROUTE_MODE = 1;
    public static final int MAP_MODE = 0;
    public static final int HOME_MODE = 2;
    public int mode;
    /**
     * Set to true as soon as setStyle is called, before the style has loaded, which is why the Set
     * handler also checks getStyle().
     */
    public boolean mapReady = false;
    /**
     * Stays null unless the constructor got a non-zero latitude and a non-zero longitude.
     */
    Location prevLocation = null;
    public CoordinatorLayout locationPickerCoordinatorLayout;
    private MaterialToolbar materialToolbar;
    private LinearLayout rootLinearLayout;
    /**
     * Replaced by the RouteFragment.points list itself in loadPointsToMap; no copy is made there.
     */
    public ArrayList<Location> points = new ArrayList<>();

    public LocationPickerFragment() {
    }

    @SuppressLint("ValidFragmentInstantiate")
    public LocationPickerFragment(int mode, Integer pos, double lat, double lng) {
        this.mode = mode;
        if (pos != null)
            this.position = pos;
        if (lat != 0.0 && lng != 0.0) {
            this.prevLocation = new Location("");
            this.prevLocation.setLongitude(lng);
            this.prevLocation.setLatitude(lat);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must be initialised before onCreateView inflates the layout holding the MapView.
        if (getActivity() != null)
            Mapbox.getInstance(getActivity(), "");

        getArguments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflating through a clone of the inflater with AppTheme applies that theme to this
        // layout whatever the host's theme is.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_location_picker, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow navigates the parent only in ROUTE_MODE and HOME_MODE; the cast
                // assumes the parent has the matching type for the mode.
                if (mode == LocationPickerFragment.ROUTE_MODE) {
                    RouteBottomSheetDialogFragment fragment = (RouteBottomSheetDialogFragment) getParentFragment();
                    if (fragment != null)
                        fragment.navigateBack();
                } else if (mode == LocationPickerFragment.HOME_MODE) {
                    MapHomeBottomSheetDialogFragment fragment = (MapHomeBottomSheetDialogFragment) getParentFragment();
                    if (fragment != null)
                        fragment.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);

        locationPickerCoordinatorLayout = rootView.findViewById(R.id.locationPickerCoordinatorLayout);
        locationPickerCoordinatorLayout.setVisibility(View.VISIBLE);

        closeButton = rootView.findViewById(R.id.closeButton);
        setButton = rootView.findViewById(R.id.setButton);

        mapView = rootView.findViewById(R.id.locationPickerMapView);
        // The MapView needs onCreate with the saved state before initMap calls getMapAsync, so the
        // camera saved in onSaveInstanceState can be restored.
        mapView.onCreate(savedInstanceState);

        closeButton.setOnClickListener(v -> {
            if (mode == HOME_MODE) {
                MapHomeBottomSheetDialogFragment fragment = (MapHomeBottomSheetDialogFragment) getParentFragment();
                if (fragment != null)
                    fragment.navigateBack();
            } else {
                // MapAddBottomSheetDialogFragment subscribes to this event and runs its
                // navigateBack while it is started.
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        setButton.setOnClickListener(v -> {
            // Taps before the map and its style are ready are ignored.
            if (mapReady && mapboxMap != null && mapboxMap.getStyle() != null && getActivity() != null) {
                // The picked point is the camera centre, not a tapped position.
                LatLng latLng = mapboxMap.getCameraPosition().target;
                if (mode == LocationPickerFragment.ROUTE_MODE) {
                    EventBus.getDefault().post(new LocationPickerCallbackEvent(mode, latLng.getLongitude(), latLng.getLatitude(), position));
                } else
                    EventBus.getDefault().post(new LocationPickerCallbackEvent(mode, latLng.getLongitude(), latLng.getLatitude()));
                // Navigation happens after the event is posted, so the parent goes back only once
                // the result has been sent.
                if (mode == LocationPickerFragment.ROUTE_MODE) {
                    RouteBottomSheetDialogFragment fragment = (RouteBottomSheetDialogFragment) getParentFragment();
                    if (fragment != null)
                        fragment.navigateBack();
                } else if (mode == LocationPickerFragment.HOME_MODE) {
                    MapHomeBottomSheetDialogFragment fragment = (MapHomeBottomSheetDialogFragment) getParentFragment();
                    if (fragment != null)
                        fragment.navigateBack();
                }
            }
        });


        // The layout height is the window height less Pop.dpToPx(60, ...); if that gives 180 px on
        // a 2000 px window, the layout is 1820 px tall.
        ViewGroup.LayoutParams layoutParams = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (layoutParams != null)
            layoutParams.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
        rootLinearLayout.setLayoutParams(layoutParams);

        initMap();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    public void initMap() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                LocationPickerFragment.this.mapboxMap = mapboxMap;
                // setStyle loads asynchronously, so getStyle() can be null for a while;
                // loadMeToMap and loadPointsToMap retry on a timer until it is set.
                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.example/styles/osm-bright/style.json"));
                mapReady = true;

                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setAttributionEnabled(false);

                mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(@NonNull MoveGestureDetector moveGestureDetector) {
                    }

                    @Override
                    public void onMove(@NonNull MoveGestureDetector moveGestureDetector) {
                    }

                    // The title is refreshed only when a move gesture ends, so a camera animation
                    // alone does not change it.
                    @Override
                    public void onMoveEnd(@NonNull MoveGestureDetector moveGestureDetector) {
                        setTitle(mapboxMap.getCameraPosition().target);
                    }
                });

                // Route points are drawn only when picking for a route.
                if (mode == ROUTE_MODE)
                    loadPointsToMap();
                loadPlacesToMap();

                // The camera goes to prevLocation first, otherwise to the current location,
                // otherwise it stays where the style puts it.
                if (prevLocation != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(prevLocation.getLatitude(), prevLocation.getLongitude())));
                } else if (Sailing.getInstance().currentLocation != null) {
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(Sailing.getInstance().currentLocation.getLatitude(), Sailing.getInstance().currentLocation.getLongitude())));
                }

                // The position marker is drawn whenever a current location exists, whichever point
                // the camera was sent to.
                if (Sailing.getInstance().currentLocation != null) {
                    loadMeToMap(Sailing.getInstance().currentLocation);
                }
            }
        });

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN and ACTION_UP change the sheet's drag state; every other action
                // leaves it as it is.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // allow dragging the bottom sheet again
                        if (mode == LocationPickerFragment.ROUTE_MODE) {
                            RouteBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(true);
                        } else if (mode == LocationPickerFragment.HOME_MODE) {
                            MapHomeBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(true);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // keep the bottom sheet still while the map is touched
                        if (mode == LocationPickerFragment.ROUTE_MODE) {
                            // Without this, a vertical pan of the map would also drag the parent
                            // sheet.
                            RouteBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(false);
                        } else if (mode == LocationPickerFragment.HOME_MODE) {
                            MapHomeBottomSheetDialogFragment.bottomSheetBehavior.setDraggable(false);
                        }
                        break;
                }
                // The event is still handed to the view so the map keeps its own gesture handling.
                return v.onTouchEvent(event);
            }

        });
    }

    public void loadPlacesToMap() {

    }

    /**
     * Shows the user's position as a "me" symbol. While the style is null it retries after 500 ms.
     * Once a "me" source exists, only its point is updated; otherwise the source, image and layer
     * are all created here, and the source and image are added before the layer that uses them.
     */
    public void loadMeToMap(Location location) {
        if (mapboxMap.getStyle() == null) {
            // Each retry creates a new Timer; retries stop once the activity is gone or the
            // fragment is no longer added.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's background thread, so the map is touched only
                    // after moving back to the UI thread.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadMeToMap(location);
                        });
                }
            }, 500);
        } else if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("me") != null) {
            GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("me");
            if (source != null) {
                source.setGeoJson(Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
            }
        } else if (mapboxMap.getStyle() != null) {
            GeoJsonSource source = new GeoJsonSource("me", Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
            mapboxMap.getStyle().addSource(source);

            Bitmap mIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.me);
            mapboxMap.getStyle().addImage("me", mIconBitmap);

            SymbolLayer symbolLayer = new SymbolLayer("me", "me");
            symbolLayer.setProperties(PropertyFactory.iconImage("me"),
                    PropertyFactory.iconSize(0.3f),
                    PropertyFactory.iconAllowOverlap(true));

            mapboxMap.getStyle().addLayer(symbolLayer);
        }
    }

    /**
     * Draws the shared route points as icons, retrying every 200 ms until the style exists. Each
     * call rebuilds the "routePoints" source and layer from scratch. With an empty list nothing is
     * removed or added, so a layer left from an earlier call stays on the map.
     */
    public void loadPointsToMap() {
        if (mapboxMap.getStyle() == null) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            // Checked again here: the fragment may have been detached meanwhile.
                            if (isAdded()) loadPointsToMap();
                        });
                }
            }, 200);
        } else if (mapboxMap.getStyle() != null) {
            this.points = RouteFragment.points;

            if (points.size() > 0) {
                // The icon image is added once and reused on later rebuilds.
                if (mapboxMap.getStyle().getImage("route-point-ico") == null) {
                    Bitmap mIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_orange_donut);
                    mapboxMap.getStyle().addImage("route-point-ico", mIconBitmap);
                }

                // The layer goes before its source because Mapbox will not remove a source that a
                // layer still uses.
                if (mapboxMap.getStyle().getLayer("routePoints") != null)
                    mapboxMap.getStyle().removeLayer("routePoints");
                if (mapboxMap.getStyle().getSource("routePoints") != null)
                    mapboxMap.getStyle().removeSource("routePoints");

                List<Feature> features = new ArrayList<>();
                for (int i = 0; i < points.size(); i++) {
                    // Null entries are skipped, so [A, null, B] gives two features.
                    if (points.get(i) != null)
                        features.add(Feature.fromGeometry(Point.fromLngLat(points.get(i).getLongitude(), points.get(i).getLatitude())));
                }
                GeoJsonSource source = new GeoJsonSource("routePoints", FeatureCollection.fromFeatures(features));
                mapboxMap.getStyle().addSource(source);

                SymbolLayer symbolLayerPoints = new SymbolLayer("routePoints", "routePoints");
                symbolLayerPoints.setProperties(PropertyFactory.iconImage("route-point-ico"),
                        PropertyFactory.iconSize(0.7f),
                        PropertyFactory.iconOffset(Expression.literal(new float[]{0f, 0f})),
                        PropertyFactory.iconAllowOverlap(true));

                mapboxMap.getStyle().addLayer(symbolLayerPoints);
            }
        }
    }

    public void setTitle(LatLng latLng) {
        try {
            if (getActivity() != null && latLng != null) {
                // Locale.ENGLISH keeps a dot as the decimal separator; latitude 51.123456 and
                // longitude -0.5 give "51.12346, -0.50000".
                String title = String.format(Locale.ENGLISH, "%.5f", latLng.getLatitude()) + ", " + String.format(Locale.ENGLISH, "%.5f", latLng.getLongitude());
                getActivity().setTitle(title);
            }
        } catch (Exception e) {
        }
    }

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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView is destroyed with the fragment's view, since each onCreateView inflates a
        // new one.
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map's state so mapView.onCreate can restore it when the view is recreated.
        mapView.onSaveInstanceState(outState);
    }
}

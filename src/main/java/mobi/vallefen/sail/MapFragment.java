package mobi.vallefen.sail;

import android.animation.AnimatorSet;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.HCKalmanAlgorithm;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Weather;

// Sets up the Mapbox map once it is ready, wires the map and location listeners,
// and starts the initial data loads.
public class MapFragment extends Fragment {

    static final int NOTIFICATION_POSITION_LEFT = 0;
    static final int NOTIFICATION_POSITION_RIGHT = 1;
    public static Bitmap emergencyBitmap;
    public static Bitmap eventClusterBitmap;
    public static Bitmap eventMarkerBitmap;
    public static Bitmap favBitmap;
    public static FeatureCollection featureCollection;
    public static Bitmap fillPatternImage;
    public static List<Feature> list;
    public static Bitmap poiClusterBitmap;
    public static RegattaRace raceToFragment;
    public static Bitmap regattasBitmap;
    public static SharedPreferences sharedPreferences;
    public static FeatureCollection woFeatureCollection;
    public static ArrayList<Integer> dangerAreasIds = new ArrayList<>();
    public static ArrayList<Integer> signsIds = new ArrayList<>();
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
   public static ArrayList<Integer> boatTypesIds = new ArrayList<>();
    public static Map<Integer, Bitmap> poiMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> boatsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> buoysBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasPatternBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> userDrivenDataMarkerBitmap = new HashMap<>();
    public static boolean loadingData = false;
    public static boolean loadingMoreData = false;
    public static boolean isModalVisible = false;
    public TextView actTemperatureTextView;
    public ImageView actWeatherImageView;
    public ImageView actWindDirImageView;
    public TextView actWindTextView;
    public ImageView alertImageView;
    ConstraintLayout badgeConstraintLayout;
    public int boatType;
    public ImageButton chooseImageButton;
    public ImageButton closeFilterEventsActionButton;
    public RelativeLayout closeFilterEventsRelativeLayout;
    public ImageButton closeFilterPoiActionButton;
    public RelativeLayout closeFilterPoiRelativeLayout;
    public ImageButton closeFilterUsersActionButton;
    public RelativeLayout closeFilterUsersRelativeLayout;
    public Button contextCloseButton;
    public LinearLayout contextFragmentLinearLayout;
    public TextView contextNameTextView;
    public Context contextThemeWrapper;
    public ConstraintLayout dialogConstraintLayout;
    public ImageButton filterEventsActionButton;
    public ImageButton filterPoiActionButton;
    public ImageButton filterUsersActionButton;
    public TextView geoportalTextView;
    HCKalmanAlgorithm hcKalmanFilterCombined;
    public Location initLocation;
    public RelativeLayout isWeatherRelativeLayout;
    Location kalmanPrevLocation;
    Date lastLocationDate;
    Location lastLocationFromRM;
    public ImageButton layersMapActionButton;
    ConstraintLayout loaderConstraintLayout;
    public LayoutInflater localInflater;
    public Location location;
    public LocationListener locationListener;
    public LocationManager locationManager;
    public Date mapChangedDate;
    public MapView mapView;
    public MapboxMap mapboxMap;
    RelativeLayout messageRelativeLayout;
    public TextView messageTextView;
    Polygon moprRange;
    public RelativeLayout noWeatherRelativeLayout;
    public TextView noWeatherTextView;
    NotificationManager notificationManager;
    public TextView openStreetMapTextView;
    public TextView openTilesTextView;
    public ImageButton playActionButton;
    public ImageButton plusActionButton;
    Handler poiAnimationHandler;
    Handler poiClusterAnimationHandler;
    PopupWindow popupWindow;
    public AnimatorSet premiumPoiAnimatorSet;
    public AnimatorSet premiumPoiClusterAnimatorSet;
    public ImageButton racingBackActionButton;
    public ImageButton regattaActionButton;
    public Animation regattaAnimation;
    public Animation regattaAnimation2;
    public View rootView;
    Runnable runnableProCheck;
    public ImageButton safetyActionButton;
    public ConstraintLayout sailingConstraintLayout;
    public TextView setPointTextView;
    public ImageView speedImageView;
    public TextView speedTextView;
    public TextView speedUnitTextView;
    public ImageButton stopActionButton;
    public ImageButton targetActionButton;
    public TextView toDestTextView;
    public ImageView traceArrowImageView;
    public TextView traceEtaTextView;
    Handler userEmergencyAnimationHandler;
    public RelativeLayout weatherRelativeLayout;
    public TextView weatherSeparator2TextView;
    public TextView weatherSeparatorTextView;
    public ImageView windDirImageView;
    public ImageView windImageView;
    public ArrayList<Point> meTracePoints = new ArrayList<Point>();
    /**
     * The upper limit on points kept in meTracePoints.
     */
    public int maxTracePoints = 1800;


    /**
     * True when the position lies inside moprRange, the polygon parsed from moprPolygon.
     */
    boolean isMopr = false;
    //mazurian lakes
    String moprPolygon = "POLYGON((21.567958904476427 54.253058267472056, 21.434861900063765 54.11703516402267, 21.42548887158344 53.919889175678065, 21.447984139935045 53.702946941556974, 21.51921915638073 53.516101830217366, 21.819156067733445 53.508298669252866, 22.015989665808377 53.65853498501485, 21.961626100626404 53.78720068886625, 21.950378466450616 53.94637640902036, 22.015989665808377 54.216902264759256, 21.567958904476427 54.253058267472056))";

    public boolean mapReady = false;
    public boolean firstLocation = false;
    public int comebackCounter = 1;
    public boolean comebackLocation = true;

    public boolean menuOn = false;
    public boolean fixToLocation = false;
    public boolean dragging = false;
    public int mapWidth = 0;
    public boolean getLocation = true;
    public boolean connectionLost = false;
    public boolean connectionBack = false;
    //wjm magnes
    public int WJMmaxLongitude = 22216535;
    public int WJMmaxLatitude = 54228287;
    public int WJMminLongitude = 21434787;
    public int WJMminLatitude = 53524385;

    /**
     * testLocationMax is the number of location samples tested before the result is accepted.
     */
    int testLocationMax = 3;
    int testLocationCount = 0;
    int testLocationErrorCount = 0;

    /**
     * Kalman filter error limits: a jump larger than 20 m or 10 in speed counts as an error, and
     * kalmanErrorMax is the number of consecutive errors tolerated.
     */
    float kalmanErrorDistance = 20f;
    float kalmanErrorSpeed = 10f;
    int kalmanErrorCounter = 0;
    int kalmanErrorMax = 2;
    float kalmanDistance = 0f;


    boolean notificationsList = false;
    boolean notificationsHidden = false;

    Bundle savedInstance = null;
    boolean dialogTraceFarIsShowing = false;
    boolean dialogTraceFinishIsShowing = false;

    int activeDialogPoiId = 0;
    public int messageType = 0;
    private boolean pulseActive = false;
    boolean permissionChecked = false;
    int permissionCheckCount = 0;
    Handler handlerProCheck = new Handler();


    public void initMap() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap tmpMapboxMap) {
                mapboxMap = tmpMapboxMap;
                mapboxMap.setStyle(new Style.Builder().fromUri(getStartMapStyleUrl()));
                // Compass margins are converted from dp to pixels, so the compass sits 16dp from
                // the start edge and 160dp from the top on any screen density; the cast truncates
                // the fraction.
                int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
                mapboxMap.getUiSettings().setCompassFadeFacingNorth(false);
                mapboxMap.getUiSettings().setCompassGravity(Gravity.TOP | Gravity.START);
                mapboxMap.getUiSettings().setCompassMargins(paddingLeft, paddingTop, 0, 0);
                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setAttributionEnabled(false);
                mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(LatLng point) {
                        mapboxClick(point);
                        // Returning true marks the click as consumed, so other click listeners
                        // added to the map after this one do not receive it.
                        return true;
                    }
                });
                mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(MoveGestureDetector detector) {
                    }

                    @Override
                    public void onMove(MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMoveEnd(MoveGestureDetector detector) {
                        // stop following the user once their position has left the screen
                        if (Sailing.getInstance().currentLocation != null) {
                            // currentLocation is read twice on this path, so another thread
                            // clearing it between the null check and this read would throw.
                            PointF point = mapboxMap.getProjection().toScreenLocation(new LatLng(Sailing.getInstance().currentLocation));
                            // The user's position counts as off screen when its projected point
                            // falls outside 0..width or 0..height; a point exactly on an edge
                            // still counts as visible.
                            if (point.x < 0 || point.y < 0 || point.x > mapboxMap.getWidth() || point.y > mapboxMap.getHeight()) {
                                fixToLocation = false;
                                targetActionButton.setBackgroundResource(R.drawable.style_fab);
                            }
                        }
                    }
                });
                // mapReady turns true only after the style request and listeners are in place, so
                // code gated on it sees a configured map.
                setMainMapVisible(true);
                mapReady = true;

                // Both coordinates must be present before a trace location is restored; with only
                // one key saved, no partial location is built.
                if (sharedPreferences.contains("traceLat") && sharedPreferences.contains("traceLon")) {
                    Location tmpLocation = new Location("");
                    // Coordinates are stored as strings, so a stored value that is not a number
                    // throws NumberFormatException here and stops the rest of this setup.
                    tmpLocation.setLatitude(Double.valueOf(sharedPreferences.getString("traceLat", "0")));
                    tmpLocation.setLongitude(Double.valueOf(sharedPreferences.getString("traceLon", "0")));
                    Sailing.getInstance().traceLocation = tmpLocation;
                }

                // Same rule as the trace location: home is restored only when both latitude and
                // longitude keys exist.
                if (sharedPreferences.contains("homeLat") && sharedPreferences.contains("homeLon")) {
                    Location tmpLocation = new Location("");
                    tmpLocation.setLatitude(Double.valueOf(sharedPreferences.getString("homeLat", "0")));
                    tmpLocation.setLongitude(Double.valueOf(sharedPreferences.getString("homeLon", "0")));
                    Sailing.getInstance().homeLocation = tmpLocation;
                }

                mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Each time the camera stops, the zoom and the four visible corners are
                        // copied into the shared Sailing state, which keeps other readers in step
                        // with what is on screen.
                        Sailing.getInstance().mapZoom = mapboxMap.getCameraPosition().zoom;
                        LatLngBounds latLngBounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;
                        Sailing.getInstance().mapNE = latLngBounds.getNorthEast();
                        Sailing.getInstance().mapNW = latLngBounds.getNorthWest();
                        Sailing.getInstance().mapSE = latLngBounds.getSouthEast();
                        Sailing.getInstance().mapSW = latLngBounds.getSouthWest();
                    }
                });

                loadWeatherToMap();

                loadTraceDataToMap();

                // The fragment may already be detached when the map becomes ready; the
                // active-sailing UI is restored only while an activity is attached.
                if (getActivity() != null) {
                    Sailing.getInstance().checkIfActive();

                    if (Sailing.getInstance().isActive) {
                        playActionButton.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_play));
                        stopActionButton.setVisibility(View.VISIBLE);
                        targetActionButton.setVisibility(View.VISIBLE);
                        // A paused session found on startup is unpaused and then stopped, so the
                        // app never resumes in a paused state after the map reloads.
                        if (Sailing.getInstance().isPaused) {
                            Sailing.getInstance().isPaused = false;

                            stopAction();
                        }
                        fixToLocationEnable();
                        checkTraceDuration();
                    }
                }
                // The listener is created only once, so a repeated initMap does not register a
                // second listener; checkPermissions runs only on that first creation.
                if (locationListener == null) {
                    locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            locManager(location);
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                            hideGPSMessage();
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                            showNoGPSMessage();
                            // Each layer is removed before its source of the same id, because a
                            // source still used by a layer cannot be removed. The style is checked
                            // every time because it may not be loaded yet.
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("me") != null) {
                                mapboxMap.getStyle().removeLayer("me");
                            }
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("me") != null) {
                                mapboxMap.getStyle().removeSource("me");
                            }
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("mePred") != null) {
                                mapboxMap.getStyle().removeLayer("mePred");
                            }
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("mePred") != null) {
                                mapboxMap.getStyle().removeSource("mePred");
                            }
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("mePredTrace") != null) {
                                mapboxMap.getStyle().removeLayer("mePredTrace");
                            }
                            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("mePredTrace") != null) {
                                mapboxMap.getStyle().removeSource("mePredTrace");
                            }
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {

                        }
                    };
                    checkPermissions();
                }

                // Weather is fetched only when none is cached; its start time is recorded under
                // "weather" in MainActivity.timers.
                if (Weather.getInstance().currentWeather == null) {
                    MainActivity.timers.put("weather", new Date());
                    Refresher.weather(MainActivity.isVisible);
                }

                loadPoiToMap();
                loadEventsToMap();
                loadToMap();
                loadUsersToMap();
                loadPlacesToMap();
                addSatelliteSourceAndLayer();
                // Contours are loaded 1.5 seconds after the other layers rather than together with
                // them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadContoursToMap();
                    }
                }, 1500);

                Sailing.getInstance().checkRoute(getContext());

                // The loader is hidden after 5 seconds whether or not the loads have finished.
                // Timer runs off the main thread, so the view change is posted back with
                // runOnUiThread, and it is skipped if the fragment has been detached by then.
                new Timer().schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                               if (getActivity() != null) {
                                   getActivity().runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           hideLoader();
                                       }
                                   });
                               }
                            }
                        },
                        5000
                );
            }
        });
    }

}

package mobi.vallefen.sail;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.gson.Gson;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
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
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.turf.TurfTransformation;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.AppCrashCallback;
import mobi.vallefen.callbacks.BoatTypeEvent;
import mobi.vallefen.callbacks.ChangeMapStyleEvent;
import mobi.vallefen.callbacks.ClearMapEvent;
import mobi.vallefen.callbacks.ContextModalCallback;
import mobi.vallefen.callbacks.EndTraceCallback;
import mobi.vallefen.callbacks.FavouriteCallback;
import mobi.vallefen.callbacks.FiltersOnMapEvent;
import mobi.vallefen.callbacks.KeepScreenOnEvent;
import mobi.vallefen.callbacks.LoadRegattasEvent;
import mobi.vallefen.callbacks.LoadRouteEvent;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.callbacks.LoadUsersToMapEvent;
import mobi.vallefen.callbacks.LoadingEvent;
import mobi.vallefen.callbacks.LocationPermissionCallback;
import mobi.vallefen.callbacks.LocationPickerCallbackEvent;
import mobi.vallefen.callbacks.MainMapVisibleEvent;
import mobi.vallefen.callbacks.MapTapCallback;
import mobi.vallefen.callbacks.MessagesBadgeEvent;
import mobi.vallefen.callbacks.MyPortCallback;
import mobi.vallefen.callbacks.NoticeOpenEvent;
import mobi.vallefen.callbacks.OnMapEvent;
import mobi.vallefen.callbacks.PoiPremiumAnimationEvent;
import mobi.vallefen.callbacks.RegattaJoinEvent;
import mobi.vallefen.callbacks.RegattasTapCallback;
import mobi.vallefen.callbacks.RouteFarCallback;
import mobi.vallefen.callbacks.SetWeatherDescriptionsCallback;
import mobi.vallefen.callbacks.ShowNoticesCountEvent;
import mobi.vallefen.callbacks.ShowProDialogCallback;
import mobi.vallefen.callbacks.TraceEvent;
import mobi.vallefen.callbacks.UpdateLangCallback;
import mobi.vallefen.callbacks.UserDangerAreaVoteCallback;
import mobi.vallefen.callbacks.UserEmergencyAnimationCallback;
import mobi.vallefen.callbacks.WeatherEvent;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Calcs;
import mobi.vallefen.helpers.HCKalmanAlgorithm;
import mobi.vallefen.helpers.MapMenu;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.helpers.SwipeGestureListener;
import mobi.vallefen.helpers.UserDrivenAsyncData;
import mobi.vallefen.helpers.WaterObjectsAsyncData;
import mobi.vallefen.menu.ShopFragment;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.AreaSign;
import mobi.vallefen.models.objects.DangerArea;
import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.MyUnit;
import mobi.vallefen.models.objects.MyUnits;
import mobi.vallefen.models.objects.Notice;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Regatta;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.Sign;
import mobi.vallefen.models.objects.User;
import mobi.vallefen.models.objects.UserDangerArea;
import mobi.vallefen.models.objects.UserNote;
import mobi.vallefen.models.objects.UserReport;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.models.objects.WaterObject;
import mobi.vallefen.models.objects.WaterObjects;
import mobi.vallefen.models.objects.Weather;
import mobi.vallefen.models.objects.WeatherData;
import mobi.vallefen.models.realmObjects.RMAreaSign;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMEmergencyLocations;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMLocation;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMNotification;
import mobi.vallefen.models.realmObjects.RMPoi;
import mobi.vallefen.models.realmObjects.RMRoutePoints;
import mobi.vallefen.models.realmObjects.RMSign;
import mobi.vallefen.models.realmObjects.RMSignExtension;
import mobi.vallefen.models.realmObjects.RMWaterObject;
import mobi.vallefen.models.rest.Rest;

import cz.msebera.android.httpclient.Header;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.gt;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static com.mapbox.mapboxsdk.style.expressions.Expression.match;
import static com.mapbox.mapboxsdk.style.expressions.Expression.stop;
import static com.mapbox.mapboxsdk.style.expressions.Expression.switchCase;
import static com.mapbox.mapboxsdk.style.layers.Property.VISIBLE;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillPattern;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOffset;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;
import static mobi.vallefen.helpers.Names.DAY_FORMAT;
import static mobi.vallefen.helpers.Names.MONTH_FORMAT;
import static mobi.vallefen.helpers.Names.YEAR_FORMAT;
import static mobi.vallefen.helpers.Names.getMonthName;

/**
 * Map screen fragment. On creation it resets the shared static id lists, refills the static marker
 * bitmap caches, stores the preferences in a static field and starts the data syncs. Other code
 * reads these statics, so a second instance replaces what the first one set up.
 *
 * Fragment that draws the boat position, predicted position and route guidance on a Mapbox map,
 * and fills the speed, distance, ETA and direction widgets.
 *
 * Map screen fragment. It receives bus events to open notices, move the camera, trace routes and
 * refresh map layers, and it manages the regatta buttons and the map view's lifecycle.
 *
 * Hosts the map and shares marker bitmaps through static fields, so the bitmaps must be set before
 * any RegattasRacesAsync finishes, or the images added to the style will be null.
 */
@SuppressWarnings({"MissingPermission", "unused"})
public class MapFragment extends Fragment {

    static final int NOTIFICATION_POSITION_LEFT = 0;
    static final int NOTIFICATION_POSITION_RIGHT = 1;
    /**
     * Shared, static state filled from several places. These fields live as long as the process,
     * not the fragment.
     */
    public static Bitmap emergencyBitmap;
    public static Bitmap eventClusterBitmap;
    public static Bitmap eventMarkerBitmap;
    public static Bitmap favBitmap;
    public static FeatureCollection featureCollection;
    public static Bitmap fillPatternImage;
    /**
     * A static list, shared by every instance of this fragment.
     */
    public static List<Feature> list;
    public static Bitmap poiClusterBitmap;
    public static RegattaRace raceToFragment;
    public static Bitmap regattasBitmap;
    /**
     * Static and shared across instances; it must be assigned before any drawing or formatting
     * method runs.
     */
    public static SharedPreferences sharedPreferences;
    public static FeatureCollection woFeatureCollection;
    public static ArrayList<Integer> dangerAreasIds = new ArrayList<>();
    public static ArrayList<Integer> signsIds = new ArrayList<>();
    public static ArrayList<Integer> signsAreasIds = new ArrayList<>();
    public static ArrayList<Integer> poiCategoriesIds = new ArrayList<>();
   public static ArrayList<Integer> boatTypesIds = new ArrayList<>();
    public static Map<Integer, Bitmap> poiMarkerBitmap = new HashMap<>(); //cache
    /**
     * The keys are boat type ids. Each key yields one "users-N", "usersTraces-N" and "usersFavs-N"
     * layer.
     */
    public static Map<Integer, Bitmap> boatsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> buoysBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasMarkerBitmap = new HashMap<>();
    public static Map<Integer, Bitmap> signsAreasPatternBitmap = new HashMap<>();
    /**
     * Key 1 holds the note marker and key 2 the report marker, matching the keys of the result map
     * of UserDrivenDataAsync.
     */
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
    long kalmanTime;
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
    // Bounding box in integer units for the water object query in loadToMap. A water object is
    // kept only when its whole box lies inside these limits.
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
    /**
     * These flags keep the far and finish dialogs from being queued again while loadTraceDataToMap
     * is called repeatedly.
     */
    boolean dialogTraceFarIsShowing = false;
    boolean dialogTraceFinishIsShowing = false;

    int activeDialogPoiId = 0;
    /**
     * Records which message is shown, so hideMessage(type) only clears a message of the same type.
     */
    public int messageType = 0; //0 - none, 2 - no gps
    private boolean pulseActive = false;
    boolean permissionChecked = false;
    int permissionCheckCount = 0;
    Handler handlerProCheck = new Handler();

    // Sets up the Mapbox map once it is ready, wires the map and location listeners,
    // and starts the initial data loads.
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The guard keeps a repeated onCreate from registering twice, because EventBus throws when
        // the same subscriber is registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // moprRange is parsed from WKT text. A malformed string is rethrown unchecked, so the
        // fragment fails to create instead of running with a null polygon.
        try {
            // The cast needs the WKT to describe a single POLYGON. Any other geometry type throws
            // ClassCastException.
            moprRange = (Polygon)
                    new WKTReader().read(moprPolygon);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // The static lists are replaced with new empty instances rather than cleared. A caller
        // still holding an old list keeps its contents and no longer sees updates.
        list = new ArrayList<>();
        dangerAreasIds = new ArrayList<>();
        signsIds = new ArrayList<>();
        signsAreasIds = new ArrayList<>();
        poiCategoriesIds = new ArrayList<>();
        boatTypesIds = new ArrayList<>();

        Mapbox.getInstance(getActivity(), "");
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000);

        // mapWidth stays 0 when there is no activity, so code that reads it has to accept 0.
        DisplayMetrics metrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mapWidth = metrics.widthPixels;
        }

        if (getActivity() != null) {
            // Only these three maps are cleared before refilling. The signs, sign area, pattern
            // and user data maps are only overwritten by key, so keys that drop out of the
            // MainActivity tables stay in those maps.
            poiMarkerBitmap.clear();
            boatsMarkerBitmap.clear();
            buoysBitmap.clear();

            // The cast assumes the drawable is a bitmap. A vector or other drawable type throws
            // ClassCastException here. A missing drawable gives null, and null is what gets
            // stored.
            BitmapDrawable mapResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_event_marker_map);

            eventMarkerBitmap = mapResource != null ? mapResource.getBitmap() : null;

            for (Map.Entry<Integer, String> iconBuoys : MainActivity.buoysImages.entrySet()) {
                // getIdentifier returns 0 for a name with no matching drawable, and getDrawable
                // then throws for id 0. Every name in these tables must match a drawable in this
                // package.
                int id = getActivity().getResources().getIdentifier(iconBuoys.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                // A key can map to null, so readers of these maps must check the value as well as
                // the key.
                buoysBitmap.put(iconBuoys.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.poiCategoriesImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                poiMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> boat : MainActivity.boatTypesImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(boat.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                boatsMarkerBitmap.put(boat.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsAreasImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsAreasMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.signsAreasPatterns.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                signsAreasPatternBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            for (Map.Entry<Integer, String> poi : MainActivity.userDrivenDataImages.entrySet()) {
                int id = getActivity().getResources().getIdentifier(poi.getValue(), "drawable", getActivity().getPackageName());
                BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), id);
                userDrivenDataMarkerBitmap.put(poi.getKey(), resource != null ? resource.getBitmap() : null);
            }

            BitmapDrawable resource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_event_cluster);
            eventClusterBitmap = resource != null ? resource.getBitmap() : null;

            BitmapDrawable poiClusterResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_poi_cluster);
            poiClusterBitmap = poiClusterResource != null ? poiClusterResource.getBitmap() : null;

            BitmapDrawable patternResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.pattern);
            fillPatternImage = patternResource != null ? patternResource.getBitmap() : null;

            BitmapDrawable regattasResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_poi_regaty);
            regattasBitmap = regattasResource != null ? regattasResource.getBitmap() : null;

            BitmapDrawable favResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.heart_closed_red2);
            favBitmap = favResource != null ? favResource.getBitmap() : null;

            BitmapDrawable emergencyResource = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.pin_emergency);
            emergencyBitmap = emergencyResource != null ? emergencyResource.getBitmap() : null;
        }

        // The change date is set five minutes in the past, so any check against it sees the map as
        // already changed when the screen opens.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, -5);
        mapChangedDate = now.getTime();

        // sharedPreferences is assigned only when an activity is present. Without one, the sync
        // calls below receive the static value, which is either null or left over from an earlier
        // instance.
        if (getActivity() != null) {
            sharedPreferences = requireActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key),
                    Context.MODE_PRIVATE);
        }

        // Synchronize map data
        Rest.waterObjectsSync(sharedPreferences);
        // The syncs are started in this order, one after another, all with the same preferences.
        Rest.mapDataSync(sharedPreferences);
        Rest.poisSync(sharedPreferences);
        Rest.eventsSync(sharedPreferences);

        // The flag is reset on every creation, so the notification it guards can be shown again
        // each time the map opens.
        sharedPreferences.edit().putBoolean("showedNotification", false).apply();
        sharedPreferences.edit().putString("appVersion", getString(R.string.version)).apply();

        // This line is not null-checked, unlike the earlier uses of getActivity().
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-runs the pro check every 10 seconds once posted
        runnableProCheck = new Runnable() {

            @Override
            public void run() {
                proCheck();
                handlerProCheck.postDelayed(this, 10000L);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        locationManager = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // The sailing singleton shares this LocationManager, so other code that reads it depends
        // on this view having been created.
        Sailing.getInstance().locationManager = locationManager;

        // Inflating through a themed context makes the layout use AppTheme no matter what theme
        // the host activity has.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_map, container, false);

        mapView = rootView.findViewById(R.id.mapView);
        // MapView must receive onCreate with the saved state before it is used; the same bundle is
        // kept in savedInstance for later map setup.
        mapView.onCreate(savedInstanceState);

        savedInstance = savedInstanceState;

        weatherRelativeLayout = rootView.findViewById(R.id.weatherRelativeLayout);
        weatherRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can arrive after the fragment has been detached, and getActivity() is
                // null then, so every handler checks it first.
                if(getActivity() != null) {
                    if(Sailing.getInstance().isPro) {
                        // A sheet already shown under tag "menu" blocks this one, so two sheets
                        // are not stacked. This sheet itself is shown under another tag, so it
                        // does not block the others.
                        if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                            WeatherBottomSheetDialogFragment bottomSheetDialogFragment = new WeatherBottomSheetDialogFragment();
                            bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "WeatherBottomSheetDialogFragment");
                        }
                    } else {
                        showProDialog();
                    }
                }
            }
        });

        openTilesTextView = rootView.findViewById(R.id.openTilesTextView);
        openTilesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the link fails if no app can handle ACTION_VIEW; the exception is caught
                // so the tap does not crash the app.
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.open_tiles_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        dialogConstraintLayout = rootView.findViewById(R.id.dialogConstraintLayout);
        openStreetMapTextView = rootView.findViewById(R.id.openStreetMapTextView);
        geoportalTextView = rootView.findViewById(R.id.geoportalTextView);
        openStreetMapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.open_street_map_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
        geoportalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(getActivity() != null) {
                        Uri uri = Uri.parse(getActivity().getString(R.string.geoportal_link));
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(uri);
                        startActivity(myIntent);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        // swallows taps so they don't reach the map while loading
        loaderConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });


        noWeatherRelativeLayout = rootView.findViewById(R.id.noWeatherRelativeLayout);
        isWeatherRelativeLayout = rootView.findViewById(R.id.isWeatherRelativeLayout);
        actWeatherImageView = rootView.findViewById(R.id.actWeatherImageView);
        actTemperatureTextView = rootView.findViewById(R.id.actTemperatureTextView);
        actWindTextView = rootView.findViewById(R.id.actWindTextView);
        noWeatherTextView = rootView.findViewById(R.id.noWeatherTextView);
        actWindDirImageView = rootView.findViewById(R.id.actWindDirImageView);

        messageRelativeLayout = rootView.findViewById(R.id.messageRelativeLayout);
        messageTextView = rootView.findViewById(R.id.messageTextView);
        alertImageView = rootView.findViewById(R.id.alertImageView);

        sailingConstraintLayout = rootView.findViewById(R.id.sailingConstraintLayout);
        traceArrowImageView = rootView.findViewById(R.id.traceArrowImageView);
        setPointTextView = rootView.findViewById(R.id.setPointTextView);
        windDirImageView = rootView.findViewById(R.id.windDirImageView);

        traceEtaTextView = rootView.findViewById(R.id.traceEtaTextView);
        toDestTextView = rootView.findViewById(R.id.toDestTextView);

        speedImageView = rootView.findViewById(R.id.speedImageView);
        weatherSeparatorTextView = rootView.findViewById(R.id.weatherSeparatorTextView);
        weatherSeparator2TextView = rootView.findViewById(R.id.weatherSeparator2TextView);
        windImageView = rootView.findViewById(R.id.windImageView);
        speedTextView = rootView.findViewById(R.id.speedTextView);
        speedUnitTextView = rootView.findViewById(R.id.speedUnitTextView);
        speedTextView.setText("0.0");

        badgeConstraintLayout = rootView.findViewById(R.id.badgeConstraintLayout);

        safetyActionButton = rootView.findViewById(R.id.safetyActionButton);
        safetyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        SafetyBottomSheetDialogFragment bottomSheetDialogFragment = new SafetyBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "SafetyBottomSheetDialogFragment");
                    }
                }
            }
        });

        sailingConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trace details are for pro users only; everyone else is shown the upgrade dialog.
                if(Sailing.getInstance().isPro)
                    traceAction();
                else
                    showProDialog();

            }
        });

        targetActionButton = rootView.findViewById(R.id.targetActionButton);
        targetActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fixToLocationToggleAction();
            }
        });

        playActionButton = rootView.findViewById(R.id.playActionButton);
        playActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPauseAction();
            }
        });

        stopActionButton = rootView.findViewById(R.id.stopActionButton);
        stopActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStopDialog();
            }
        });

        plusActionButton = rootView.findViewById(R.id.menuImageButton);
        plusActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        MenuBottomSheetDialogFragment bottomSheetDialogFragment = new MenuBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
                    }
                }
            }
        });

        layersMapActionButton = rootView.findViewById(R.id.layersImageButton);
        layersMapActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("layers_map") == null) {
                        LayersMenuBottomSheetDialogFragment bottomSheetDialogFragment = new LayersMenuBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "layers_map");
                    }
                }
            }
        });

        chooseImageButton = rootView.findViewById(R.id.chooseImageButton);
        chooseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                        ChooseBottomSheetDialogFragment bottomSheetDialogFragment = new ChooseBottomSheetDialogFragment();
                        bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
                    }
                }
            }
        });

        regattaActionButton = rootView.findViewById(R.id.racingActionButton);
        racingBackActionButton = rootView.findViewById(R.id.racingBackActionButton);
        regattaActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegatta(false, null);
            }
        });
        // Race mode starts off each time the view is created, and the button references must be
        // set before this call.
        disableRace();

        filterUsersActionButton = rootView.findViewById(R.id.filterUsersActionButton);
        filterPoiActionButton = rootView.findViewById(R.id.filterPoiActionButton);
        filterEventsActionButton = rootView.findViewById(R.id.filterEventsActionButton);

        closeFilterUsersActionButton = rootView.findViewById(R.id.closeFilterUsersActionButton);
        closeFilterPoiActionButton = rootView.findViewById(R.id.closeFilterPoiActionButton);
        closeFilterEventsActionButton = rootView.findViewById(R.id.closeFilterEventsActionButton);

        closeFilterPoiRelativeLayout = rootView.findViewById(R.id.closeFilterPoiRelativeLayout);
        closeFilterEventsRelativeLayout = rootView.findViewById(R.id.closeFilterEventsRelativeLayout);
        closeFilterUsersRelativeLayout = rootView.findViewById(R.id.closeFilterUsersRelativeLayout);

        // These filter buttons have empty listeners, so tapping them does nothing.
        filterUsersActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        filterPoiActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        filterEventsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        closeFilterUsersActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For users only the filters are reset. No cached list is cleared, so the reload
                // still shows the users with the default filters.
                UsersFilters.getInstance().reset();
                setFiltersButtons();
                loadUsersToMap();
            }
        });

        closeFilterPoiActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showOnMap is cleared and the cached POI list is emptied before the reload, so
                // loadPoiToMap finds nothing to draw and the markers disappear.
                PoiFilters.getInstance().showOnMap = false;
                PoiFilters.getInstance().reset();
                Sailing.getInstance().poi.clear();
                setFiltersButtons();
                loadPoiToMap();
            }
        });

        closeFilterEventsActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventsFilters.getInstance().showOnMap = false;
                EventsFilters.getInstance().reset();
                Sailing.getInstance().events.clear();
                setFiltersButtons();
                loadEventsToMap();
            }
        });


        contextFragmentLinearLayout = rootView.findViewById(R.id.contextFragmentLinearLayout);
        contextNameTextView = rootView.findViewById(R.id.contextNameTextView);
        contextCloseButton = rootView.findViewById(R.id.contextCloseButton);


        // Cached hourly forecast data is drawn right away when there is any, without waiting for a
        // new fetch.
        if (Weather.getInstance().forecastHourly.size() > 0) loadWeatherToMap();

        fixDevicesView();

        /* loader & info  */
        toggleLoader(true);
        showLoadingDataMessage();

        setMainMapVisible(false);
        loadingData = true;
        // The loading state is set before initMap, so map callbacks that check loadingData see it
        // as true.
        initMap();
        createDangerAreaNotificationChannel();
        createNotificationChannel();

        loadAppLink();

        return rootView;
    }

    /**
     * Decides, from the time stored in activeTimeOff, whether a trace left running should be ended
     * or offered for continuation, and asks the user through a confirm dialog.
     */
    public void checkTraceDuration() {
        // A null activeTimeOff means there is nothing to check, so isActive is left as it is and
        // no dialog appears.
        if(Sailing.getInstance().activeTimeOff == null) return;

        // isActive is cleared before either dialog is shown; it is set again only when the
        // continue answer arrives in onAppCrashCallback.
        Sailing.getInstance().isActive = false;

        Calendar then = Calendar.getInstance();
        then.setTime(Sailing.getInstance().activeTimeOff);

        Date date = new Date();
        Date date1 = then.getTime();
        // diff is in milliseconds; dividing by 1000 then 60 truncates to whole minutes, so
        // 3,659,999 ms gives 60 minutes and does not count as over the limit.
        long diff = date.getTime() - date1.getTime();

        long diffMinutes = (long) (diff / 1000) / 60;
        // More than 60 whole minutes since activeTimeOff stops the trace and offers to start a new
        // one; 60 minutes or less keeps it and offers to continue. The dialog codes 13 and 12 tell
        // the two cases apart.
        if(diffMinutes > 60) {
            stopAction();
            if(getActivity() != null) {
                ConfirmBottomSheetDialogFragment bottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(
                    getString(R.string.map_dialog_trace_active_title),
                    0,
                    getString(R.string.map_dialog_trace_active_info_start_new),
                    13
                );
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
            }
        } else {
            if(getActivity() != null) {
                ConfirmBottomSheetDialogFragment bottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(
                    getString(R.string.map_dialog_trace_active_title),
                    0,
                    getString(R.string.map_dialog_trace_active_info_continue_old),
                    12
                );
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
            }
        }
    }

    /**
     * Receives the user's answer to the dialogs shown by checkTraceDuration. CONTINUE confirmed
     * resumes the trace, CONTINUE declined stops it, and START confirmed begins a new one through
     * playPauseAction. START declined does nothing.
     */
    @Subscribe
    public void onAppCrashCallback(AppCrashCallback c) {
        if (c.mode == AppCrashCallback.CONTINUE) {
            if(c.confirmed) {
                Sailing.getInstance().isActive = true;
            } else {
                Sailing.getInstance().isActive = false;
                stopAction();
            }
        } else if (c.mode == AppCrashCallback.START) {
            // After the stale trace was already stopped in checkTraceDuration, confirming START
            // starts recording again.
            if(c.confirmed) playPauseAction();
        }
    }

    /**
     * The channel name and id both come from the same string resource, so the user sees the id
     * text as the channel name. Creating a channel that already exists with the same id updates it
     * rather than duplicating it, so calling this on every view creation is harmless.
     */
    private void createDangerAreaNotificationChannel() {
        if(getActivity() != null) {
            String name = getActivity().getString(R.string.alerts_danger_area_channel_id);
            String id = getActivity().getString(R.string.alerts_danger_area_channel_id);
            String description = getActivity().getString(R.string.alerts_danger_area_channel_id_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // NotificationChannel is an API 26 class, so this code requires a device on API level
            // 26 or higher.
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Default app channel, built the same way as the danger-area channel.
     */
    private void createNotificationChannel() {
        if(getActivity() != null) {
            String name = getActivity().getString(R.string.default_notification_channel_id);
            String id = getActivity().getString(R.string.default_notification_channel_id);
            String description = getActivity().getString(R.string.default_channel_id_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getActivity().getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Opens the users screen over the map in the "frameLayout" container under tag "sail_users"
     * and adds it to the back stack, so Back returns to the map.
     */
    public void openMenuUsers(boolean toggle) {

        // Only closes the menu when asked, so callers that already closed it can pass false.
        if(toggle) toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new UsersFragment();
            // prevTab is set to "sail" and then overwritten with "sail_users" before commit; only
            // the second value remains once the method returns.
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            // The map fragment is hidden rather than removed, so its map and state survive while
            // the new screen is on top and come back when the back stack is popped.
            if (sailFragment != null) transaction.hide(sailFragment);
            // The fragment was created a few lines above and has not been added, so isAdded() is
            // false here and this removal never runs.
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_users");
            transaction.addToBackStack("sail_users");
            MainActivity.prevTab = "sail_users";

            transaction.commit();
        }
    }

    /**
     * Same flow as openMenuUsers for the POI screen under tag "sail_poi".
     */
    public void openMenuPoi(boolean toggle) {

        if(toggle) toggleMenu();

        if (getActivity() != null) {
            menuOn = false;
            setMainMapVisible(false);

            Fragment fragment = new PoiFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_poi");
            transaction.addToBackStack("sail_poi");
            MainActivity.prevTab = "sail_poi";

            transaction.commit();

        }
    }

    /**
     * Shows the event list in a bottom sheet instead of a full screen, and does not hide the map.
     * The sheet uses tag "menu", the tag the other buttons check before they open their own
     * sheets.
     */
    public void openMenuEvents(ArrayList<String> eids) {

        if (getActivity() != null) {
            menuOn = false;

            Bundle bundle = new Bundle();
            bundle.putString("entry", "first");
            // The "eids" key is only put in the bundle when there is at least one id; a null or
            // empty list leaves it out.
            if(eids != null && eids.size() > 0) bundle.putStringArrayList("eids", eids);
            bundle.putInt("from", 1);
            bundle.putString("type", "eventDetailsList");

            ChooseBottomSheetDialogFragment bottomSheetDialogFragment = new ChooseBottomSheetDialogFragment(bundle);
            bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
        }


    }

    /**
     * Same flow as openMenuUsers for the layers screen under tag "sail_layers"; the menu is always
     * toggled first.
     */
    public void openMenuLayers() {

        toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new LayersFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_layers");
            transaction.addToBackStack("sail_layers");
            MainActivity.prevTab = "sail_layers";

            transaction.commit();


        }
    }

    /**
     * Opens the shop screen under tag "sail_bats" with the same hide-and-add flow.
     */
    public void openMenuBats() {

        toggleMenu();

        if (getActivity() != null) {

            setMainMapVisible(false);
            menuOn = false;

            Fragment fragment = new ShopFragment();
            MainActivity.prevTab = "sail";
            Fragment sailFragment = getActivity().getSupportFragmentManager().findFragmentByTag("sail");

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_out, R.anim.fade_in, R.anim.slide_out_right);

            if (sailFragment != null) transaction.hide(sailFragment);
            if (fragment.isAdded()) transaction.remove(fragment);
            transaction.add(R.id.frameLayout, fragment, "sail_bats");
            transaction.addToBackStack("sail_bats");
            MainActivity.prevTab = "sail_bats";

            transaction.commit();


        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Sailing.getInstance().checkRoute(getContext());
        setFiltersButtons();
    }

    /**
     * Permission checks also start the location updates when permissions are already granted.
     */
    public void startLocationUpdates() {
        checkPermissions();
    }

    public void stopLocationUpdates() {
        // Updates are removed only when a listener exists; nothing is unregistered otherwise.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void showLocationPermissionDialog() {
        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ConfirmBottomSheetDialogFragment confirmBottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(
                        getString(R.string.map_dialog_background_perm_info),
                        0,
                        "",
                        10
                );
                confirmBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
            }
        }
    }

    @Subscribe
    public void onLocationPermissionCallback(LocationPermissionCallback locationPermissionCallback) {
        // Background location is a separate runtime permission only from Android 10, so nothing is
        // requested on older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
        }
    }

    public void checkNotificationsPermission() {
        if (getActivity() != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            }
        }
    }

    /**
     * Returns true below Android 10, where background location needs no separate grant, and also
     * when there is no activity.
     */
    public boolean checkPermissionsBackgroundLocation() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (getActivity() != null) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean checkPermissions() {
        // after more than 5 attempts, only the last known location is reused
        if (permissionCheckCount <= 5) {
            // below Android 10
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // GPS updates are requested every 1000 ms with no minimum distance, and the
                    // last known fix is processed at once so the map does not wait for the first
                    // update.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        locManager(location);
                    }
                } else {
                    // permissionChecked records that the system dialog was shown; the request
                    // result arrives in onRequestPermissionsResult.
                    permissionChecked = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
                // Android 10
            } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        locManager(location);
                    }
                } else {
                    permissionChecked = true;
                    // On Android 10 background location is requested together with foreground
                    // location in one dialog.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 1);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        locManager(location);
                    }
                } else {
                    permissionChecked = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        locManager(location);
                    }
                } else if (getActivity() != null) {
                    permissionChecked = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
            permissionCheckCount++;
        } else {
            // After the attempt limit, either location permission is enough to reuse the stored
            // location, whereas the earlier branches require both.
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (location != null) {
                    locManager(location);
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getActivity() != null) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (location != null) {
                        locManager(location);
                    }
                }
            } else {
                // From Android 10 updates start here only if background location was granted too,
                // so granting only foreground access leaves updates unstarted until
                // checkPermissions runs again.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (locationListener != null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            locManager(location);
                        }
                    }
                }
            }
        }
    }

    public void playPauseAction() {
        // Setting the test counter to its maximum keeps any test location logic from running once
        // the user starts sailing.
        testLocationCount = testLocationMax;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (!checkPermissionsBackgroundLocation()) {
                showLocationPermissionDialog();
            }
        }
        if (getActivity() != null) {
            Realm realm = Realm.getDefaultInstance();
            if (!Sailing.getInstance().isActive) {
                EventBus.getDefault().post(new KeepScreenOnEvent(true));
                playActionButton.setVisibility(View.INVISIBLE);
                stopActionButton.setVisibility(View.VISIBLE);
                stopActionButton.setBackgroundResource(R.drawable.style_fab_active);
                fixToLocationEnable();
                Sailing.getInstance().isActive = true;
                Sailing.getInstance().isPaused = false;
                // A new time record with no end marks an open sailing segment; stopAction later
                // closes the newest non-pause record.
                realm.beginTransaction();
                RMLocationTimes locationTimes = new RMLocationTimes();
                locationTimes.realmSet$start(new Date());
                locationTimes.realmSet$end(null);
                locationTimes.realmSet$isPause(false);
                realm.insert(locationTimes);
                realm.commitTransaction();
            }
            realm.close();
        }
    }

    public void stopAction() {
        EventBus.getDefault().post(new KeepScreenOnEvent(false));
        if (getActivity() != null) {
            playActionButton.setVisibility(View.VISIBLE);
            stopActionButton.setVisibility(View.GONE);
            targetActionButton.setVisibility(View.VISIBLE);
            fixToLocationEnable();
            Sailing.getInstance().isActive = false;
            Sailing.getInstance().isPaused = false;
            Sailing.getInstance().backgroundOnWaterCounter = 0;
            Sailing.getInstance().backgroundPushNotificationCounter = 0;
            if (mapboxMap != null && mapboxMap.getStyle() != null) {
                if (mapboxMap.getStyle().getLayer("meTrace") != null) {
                    mapboxMap.getStyle().removeLayer("meTrace");
                }
                if (mapboxMap.getStyle().getSource("meTrace") != null) {
                    mapboxMap.getStyle().removeSource("meTrace");
                }
            }
            meTracePoints.clear();
            // The database work is delayed 1.5 seconds after the UI is reset.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Realm realm = Realm.getDefaultInstance();
                    RealmResults<RMLocationTimes> locationTimesList = realm.where(RMLocationTimes.class).equalTo("isPause", false).findAll();
                    if (locationTimesList.size() > 0) {
                        // Only the most recent non-pause record gets an end time; older ones are
                        // left as they are.
                        RMLocationTimes locationTimes = locationTimesList.sort("start", Sort.DESCENDING).first();
                        if (locationTimes != null) {
                            Date newDate = new Date();
                            realm.beginTransaction();
                            locationTimes.realmSet$end(newDate);
                            realm.insertOrUpdate(locationTimes);
                            realm.commitTransaction();
                        }
                    }
                    Sailing.getInstance().endRoute();
                    fixToLocationDisable();

                    locationTimesList = realm.where(RMLocationTimes.class).equalTo("isPause", true).findAll();
                    if (locationTimesList.size() > 0) {

                        RMLocationTimes locationTimes = locationTimesList.sort("start", Sort.DESCENDING).first();
                        if (locationTimes != null) {
                            // An open pause is closed, and every pause record started between its
                            // start and the new end gets the same end time, so no overlapping
                            // pause stays open after stopping.
                            if (locationTimes.realmGet$end() == null) {
                                realm.beginTransaction();
                                Date newDate = new Date();
                                locationTimes.realmSet$end(newDate);
                                RealmResults<RMLocationTimes> locationTimesListC = realm.where(RMLocationTimes.class)
                                        .equalTo("isPause", true)
                                        .greaterThanOrEqualTo("start", locationTimes.realmGet$start())
                                        .lessThanOrEqualTo("start", locationTimes.realmGet$end())
                                        .findAll();
                                // insertOrUpdate below writes the modified records back inside the
                                // same transaction.
                                for (int i = 0; i < locationTimesListC.size(); i++) {
                                    if (locationTimesListC.get(i) != null) {
                                        locationTimesListC.get(i).realmSet$end(locationTimes.realmGet$end());
                                    }
                                }
                                realm.insertOrUpdate(locationTimesListC);
                                realm.commitTransaction();
                            }
                        }
                    }

                    Refresher.traces(sharedPreferences);
                    Sailing.getInstance().backgroundDate = new Date();
                    realm.close();
                }
            }, 1500);
        }
    }

    /**
     * Processes each location fix: refreshes nearby data, finds the water object under the
     * position, runs background reminders and finally passes the possibly snapped location on.
     */
    public void locManager(Location waterObjectsLocation) {

        if (Sailing.getInstance().waterObjectsLocation == null) {
            Sailing.getInstance().waterObjectsLocation = waterObjectsLocation;
            Rest.getWaterObjects(sharedPreferences);
        } else if (Sailing.getInstance().waterObjectsLocation.distanceTo(waterObjectsLocation) > 10000) {
            Sailing.getInstance().waterObjectsLocation = waterObjectsLocation;
            Rest.getWaterObjects(sharedPreferences);
        }

        // More water objects are loaded onto the map after moving over 80 km from initLocation;
        // initLocation is then reset so the next load needs another 80 km.
        if (initLocation != null && initLocation.distanceTo(waterObjectsLocation) > 80000) {
            loadMoreWOToMap(waterObjectsLocation);
            initLocation = waterObjectsLocation;
        }

        location = waterObjectsLocation;
        // Weather is requested only while none is cached; the timer entry records when that
        // request was made.
        if (Weather.getInstance().currentWeather == null) {
            MainActivity.timers.put("weather", new Date());
            Refresher.weather(MainActivity.isVisible);
        }


        GeometryFactory geometryFactory = new GeometryFactory();

        // The previous water object is saved before the search so a change of object can be
        // detected afterwards; the comparison is by reference, so a fresh WaterObject for the same
        // place also counts as a change.
        Sailing.getInstance().prevWaterObject = Sailing.getInstance().waterObject;
        /*
            find water object
        */
        if (waterObjectsLocation != null) {

            Coordinate coordinate = new Coordinate(waterObjectsLocation.getLongitude(), waterObjectsLocation.getLatitude());
            com.vividsolutions.jts.geom.Point locationPoint = geometryFactory.createPoint(coordinate);

            boolean isMy = false;
            if (Sailing.getInstance().waterObject != null) {
                // The current water object is kept as long as the position stays inside its area,
                // which skips the database query on most updates.
                if (locationPoint.within(Sailing.getInstance().waterObject.area)) {
                    isMy = true;
                } else {
                    Sailing.getInstance().waterObject = null;
                }
            }

            if (!isMy) {

                com.vividsolutions.jts.geom.Point point = geometryFactory.createPoint(coordinate);

                Realm realm = Realm.getDefaultInstance();
                Float distant = null;
                // Latitude and longitude are scaled to integers by WaterObjects' coordsAccuracy so
                // they can be compared with the stored integer bounding boxes; the query keeps
                // objects whose box overlaps a window of 1000 scaled units on each side of the
                // position.
                int currentLatitude = (int) (waterObjectsLocation.getLatitude() * WaterObjects.getInstance().coordsAccuracy);
                int currentLongitude = (int) (waterObjectsLocation.getLongitude() * WaterObjects.getInstance().coordsAccuracy);
                // This is only a coarse bounding-box prefilter; the exact point-in-polygon test
                // against the decoded WKB area follows in the loop below.
                RealmResults<RMWaterObject> realmWaterObjects = realm.where(RMWaterObject.class)
                        .greaterThanOrEqualTo("maxLatitude", currentLatitude - 1000)
                        .lessThanOrEqualTo("minLatitude", currentLatitude + 1000)
                        .greaterThanOrEqualTo("maxLongitude", currentLongitude - 1000)
                        .lessThanOrEqualTo("minLongitude", currentLongitude + 1000).findAll();
                if (realmWaterObjects.size() > 0) {
                    WaterObject nearWaterObject = null;
                    com.vividsolutions.jts.geom.Point nearPoint = null;
                    for (RMWaterObject realmWaterObject : realmWaterObjects) {
                        if (realmWaterObject.realmGet$area() != null) {

                            byte[] areaByteArray = realmWaterObject.realmGet$area();
                            WKBReader wkbReader = new WKBReader();
                            Geometry geometry = null;
                            try {
                                geometry = wkbReader.read(areaByteArray);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if (geometry != null) {
                                // A polygon that actually contains the point wins at once and ends
                                // the search, even if a nearby candidate was already recorded; the
                                // recorded nearPoint is then still applied below and overrides
                                // this match.
                                if (point.within(geometry)) {
                                    WaterObject realmWaterObjectTmp = new WaterObject();
                                    realmWaterObjectTmp.id = realmWaterObject.realmGet$id();
                                    realmWaterObjectTmp.idOSM = realmWaterObject.realmGet$idOSM();
                                    realmWaterObjectTmp.name = realmWaterObject.realmGet$name();
                                    realmWaterObjectTmp.area = geometry;
                                    Sailing.getInstance().waterObject = realmWaterObjectTmp;
                                    break;
                                } else {
                                    // nearestPoints returns the pair in argument order, so index 0
                                    // is the point on the water object's geometry closest to the
                                    // position, not the position itself.
                                    Coordinate coordinate1 = DistanceOp.nearestPoints(geometry, point)[0];
                                    Location location1 = new Location("");
                                    location1.setLatitude(coordinate1.y);
                                    location1.setLongitude(coordinate1.x);
                                    Float distantNew = waterObjectsLocation.distanceTo(location1);
                                    // A fix outside every polygon but within 30 metres of one is
                                    // treated as being on that water object, so GPS jitter near a
                                    // shoreline does not drop the boat off the water.
                                    if (distantNew < 30f) {
                                        // Only the closest candidate under 30 metres is kept; the
                                        // first candidate seeds the minimum, later ones replace it
                                        // only when strictly nearer.
                                        if (distant != null) {
                                            if (distantNew < distant) {
                                                distant = distantNew;
                                                nearPoint = geometryFactory.createPoint(new Coordinate(coordinate1.x, coordinate1.y));
                                                nearWaterObject = new WaterObject();
                                                nearWaterObject.id = realmWaterObject.realmGet$id();
                                                nearWaterObject.idOSM = realmWaterObject.realmGet$idOSM();
                                                nearWaterObject.name = realmWaterObject.realmGet$name();
                                                nearWaterObject.area = geometry;
                                            }
                                        } else {
                                            distant = distantNew;
                                            nearPoint = geometryFactory.createPoint(new Coordinate(coordinate1.x, coordinate1.y));
                                            nearWaterObject = new WaterObject();
                                            nearWaterObject.id = realmWaterObject.realmGet$id();
                                            nearWaterObject.idOSM = realmWaterObject.realmGet$idOSM();
                                            nearWaterObject.name = realmWaterObject.realmGet$name();
                                            nearWaterObject.area = geometry;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When a near water object was chosen, the reported location is snapped onto
                    // its edge, keeping the original altitude, accuracy, time and speed, so the
                    // trace drawn from it stays on the water.
                    if (nearPoint != null) {
                        Location locationNear = new Location("");
                        locationNear.setLatitude(nearPoint.getY());
                        locationNear.setLongitude(nearPoint.getX());
                        locationNear.setAltitude(waterObjectsLocation.getAltitude());
                        locationNear.setAccuracy(waterObjectsLocation.getAccuracy());
                        locationNear.setTime(waterObjectsLocation.getTime());
                        locationNear.setSpeed(waterObjectsLocation.getSpeed());
                        location = locationNear;
                        Sailing.getInstance().waterObject = nearWaterObject;
                    }
                }
            }
        }

        /*
            for background notifications
        */
        if (Sailing.getInstance().waterObject != Sailing.getInstance().prevWaterObject) {
            Sailing.getInstance().pushBackgroundDate = new Date();
            Sailing.getInstance().backgroundPushNotificationCounter = 0;
            Sailing.getInstance().backgroundOnWaterCounter = 0;
        }
        if (!MainActivity.isVisible && Sailing.getInstance().isActive && Sailing.getInstance().pushBackgroundDate != null) {
            /*
                on water push
            */
            if (Sailing.getInstance().waterObject != null) {

                // The counter moves toward +15 on water and toward -15 off water, one step per
                // location update, so a reminder needs 15 consecutive-leaning fixes before it can
                // fire, filtering out brief misclassifications.
                if (Sailing.getInstance().backgroundOnWaterCounter < 15) Sailing.getInstance().backgroundOnWaterCounter++;
                long currentTime = new Date().getTime();
                /*
                    on water - second pushTime
                 */
                Calendar secondPushTime = Calendar.getInstance();
                secondPushTime.setTime(Sailing.getInstance().pushBackgroundDate);
                secondPushTime.add(Calendar.HOUR, 6);
                /*
                    on water - firstPushTime
                */
                Calendar firstPushTime = Calendar.getInstance();
                firstPushTime.setTime(Sailing.getInstance().pushBackgroundDate);
                firstPushTime.add(Calendar.HOUR, 3);

                // On water the first reminder comes 3 hours after pushBackgroundDate and the
                // second after 6 hours; the second also stops the sailing and location updates.
                // For example, with pushBackgroundDate at 10:00 the reminders fire at 13:00 and
                // 16:00.
                if (Sailing.getInstance().backgroundOnWaterCounter >= 15) {
                    if (currentTime >= secondPushTime.getTime().getTime()) {
                        // Counter value 0 means no reminder sent, 1 means the first was sent, 2
                        // means the final one was sent, so each reminder fires at most once per
                        // timer period.
                        if (Sailing.getInstance().backgroundPushNotificationCounter == 0 || Sailing.getInstance().backgroundPushNotificationCounter == 1) {
                            Sailing.getInstance().backgroundPushNotificationCounter = 2;
                            showPushNotification(getString(R.string.map_push_on_water_2), true);
                            stopAction();
                            stopLocationUpdates();
                        }
                    } else if (currentTime >= firstPushTime.getTime().getTime()) {
                        if (Sailing.getInstance().backgroundPushNotificationCounter == 0) {
                            Sailing.getInstance().backgroundPushNotificationCounter = 1;
                            showPushNotification(getString(R.string.map_push_on_water_1), true);
                        }
                    }
                }
            }
            /*
                not on water push
            */
            else {

                if (Sailing.getInstance().backgroundOnWaterCounter > -15) Sailing.getInstance().backgroundOnWaterCounter--;
                // Reaching zero means the boat just crossed between on-water and off-water states,
                // so the notification stage is cleared for the new state.
                if (Sailing.getInstance().backgroundOnWaterCounter == 0) Sailing.getInstance().backgroundPushNotificationCounter = 0;
                long currentTime = new Date().getTime();
                /*
                    not on water- second pushTime
                 */
                Calendar secondPushTime = Calendar.getInstance();
                secondPushTime.setTime(Sailing.getInstance().pushBackgroundDate);
                secondPushTime.add(Calendar.MINUTE, 60);
                /*
                    not on water- firstPushTime
                */
                Calendar firstPushTime = Calendar.getInstance();
                firstPushTime.setTime(Sailing.getInstance().pushBackgroundDate);
                firstPushTime.add(Calendar.MINUTE, 30);

                // Off water the reminders come after 30 and 60 minutes instead, and the second one
                // ends the sailing.
                if (Sailing.getInstance().backgroundOnWaterCounter <= -15) {

                    if (currentTime >= secondPushTime.getTime().getTime()) {
                        if (Sailing.getInstance().backgroundPushNotificationCounter == 0 || Sailing.getInstance().backgroundPushNotificationCounter == 1) {
                            Sailing.getInstance().backgroundPushNotificationCounter = 2;
                            showPushNotification(getString(R.string.map_push_not_water_2), true);
                            stopAction();
                            stopLocationUpdates();
                        }
                    } else if (currentTime >= firstPushTime.getTime().getTime()) {
                        if (Sailing.getInstance().backgroundPushNotificationCounter == 0) {
                            Sailing.getInstance().backgroundPushNotificationCounter = 1;
                            showPushNotification(getString(R.string.map_push_not_water_1), true);
                        }
                    }
                }
            }
        }

        locationUpdate(location);
    }

    /**
     * used for refreshing map view while sailing
     *
     * @param location me location
     */
    public void locationUpdate(Location location) {
        Sailing.getInstance().currentLocation = location;

        if (!mapReady) {
            return;
        }

        // heading
        if (location.getBearing() > 0 && location.getSpeed() > 1) {
            Sailing.getInstance().currentHeading = Float.valueOf(location.getBearing()).doubleValue();
        } else {
            Sailing.getInstance().currentHeading = null;
        }

        // calc prediction
        if (location.getSpeed() > 1 && location.getAccuracy() <= MainActivity.H_ACCURACY && Sailing.getInstance().currentHeading != null) {
            Sailing.getInstance().predLocation = Calcs.predictLocation(location, Float.valueOf(location.getSpeed()).doubleValue(),
                    Sailing.getInstance().currentHeading);
        } else {
            Sailing.getInstance().predLocation = null;
        }

        // Centres the map and loads nearby data once, on the first fix after the map is ready,
        // unless a data load is already in progress.
        if (!firstLocation && !loadingData) {
            animateCameraToLocation(location);
            firstLocation = true;

            loadMoreWOToMap(location);

            initLocation = location;
        }

        // While comebackCounter is below 1 it counts up once per fix. After that, clearing
        // comebackLocation recentres the camera once on the next fix.
        if (comebackCounter >= 1) {
            if (!comebackLocation) {
                animateCameraToLocation(location);
                comebackLocation = true;
            }
        } else {
            comebackCounter += 1;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(mapChangedDate);
        cal.add(Calendar.SECOND, 15);

        // Camera follow runs only when follow mode is on, the user is not dragging, and no popup
        // is showing, so a manual pan or an open popup is never overridden by a location fix.
        if (fixToLocation && !dragging && (popupWindow == null || (popupWindow != null && !popupWindow.isShowing()))) {
            //as default use camera position values
            CameraPosition camNow = mapboxMap.getCameraPosition();
            if (camNow.target != null) {
                double bearing = camNow.bearing;

                //if heading is set in location and our speed is over "swimming", use it for bearing
                if (location.getBearing() >= 0 && location.getSpeed() > 1) {
                    bearing = location.getBearing();
                }

                // Rebuilt with tilt 0 and the old bearing so the screen projection below is
                // measured on a flat map, where a vertical pixel offset maps evenly to ground
                // distance.
                CameraPosition cp = new CameraPosition.Builder()
                        .target(camNow.target)
                        .bearing(camNow.bearing)
                        .tilt(0)
                        .zoom(camNow.zoom)
                        .build();
                //get screen x/y of camera target in real geo
                Location camLoc = new Location("");
                camLoc.setLongitude(camNow.target.getLongitude());
                camLoc.setLatitude(camNow.target.getLatitude());

                LatLng camLatLng = new LatLng();
                camLatLng.setLongitude(camNow.target.getLongitude());
                camLatLng.setLatitude(camNow.target.getLatitude());

                //flat camera position
                mapboxMap.setCameraPosition(cp);

                PointF pp = mapboxMap.getProjection().toScreenLocation(camLatLng);
                // Screen y grows downward, so subtracting moves the probe point toward the top of
                // the screen.
                pp.y -= 100f; //shift up 100 pixels

                LatLng shiftPoint = mapboxMap.getProjection().fromScreenLocation(pp);

                // Restores the original tilt right after the projection probe, so the flat camera
                // is never left in place.
                cp = new CameraPosition.Builder()
                        .target(cp.target)
                        .bearing(cp.bearing)
                        .tilt(camNow.tilt)
                        .zoom(cp.zoom)
                        .build();
                //set normal camera position
                mapboxMap.setCameraPosition(cp);

                Location shiftLoc = new Location("");
                shiftLoc.setLatitude(shiftPoint.getLatitude());
                shiftLoc.setLongitude(shiftPoint.getLongitude());

                LatLng shiftLatLng = new LatLng();
                shiftLatLng.setLongitude(shiftLoc.getLongitude());
                shiftLatLng.setLatitude(shiftLoc.getLatitude());

                //now we know distance between camera target and shifted target, get physical distance between them
                float d = camLoc.distanceTo(shiftLoc);

                // Uses five times the 100 pixel ground distance, so the camera target sits about
                // 500 screen pixels ahead of the boat along its course. If 100 pixels span 40 m,
                // the target lands 200 m ahead.
                Location newLoc = Calcs.getPointFromDistanceBearing(location, d * 5.0, bearing);

                CameraPosition cp2 = new CameraPosition.Builder()
                        .target(new LatLng(newLoc))
                        .bearing(bearing)
                        .tilt(camNow.tilt)
                        .zoom(cp.zoom)
                        .build();

                // Uses the course bearing when moving faster than 1 m/s, otherwise the bearing the
                // camera already had.
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp2), 250);
            }
        }

        loadMeToMap(location);
        loadPredictionToMap();

        processRegattas();

        RegattaRace activeRace = Sailing.getInstance().activeRace;
        if (activeRace != null && !activeRace.finished) {
            showMessage(getString(R.string.regattas_active_message), 4, 3);

            // Race tracks use the separate H_ACCURACY_2 limit, so a fix can be drawn on the map
            // yet left out of the race log.
            if (location.getAccuracy() <= MainActivity.H_ACCURACY_2)
                Sailing.getInstance().addRaceLocation(activeRace.id, location);
        } else {
            hideMessage(4);
        }

        int action = Sailing.getInstance().checkDangerAreaEntrance();

        loadDangerArea();

        // Notifications are stored only when an area id and type are both known. The action code
        // alone is not enough.
        if (action != 0 && Sailing.getInstance().enteredDangerAreaId != null && Sailing.getInstance().enteredDangerAreaType != null) {
            Realm realm = Realm.getDefaultInstance();
            RealmResults<RMNotification> nots = realm.where(RMNotification.class)
                    .beginGroup().equalTo("type", 1).or().equalTo("type", 2).endGroup()
                    .equalTo("idObject", Sailing.getInstance().enteredDangerAreaId).findAll();
            boolean raise = true;
            // Only if no type 1 or 2 notification for this area exists from the last 10 minutes.
            // Any newer entry suppresses the insert, which stops a boat near an edge from flooding
            // the list.
            if (nots.size() > 0) {
                for (RMNotification n : nots) {
                    Calendar cald = Calendar.getInstance();
                    cald.setTime(n.realmGet$time());
                    cald.add(Calendar.MINUTE, 10);
                    if (cald.getTimeInMillis() > (new Date().getTime())) {
                        raise = false;
                    }
                }
            }

            if (raise) {
                // add notification
                RMNotification notification = new RMNotification();
                // Every insert uses id 0, so through insertOrUpdate it overwrites whatever record
                // already has that id.
                Integer id = 0;
                notification.realmSet$id(id);
                notification.realmSet$type(Sailing.getInstance().enteredDangerAreaType);
                notification.realmSet$idObject(Sailing.getInstance().enteredDangerAreaId);
                notification.realmSet$time(new Date());
                notification.realmSet$trueTime(notification.realmGet$time());
                notification.realmSet$clicked(false);
                notification.realmSet$shortTxt(getString(R.string.map_danger_area_not));
                notification.realmSet$modified(false);
                notification.realmSet$deleted(false);
                notification.realmSet$synced(false);

                realm.beginTransaction();
                realm.insertOrUpdate(notification);
                realm.commitTransaction();

                // Clears the flag so the notification list is treated as having unseen entries.
                MapFragment.sharedPreferences.edit().putBoolean("showedNotification", false).apply();

            }
        }

        // Action codes 1, 2 and 3 are entered, closing and close. Each shows a banner and either
        // plays a sound in the foreground or, in the background, posts a push at most once per
        // minute, gated by entranceLast.
        switch (action) {
            case 1:
                if (getActivity() != null) {
                    showMessage(getActivity().getString(R.string.map_alert_danger_area_entered), 3, 0);
                }

                if (MainActivity.isVisible) {
                    playSound();
                } else {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.MINUTE, -1);

                    if (Sailing.getInstance().entranceLast.getTime() < cal2.getTime().getTime()) {
                        if (getActivity() != null) {
                            showPushNotification(getActivity().getString(R.string.map_alert_danger_area_entered), false);
                            Sailing.getInstance().entranceLast = new Date();
                        }
                    }
                }
                break;
            case 2:
                if (getActivity() != null) {
                    showMessage(getActivity().getString(R.string.map_alert_danger_area_closing), 3, 0);
                }

                if (MainActivity.isVisible) {
                    playSound();
                } else {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.MINUTE, -1);

                    if (Sailing.getInstance().entranceLast.getTime() < cal2.getTime().getTime()) {
                        if (getActivity() != null) {
                            showPushNotification(getActivity().getString(R.string.map_alert_danger_area_closing), false);
                            Sailing.getInstance().entranceLast = new Date();
                        }
                    }
                }
                break;
            case 3:
                if (getActivity() != null) {
                    showMessage(getActivity().getString(R.string.map_alert_danger_area_close), 3, 0);
                }

                if (MainActivity.isVisible) {
                    playSound();
                } else {
                    Calendar cal2 = Calendar.getInstance();
                    cal2.add(Calendar.MINUTE, -1);

                    if (Sailing.getInstance().entranceLast.getTime() < cal2.getTime().getTime()) {
                        if (getActivity() != null) {
                            showPushNotification(getActivity().getString(R.string.map_alert_danger_area_close), false);
                            Sailing.getInstance().entranceLast = new Date();
                        }
                    }
                }
                break;
            default:
                hideMessage(3);
                break;
        }


        // Sign-area alerts are checked only when no danger-area action is pending, so the two
        // never stack. The no-engine case (2) shows a banner without a sound or push.
        if (action == 0 && getActivity() != null) {
            switch (Sailing.getInstance().checkSignAreaEntrance()) {
                case 1:
                    showMessage(getActivity().getString(R.string.map_area_sign_alert_speed), 5, 0);

                    if (MainActivity.isVisible) {
                        playSound();
                    } else {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.add(Calendar.MINUTE, -1);

                        if (Sailing.getInstance().entranceLast.getTime() < cal2.getTime().getTime()) {
                            if (getActivity() != null) {
                                showPushNotification(getActivity().getString(R.string.map_area_sign_alert_warning) + "  " + getActivity().getString(R.string.map_area_sign_alert_speed), false);
                                Sailing.getInstance().entranceLast = new Date();
                            }
                        }
                    }
                    break;
                case 2:
                    showMessage(getActivity().getString(R.string.map_area_sign_alert_no_engine), 5, 2);
                    break;
                case 3:
                    showMessage(getActivity().getString(R.string.map_area_sign_alert_no_enter), 5, 0);

                    if (MainActivity.isVisible) {
                        playSound();
                    } else {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.add(Calendar.MINUTE, -1);

                        if (Sailing.getInstance().entranceLast.getTime() < cal2.getTime().getTime()) {
                            if (getActivity() != null) {
                                showPushNotification(getActivity().getString(R.string.map_area_sign_alert_warning) + "  " + getActivity().getString(R.string.map_area_sign_alert_no_enter), false);
                                Sailing.getInstance().entranceLast = new Date();
                            }
                        }
                    }
                    break;
                default:
                    hideMessage(5);
            }
        }

        // Filtering and logging stop while sailing is paused. Only fixes within H_ACCURACY are
        // stored.
        if (Sailing.getInstance().isActive && !Sailing.getInstance().isPaused) {
            filterLocation();
            // filterLocation works on the field; the filtered fix is the one logged and drawn
            location = this.location;

            //add location to list
            if (location.getAccuracy() <= MainActivity.H_ACCURACY) {
                Sailing.getInstance().addLocation(location);
            }
        }

        loadWeatherToMap();

        if (Sailing.getInstance().isActive) {
            // With no trace source yet, for example after a style reload, the trace is rebuilt
            // from stored locations since the start of the latest non-pause time span.
            if (mapboxMap.getStyle() == null ||
                    mapboxMap.getStyle().getSource("meTrace") == null) {
                Realm realm = Realm.getDefaultInstance();

                RealmResults<RMLocationTimes> times = realm.where(RMLocationTimes.class)
                        .equalTo("isPause", false).findAll();

                meTracePoints.clear();

                if (times.size() > 0) {

                    final RMLocationTimes lastTs = times.sort("start", Sort.DESCENDING).first();
                    if (lastTs != null) {
                        RealmResults<RMLocation> locations = realm.where(RMLocation.class)
                                .greaterThanOrEqualTo("time", lastTs.realmGet$start())
                                .sort("time", Sort.ASCENDING).findAll();
                        if (locations.size() > 0) {
                            for (RMLocation l : locations) {
                                meTracePoints.add(Point.fromLngLat(l.realmGet$longitude(), l.realmGet$latitude()));
                            }

                            // Keeps the trace below maxTracePoints by dropping the oldest points.
                            // With the limit of 1800 and one fix per second, that is about 30
                            // minutes.
                            while (meTracePoints.size() >= maxTracePoints) {
                                meTracePoints.remove(0);
                            }
                        }
                    }
                }
            } else {
                if (!Sailing.getInstance().isPaused) {
                    //update geoJson trace
                    while (meTracePoints.size() >= maxTracePoints) {
                        meTracePoints.remove(0);
                    }
                    meTracePoints.add(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                }
            }

            if (meTracePoints.size() > 0 && mapboxMap.getStyle() != null) {
                if (mapboxMap.getStyle().getSource("meTrace") == null) {
                    LineString lineString = LineString.fromLngLats(meTracePoints);
                    GeoJsonSource source = new GeoJsonSource("meTrace", lineString);

                    mapboxMap.getStyle().addSource(source);

                    // Add layer to the map
                    int boatColor;
                    int boatType = sharedPreferences.getInt("boatType", 0);

                    switch (boatType) {
                        case 1:
                            boatColor = MainActivity.boatTypesColors.get(1);
                            break;
                        case 2:
                            boatColor = MainActivity.boatTypesColors.get(2);
                            break;
                        case 3:
                            boatColor = MainActivity.boatTypesColors.get(3);
                            break;
                        case 4:
                            boatColor = MainActivity.boatTypesColors.get(4);
                            break;
                        default:
                            boatColor = MainActivity.boatTypesColors.get(5);
                    }

                    LineLayer lineLayer = new LineLayer("meTrace", "meTrace");

                    lineLayer.setProperties(
                            PropertyFactory.lineWidth(2f),
                            PropertyFactory.lineColor(boatColor),
                            PropertyFactory.lineOpacity(0.8f)
                    );

                    // The trace layer goes under the prediction layer or the boat layer when
                    // either exists, so the boat icon stays drawn on top.
                    if (mapboxMap.getStyle().getLayer("mePredTrace") != null)
                        mapboxMap.getStyle().addLayerBelow(lineLayer, "mePredTrace");
                    else if (mapboxMap.getStyle().getLayer("me") != null)
                        mapboxMap.getStyle().addLayerBelow(lineLayer, "me");
                    else
                        mapboxMap.getStyle().addLayer(lineLayer);
                } else {
                    GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meTrace");
                    if (source != null) {

                        if (!Sailing.getInstance().isPaused) {
                            LineString lineString = LineString.fromLngLats(meTracePoints);

                            source.setGeoJson(lineString);
                        }
                    }
                }
            }
        }

        loadTraceDataToMap();

        loadRouteToDo();

        long nowMil = new Date().getTime();
        long locSec = location.getTime();

        if (Sailing.getInstance().inEmergency()) {
            Realm realm = Realm.getDefaultInstance();

            // An emergency point is recorded only for fixes newer than emergencyLocationInterval
            // seconds. At most one point is stored per interval, counted back from the fix time.
            if ((nowMil / 1000) - (locSec / 1000) < Sailing.getInstance().emergencyLocationInterval) {
                Date emLocMax = new Date();
                emLocMax.setTime(location.getTime());
                Calendar emCal = Calendar.getInstance();
                emCal.setTime(emLocMax);
                emCal.add(Calendar.SECOND, -Sailing.getInstance().emergencyLocationInterval);
                emLocMax = emCal.getTime();

                RealmResults newLocs = realm.where(RMEmergencyLocations.class)
                        .greaterThanOrEqualTo("time", emLocMax)
                        .findAll();
                if (newLocs.size() == 0) {
                    realm.beginTransaction();

                    RMEmergencyLocations loc = new RMEmergencyLocations();
                    loc.realmSet$latitude(location.getLatitude());
                    loc.realmSet$longitude(location.getLongitude());
                    Date measured = new Date();
                    measured.setTime(location.getTime());
                    loc.realmSet$time(measured);
                    realm.insertOrUpdate(loc);

                    realm.commitTransaction();
                }
            }
        }
    }

    /**
     * Also refreshes the static sharedPreferences from the activity. When the fragment has no
     * activity, user danger areas default to shown.
     */
    public void loadDangerArea() {
        // show danger area color
        boolean day = false;
        if (getActivity() != null) {
            sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            day = sharedPreferences.getBoolean("showUsersDangerAreasLayer", true);
        } else {
            day = true;
        }

        boolean showUsersDangerAreasLayer = day;
        new DangerAreaEnterAsync(mapboxMap, showUsersDangerAreasLayer).execute(new ArrayList[0]);
    }

    /**
     * Rejects single jumps by comparing the fix with where the previous fix would be after one
     * second at its speed and bearing.
     */
    public void filterLocation() {
        // The Kalman filter smooths the position (it keeps no speed or bearing, so the fix keeps its
        // own); it is fed only fixes at least a whole second apart, as it divides by that time.
        if (hcKalmanFilterCombined == null) {
            hcKalmanFilterCombined = new HCKalmanAlgorithm(location);
            kalmanTime = location.getTime();
        } else if (location.getTime() / 1000 > kalmanTime / 1000) {
            kalmanTime = location.getTime();
            Location smoothed = hcKalmanFilterCombined.processState(location);
            location = new Location(location);
            location.setLatitude(smoothed.getLatitude());
            location.setLongitude(smoothed.getLongitude());
        }

        Location currentLocation = location;

        if (kalmanPrevLocation != null) {
            Location vs = Calcs.predictLocationPerSecond(kalmanPrevLocation, Float.valueOf(kalmanPrevLocation.getSpeed()).doubleValue(), Float.valueOf(kalmanPrevLocation.getBearing()).doubleValue());
            //distance between last location and hypothetical one
            kalmanDistance = currentLocation.distanceTo(vs);
            //if we measured too big hop and too much times
            float err = currentLocation.getSpeed() < kalmanErrorSpeed ? kalmanErrorDistance : kalmanErrorDistance * 2;
            if (kalmanDistance > err) {
                // Up to three jumps in a row are replaced by the previous location. The fourth is
                // accepted and resets the counter, so a real position change cannot be blocked
                // forever.
                if (kalmanErrorCounter <= kalmanErrorMax) {
                    kalmanErrorCounter += 1;
                    //return previous location
                    currentLocation = kalmanPrevLocation;
                } else {
                    kalmanErrorCounter = 0;
                }
            } else {
                //reset counter
                kalmanErrorCounter = 0;
            }
        }

        // A replaced fix is stored as the previous one too, so the next prediction starts from the
        // last accepted position.
        kalmanPrevLocation = currentLocation;

        location = currentLocation;
    }

    /**
     * Does nothing without an activity or a notification manager. It always uses notification id
     * 0, so each new alert replaces the last one.
     */
    public void showPushNotification(final String text, boolean big) {
        if (getActivity() == null) return;

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Set the pending notification Activity launch flag
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //Set Notification Sound
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String channel_id = getActivity().getString(R.string.alerts_danger_area_channel_id);

        //Create Notification Object with the required Parameters
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), channel_id)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(getActivity().getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(defaultSound);

        if (big) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_notification);

        //Display Notification to the Status
        if (notificationManager != null) {
            notificationManager.notify(0, notificationBuilder.build());
        }

    }

    /**
     * Creates a new player on every call. The isPlaying branch covers a player that starts playing
     * as soon as it is created. Playback errors are logged and otherwise ignored.
     */
    public void playSound() {
        if (getActivity() == null) return;

        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alarm2);

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(getActivity(), R.raw.alarm2);
                }

                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * These camera moves are ignored until the map and its style are loaded.
     */
    public void animateCameraToLocation(Location location) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location)), 500);
        }
    }

    /**
     * The arguments come in longitude, latitude order, while LatLng takes latitude first.
     */
    public void animateCameraToLocation(Double longitude, Double latitude) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)), 500);
        }
    }

    public void animateCameraToLocation(Double longitude, Double latitude, Double zoom) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom), 500);
        }
    }

    public void loadMeToMap(Location location) {
        // Nothing is drawn until the map style is loaded and the fragment is attached; updates
        // arriving earlier are dropped.
        if (location != null && mapboxMap!= null && mapboxMap.getStyle() != null && getActivity() != null) {
            // The source, icon and layer are created on the first call; later calls only move the
            // point.
            if (mapboxMap.getStyle().getSource("me") != null) {
                GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("me");
                if (geoJsonSource != null) {
                    geoJsonSource.setGeoJson(Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                }
            }
            else {

                GeoJsonSource geoJsonSource = new GeoJsonSource("me", Point.fromLngLat(location.getLongitude(), location.getLatitude()).toJson());
                mapboxMap.getStyle().addSource(geoJsonSource);

                Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.me);
                mapboxMap.getStyle().addImage("me", icon);

                SymbolLayer symbolLayer = new SymbolLayer("me","me");
                symbolLayer.setProperties(PropertyFactory.iconImage("me"),
                        PropertyFactory.iconSize(0.3f),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconIgnorePlacement(true));
                mapboxMap.getStyle().addLayer(symbolLayer);

                // The camera follows only when the layer is first created; later position updates
                // don't move the camera here.
                if (fixToLocation) {
                    animateCameraToLocation(location);
                }
            }
        }
    }

    public void loadPredictionToMap() {
        // Without a position or heading, any prediction drawing is cleared. Layers are removed
        // before their sources because Mapbox refuses to remove a source still used by a layer.
        if (Sailing.getInstance().currentLocation == null || Sailing.getInstance().currentHeading == null) {
            if(mapboxMap.getStyle() != null){
                if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                    mapboxMap.getStyle().removeLayer("mePred");
                }
                if(mapboxMap.getStyle().getLayer("mePredTrace")!= null) {
                    mapboxMap.getStyle().removeLayer("mePredTrace");
                }
                if(mapboxMap.getStyle().getSource("mePred")!= null) {
                    mapboxMap.getStyle().removeSource("mePred");
                }
                if(mapboxMap.getStyle().getSource("mePredTrace")!= null) {
                    mapboxMap.getStyle().removeSource("mePredTrace");
                }
            }
        }
        else {

            Location locationFrom = Sailing.getInstance().currentLocation;
            Location locationTo = Sailing.getInstance().predLocation;

            // With no predicted location, the prediction layers and sources are removed, in the
            // same layer-first order.
            if (locationTo != null) {

                if(getActivity() != null && mapboxMap.getStyle() != null) {

                    if (mapboxMap.getStyle().getSource("mePred") != null) {
                        GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("mePred");
                        if (geoJsonSource != null) {
                            geoJsonSource.setGeoJson(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()).toJson());
                        }
                    } else {

                        GeoJsonSource geoJsonSource = new GeoJsonSource("mePred", Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()).toJson());
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.me_pred);
                        mapboxMap.getStyle().addImage("mePred", icon);

                        SymbolLayer symbolLayer = new SymbolLayer("mePred", "mePred");
                        symbolLayer.setProperties(PropertyFactory.iconImage("mePred"),
                                PropertyFactory.iconSize(0.3f),
                                PropertyFactory.iconAllowOverlap(true));

                        // The prediction marker goes below the "me" layer, so the current position
                        // is drawn on top.
                        if(mapboxMap.getStyle().getLayer("me")!= null){
                            mapboxMap.getStyle().addLayerBelow(symbolLayer,"me");
                        }
                        else{
                            mapboxMap.getStyle().addLayer(symbolLayer);
                        }

                    }

                    // The line always runs from the current location to the predicted one, and is
                    // rebuilt on every call.
                    if (mapboxMap.getStyle().getSource("mePredTrace") != null) {
                        GeoJsonSource geoJsonSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("mePredTrace");
                        if (geoJsonSource != null) {
                            List<Point> allPoints = new ArrayList<>();
                            allPoints.add(Point.fromLngLat(locationFrom.getLongitude(), locationFrom.getLatitude()));
                            allPoints.add(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()));
                            geoJsonSource.setGeoJson(LineString.fromLngLats(allPoints).toJson());
                        }
                    } else {

                        List<Point> allPoints = new ArrayList<>();
                        allPoints.add(Point.fromLngLat(locationFrom.getLongitude(), locationFrom.getLatitude()));
                        allPoints.add(Point.fromLngLat(locationTo.getLongitude(), locationTo.getLatitude()));

                        LineString lineString = LineString.fromLngLats(allPoints);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("mePredTrace", lineString);
                        mapboxMap.getStyle().addSource(geoJsonSource);

                        int lineColor = sharedPreferences.getInt("boatType", 0);
                        // boatType 1 to 4 picks its own colour; 0 or any other value falls back to
                        // colour 5.
                        switch (lineColor) {
                            case 4:
                                lineColor = MainActivity.boatTypesColors.get(4);
                                break;
                            case 3:
                                lineColor = MainActivity.boatTypesColors.get(3);
                                break;
                            case 2:
                                lineColor = MainActivity.boatTypesColors.get(2);
                                break;
                            case 1:
                                lineColor = MainActivity.boatTypesColors.get(1);
                                break;
                            default:
                                lineColor = MainActivity.boatTypesColors.get(5);
                                break;
                        }

                        LineLayer routeLayer = new LineLayer("mePredTrace", "mePredTrace");
                        routeLayer.setProperties(
                                PropertyFactory.lineWidth(2f),
                                PropertyFactory.lineColor(lineColor),
                                PropertyFactory.lineOpacity(0.8f));

                        // The prediction line goes below the prediction marker, giving the order
                        // me, mePred, mePredTrace from top to bottom.
                        if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                            mapboxMap.getStyle().addLayerBelow(routeLayer, "mePred");
                        }
                        else{
                            mapboxMap.getStyle().addLayer(routeLayer);
                        }

                    }
                }


            } else {

                if(mapboxMap.getStyle() != null){
                    if(mapboxMap.getStyle().getLayer("mePred")!= null) {
                        mapboxMap.getStyle().removeLayer("mePred");
                    }
                    if(mapboxMap.getStyle().getLayer("mePredTrace")!= null) {
                        mapboxMap.getStyle().removeLayer("mePredTrace");
                    }
                    if(mapboxMap.getStyle().getSource("mePred")!= null) {
                        mapboxMap.getStyle().removeSource("mePred");
                    }
                    if(mapboxMap.getStyle().getSource("mePredTrace")!= null) {
                        mapboxMap.getStyle().removeSource("mePredTrace");
                    }
                }
            }
        }

    }

    @Subscribe
    public void onRouteFarCallback(final RouteFarCallback routeFarCallback) {
        // Action 1 sets a new route; action 2 ends the current one. Any answer, 0 for none, ends
        // the prompt, so a later drift can show it again.
        dialogTraceFarIsShowing = false;
        switch (routeFarCallback.action) {
            case 1:
                setRoute();
                break;
            case 2:
                Sailing.getInstance().endRoute();
                break;
        }
    }

    public void loadTraceDataToMap() {

        // alert about far distance of the route
        if(Sailing.getInstance().routeDropDistance > 2000.0f) {
            // routeDropAlerted is set before the dialog is shown, so the alert counts as given
            // even when the fragment manager state is already saved and the dialog is skipped.
            if(!Sailing.getInstance().routeDropAlerted && !dialogTraceFarIsShowing) {
                dialogTraceFarIsShowing = true;
                Sailing.getInstance().routeDropAlerted = true;
                RouteFarBottomSheetDialogFragment routeFarBottomSheetDialogFragment = new RouteFarBottomSheetDialogFragment();
                // Showing a dialog after onSaveInstanceState would throw, so it is skipped in that
                // state.
                if(getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                    routeFarBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "RouteFarBottomSheetDialogFragment");
                }
            }
        }
        else if(Sailing.getInstance().routeDropDistance < 1000.0f) {
            Sailing.getInstance().routeDropAlerted = false;
        }

        if(getActivity() != null) {

            // loading current speed
            String speedStr = "0.0";
            if (Sailing.getInstance().currentLocation != null) {
                // A speed of 0 or less leaves the "0.0" default.
                if (Sailing.getInstance().currentLocation.getSpeed() > 0) {
                    Double speed = MyUnits.getSpeedValue((double) Sailing.getInstance().currentLocation.getSpeed(), sharedPreferences);
                    // From 10 upward the speed is shown without a decimal; below that, with one.
                    if (speed >= 10) {
                        speedStr = String.format(Locale.ENGLISH, "%.0f", speed);
                    } else {
                        speedStr = String.format(Locale.ENGLISH, "%.1f", speed);
                    }
                }
            }
            speedTextView.setText(speedStr);
            speedUnitTextView.setText(MyUnits.getUnit(sharedPreferences).speedAbr);

            if (Sailing.getInstance().isRoute()) {

                // A negative routeDistanceToDo means no distance is known; placeholders are shown
                // instead.
                if (Sailing.getInstance().currentLocation != null && Sailing.getInstance().routeDistanceToDo >= 0) {

                    double distanceToDest = Sailing.getInstance().routeDistanceToDo;
                    Double routeCourse = Sailing.getInstance().routeCourse;
                    MyUnit myUnit = MyUnits.getUnit(sharedPreferences);

                    // Closer than 150 to the destination, the trace ends. The flag keeps the end
                    // alert and stopAction to once per arrival; a fix 150 or more away clears it.
                    if (distanceToDest < 150) {

                        if (!dialogTraceFinishIsShowing) {
                            dialogTraceFinishIsShowing = true;
                            Sailing.getInstance().traceLocation = null;
                            if (getActivity() != null && !getActivity().getSupportFragmentManager().isStateSaved()) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_trace_end), 0);
                            }
                            stopAction();
                        }

                    }
                    else {
                        dialogTraceFinishIsShowing = false;

                        if (distanceToDest < 1000) {

                            if(getActivity() != null) {
                                // Unit ids up to 1 use metres and kilometres taken straight from
                                // the distance. Other units go through MyUnits.getDistanceValue
                                // and its abbreviation.
                                if (myUnit.id <= 1) {
                                    String sliderTxt = String.format(Locale.ENGLISH, "%.0f", distanceToDest) + " " + getActivity().getString(R.string.map_m);
                                    toDestTextView.setText(sliderTxt);
                                } else {
                                    String sliderTxt = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                    toDestTextView.setText(sliderTxt);
                                }
                            }

                        }
                        else if (distanceToDest > 1000000) {

                            if (myUnit.id <= 1) {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.0f", (distanceToDest / 1000)) + " " + getActivity().getString(R.string.map_km);
                                toDestTextView.setText(sliderTxt);
                            } else {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.0f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                toDestTextView.setText(sliderTxt);
                            }

                        }
                        else {

                            if (myUnit.id <= 1) {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.1f", distanceToDest / 1000) + " " + getActivity().getString(R.string.map_km);
                                toDestTextView.setText(sliderTxt);
                            }
                            else {
                                String sliderTxt = String.format(Locale.ENGLISH, "%.1f", MyUnits.getDistanceValue(distanceToDest, sharedPreferences)) + " " + MyUnits.getUnit(sharedPreferences).distAbr;
                                toDestTextView.setText(sliderTxt);
                            }

                        }

                    }

                    // -1 marks that no average speed is available; the previous ETA text is then
                    // left unchanged.
                    if(Sailing.getInstance().getAvgSpeed() != -1) {
                        // Distance divided by the average speed gives the remaining time. It is in
                        // seconds when the speed is per second. Example: 5000 / 2.5 = 2000 s, so 0
                        // hours and 33 minutes, rounded up to 0:34.
                        int sec = (int) (distanceToDest / Sailing.getInstance().getAvgSpeed());
                        int hours = sec / 3600;
                        int minutes = (sec - (hours * 3600)) / 60;
                        // Minutes are rounded up whenever any time remains, so the display never
                        // shows 0:00 before arrival.
                        minutes = (sec <= 0) ? minutes : minutes + 1;
                        String sliderEtaTxt = hours + ":" + (minutes < 10 ? "0" : "") + minutes;
                        traceEtaTextView.setText(sliderEtaTxt);
                    }

                    if(getActivity() != null) {
                        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_direction);
                        if (drawable != null) {
                            // The arrow is rotated relative to the camera bearing so it keeps
                            // pointing along the course when the map is rotated. Example: course
                            // 90 with bearing 30 gives 60.
                            float angle = routeCourse.floatValue() - (float) mapboxMap.getCameraPosition().bearing;
                            Drawable newimg = Pop.getRotateDrawable(drawable.getBitmap(), angle, this.getResources());
                            windDirImageView.setImageDrawable(newimg);
                        }
                    }

                } else {

                    MyUnit myUnit = MyUnits.getUnit(sharedPreferences);
                    String sliderEtaTxt = "--:--";
                    traceEtaTextView.setText(sliderEtaTxt);
                    String sliderTxt = "-" + myUnit.distAbr;
                    toDestTextView.setText(sliderTxt);

                }

                // With a route, the route widgets are shown; without one, the set-point widgets
                // are shown. Each branch hides the other set.
                traceArrowImageView.setVisibility(View.GONE);
                setPointTextView.setVisibility(View.GONE);

                windDirImageView.setVisibility(View.VISIBLE);
                traceEtaTextView.setVisibility(View.VISIBLE);
                toDestTextView.setVisibility(View.VISIBLE);

            } else {

                traceArrowImageView.setVisibility(View.VISIBLE);
                setPointTextView.setVisibility(View.VISIBLE);

                windDirImageView.setVisibility(View.GONE);
                traceEtaTextView.setVisibility(View.GONE);
                toDestTextView.setVisibility(View.GONE);

            }
        }

    }

    /**
     * Asks the server for a route from the current location to the trace location, stores it in
     * Realm and starts it. Without a selected water object, only an alert is shown.
     */
    public void setRoute() {
        if(Sailing.getInstance().waterObject == null) {
            if (getActivity() != null)
                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_route_no_water_object),1);
        } else {
            Location location = Sailing.getInstance().currentLocation;
            Location traceLocation = Sailing.getInstance().traceLocation;
            // Both ends of the route are required. Without them the method returns with no
            // message.
            if(location == null || traceLocation == null) return;

            RequestParams params = new RequestParams();
            params.put("c", 2);
            params.put("d", 2000);
            // x carries latitude and y carries longitude, for both the current and the trace
            // location.
            params.put("x0", location.getLatitude());
            params.put("y0", location.getLongitude());
            params.put("x1", traceLocation.getLatitude());
            params.put("y1", traceLocation.getLongitude());

            RestClient.get("get_route", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    if(getActivity() != null)
                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.map_dialog_trace_set_route), 3);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Any status other than 200 that reaches onSuccess is ignored with no message.
                    if (statusCode == 200) {
                        try {
                            if (response.getBoolean("result")) {
                                // The loader is hidden only when result is true. The error
                                // branches leave it as it is.
                                toggleLoader(false);
                                List<Location> routeLocations = new ArrayList<Location>();
                                List<String> routeWays = new ArrayList<String>();
                                List<com.vividsolutions.jts.geom.LineString> resultLines = new ArrayList<>();

                                JSONArray jsonArrRoutes = response.getJSONArray("routes");
                                if(jsonArrRoutes.length() == 1) {

                                    JSONArray jsonArrCoords = response.getJSONArray("coords");
                                    if(jsonArrCoords.length() > 0) {
                                        for(int i=0; i<jsonArrCoords.length(); i++) {
                                            JSONObject jsonObjectWO = jsonArrCoords.getJSONObject(i).getJSONObject("wo");
                                            // A water object gives a name only when both
                                            // closest_lat and closest_lon are present and
                                            // non-empty.
                                            if(jsonObjectWO.has("closest_lat") && !jsonObjectWO.getString("closest_lat").equals("") && jsonObjectWO.has("closest_lon") && !jsonObjectWO.getString("closest_lon").equals("")) {
                                                routeWays.add(jsonObjectWO.getString("name"));
                                            }
                                        }

                                        for(int i=0; i<jsonArrRoutes.length(); i++) {
                                            JSONObject jsonObjectRoute = jsonArrRoutes.getJSONObject(i);
                                            if(i == 0) {
                                                if(jsonObjectRoute.has("startg") && jsonObjectRoute.getJSONArray("startg").length() >= 2) {
                                                    // The server arrays are in longitude, latitude
                                                    // order, so index 0 goes to longitude and index 1 to
                                                    // latitude.
                                                    Double lng = Double.valueOf(jsonObjectRoute.getJSONArray("startg").get(0).toString());
                                                    Double lat = Double.valueOf(jsonObjectRoute.getJSONArray("startg").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    routeLocations.add(location);
                                                }
                                            }
                                            // Identity comparison, not equals(): the "end"
                                            // coordinates are used only when traceLocation is the
                                            // very same object as homeLocation. Any other target,
                                            // even one at the same position, uses "endg".
                                            if(Sailing.getInstance().traceLocation == Sailing.getInstance().homeLocation) {
                                                if(jsonObjectRoute.has("end") && jsonObjectRoute.getJSONArray("end").length() >= 2) {
                                                    Double lng = Double.valueOf(jsonObjectRoute.getJSONArray("end").get(0).toString());
                                                    Double lat = Double.valueOf(jsonObjectRoute.getJSONArray("end").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    // Each route overwrites slot i+1 with its end point.
                                                    // With the single route accepted here, the list ends
                                                    // as [start, end], which is what the size check
                                                    // further down expects.
                                                    if(i + 1 < routeLocations.size()) routeLocations.remove(i+1);
                                                    routeLocations.add(i+1, location);
                                                }
                                            } else {
                                                if(jsonObjectRoute.has("endg") && jsonObjectRoute.getJSONArray("endg").length() >= 2) {
                                                    double lng = Double.parseDouble(jsonObjectRoute.getJSONArray("endg").get(0).toString());
                                                    double lat = Double.parseDouble(jsonObjectRoute.getJSONArray("endg").get(1).toString());
                                                    Location location = new Location("");
                                                    location.setLatitude(lat);
                                                    location.setLongitude(lng);
                                                    if(i + 1 < routeLocations.size()) routeLocations.remove(i+1);
                                                    routeLocations.add(i+1, location);
                                                }
                                            }
                                            if(jsonObjectRoute.has("reduced")) {
                                                String WKTRoute = jsonObjectRoute.getString("reduced");
                                                try {
                                                    resultLines.add((com.vividsolutions.jts.geom.LineString) new WKTReader().read(WKTRoute));
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    }
                                    // Stored routes are replaced only when the reply gives exactly
                                    // one start, one end and one parsed line. Anything else keeps
                                    // the previous stored route and shows the no-route alert.
                                    if(routeLocations.size() == 2 && resultLines.size() == 1) {
                                        Realm realm = Realm.getDefaultInstance();
                                        RealmResults<RMRoutePoints> results = realm.where(RMRoutePoints.class).findAll();
                                        // The old points are deleted and committed in their own
                                        // transaction before the new ones are inserted. So the
                                        // stored route is empty for a short time between the two
                                        // commits.
                                        realm.beginTransaction();
                                        results.deleteAllFromRealm();
                                        realm.commitTransaction();
                                        realm.beginTransaction();
                                        for(int i=0; i<routeLocations.size(); i++) {
                                            RMRoutePoints rmRoutePoints = new RMRoutePoints();
                                            // lp keeps the point order, 0 for the start and 1 for
                                            // the end.
                                            rmRoutePoints.realmSet$lp(i);
                                            rmRoutePoints.realmSet$latitude(routeLocations.get(i).getLatitude());
                                            rmRoutePoints.realmSet$longitude(routeLocations.get(i).getLongitude());
                                            // Names come from routeWays by the same index as the
                                            // points. They line up only while the coords entries
                                            // yield one name per route point.
                                            rmRoutePoints.realmSet$name(routeWays.get(i));
                                            // Only the first point gets the route geometry, since
                                            // resultLines holds a single line here.
                                            if( i < resultLines.size() ) rmRoutePoints.realmSet$line( resultLines.get(i).toString() );
                                            realm.insertOrUpdate(rmRoutePoints);
                                        }
                                        realm.commitTransaction();

                                        Sailing.getInstance().startRoute(getContext());

                                    } else {
                                        if(getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_route), 1);
                                        }
                                    }
                                } else {
                                    if(getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_route), 1);
                                    }
                                }
                            } else {
                                // Only error codes 204 and 206 show an alert. Other codes show
                                // nothing, and a missing code shows the generic REST error.
                                JSONObject error = response.getJSONObject("error");
                                if (error.has("code")) {
                                    int code = error.getInt("code");
                                    if (code == 204) {
                                        if(getActivity() != null) {
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_bad_coords), 1);
                                        }
                                    }
                                    if (code == 206) {
                                        if(getActivity() != null)
                                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.route_error_no_water), 1);
                                    }
                                } else {
                                    if(getActivity() != null)
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(getActivity() != null)
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }

    public void loadWeatherToMap() {
        try {
            if(Weather.getInstance().lastUpdate != null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, -3);
                // Weather is shown only if it was updated within the last 3 hours. Otherwise both
                // panels keep their current visibility.
                if(Weather.getInstance().lastUpdate.getTime() > cal.getTime().getTime()) {
                    noWeatherRelativeLayout.setVisibility(View.INVISIBLE);
                    isWeatherRelativeLayout.setVisibility(View.VISIBLE);
                    int gmt = 0;
                    actWeatherImageView = this.rootView.findViewById(R.id.actWeatherImageView);
                    actWindTextView = this.rootView.findViewById(R.id.actWindTextView);
                    actWindDirImageView = this.rootView.findViewById(R.id.actWindDirImageView);
                    // pick the hourly forecast closest to the current time
                    int smallestDifference = 0;
                    for (int i = 0; i < Weather.getInstance().forecastHourly.size(); i++) {
                        Date forecastDate = Weather.getInstance().forecastHourly.get(i).date;
                        if (forecastDate != null) {
                            Calendar cal2 = Calendar.getInstance();
                            cal2.setTime(forecastDate);
                            // The forecast time is the entry date plus its hour offset. For
                            // example, a date of 12:00 with hour 3 is compared as 15:00.
                            cal2.add(Calendar.HOUR, Weather.getInstance().forecastHourly.get(i).hour);
                            Date forecastCheckDate = cal2.getTime();
                            // The first entry seeds the smallest difference. Later entries replace
                            // it only when strictly closer, so on a tie the earlier one wins.
                            // Entries with a null date are skipped.
                            if (i == 0) {
                                smallestDifference = Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()));
                                gmt = i;
                            } else {
                                if (smallestDifference > Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()))) {
                                    smallestDifference = Math.abs((int)(forecastCheckDate.getTime() - (new Date()).getTime()));
                                    gmt = i;
                                }
                            }
                        }
                    }
                    if (Weather.getInstance().forecastHourly.size() > gmt) {
                        WeatherData weatherData = Weather.getInstance().forecastHourly.get(gmt);
                        if (weatherData.image == null) {
                            RequestParams rp = new RequestParams();
                            // A copy of gmt is needed so the async callback can capture the index.
                            int finalGmt = gmt;
                            RestClient.getFromUrl(weatherData.imageUrl + "@1x.png", rp, new BinaryHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                                    // The bitmap is cached back on the forecast entry so later
                                    // calls skip the download. The size check avoids writing into
                                    // a list that was emptied meanwhile.
                                    if (Weather.getInstance().forecastHourly.size() > 0)
                                        Weather.getInstance().forecastHourly.get(finalGmt).image = bitmap;
                                    actWeatherImageView.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                    // download failed
                                }
                            });
                        } else {
                            actWeatherImageView.setImageBitmap(weatherData.image);
                        }
                        if(getActivity() != null) {
                            // The temperature is rounded to a whole degree, so 17.6 shows as 18.
                            String temp = Integer.toString((int) Math.round(weatherData.temperature)) + getActivity().getString(R.string.weather_temperature_c);
                            actTemperatureTextView.setText(temp);
                        }
                        // Wind is shown only when the map style is loaded, because the arrow uses
                        // the camera bearing. Otherwise the text shows "-" and the arrow is
                        // hidden.
                        if(weatherData.wind != null && mapboxMap != null && mapboxMap.getStyle() != null) {
                            if(getActivity() != null) {
                                String wind = Double.toString(weatherData.wind) + " " + getActivity().getString(R.string.weather_wind_unit);
                                actWindTextView.setText(wind);
                                if (weatherData.windDirection != null) {
                                    actWindDirImageView.setVisibility(View.VISIBLE);
                                    Bitmap arrowBitmap = ((BitmapDrawable) actWindDirImageView.getDrawable()).getBitmap();
                                    Float direction = weatherData.windDirection.floatValue();
                                    if(Sailing.getInstance().currentLocation != null)
                                        direction = (float) Sailing.getInstance().currentLocation.getBearing() + (float) mapboxMap.getCameraPosition().bearing + (float) weatherData.windDirection.intValue();
                                    Drawable rotatingIcon = Pop.getRotateDrawable(arrowBitmap, direction,getResources());
                                    actWindDirImageView.setImageDrawable(rotatingIcon);
                                } else {
                                    actWindDirImageView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            actWindTextView.setText("-");
                            actWindDirImageView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the camera to a position saved under al_b, al_l and al_z. All three keys must exist.
     */
    public void loadAppLink() {
        if(getActivity() != null && sharedPreferences.contains("al_b") && sharedPreferences.contains("al_l") && sharedPreferences.contains("al_z")) {
            if (mapboxMap != null && mapboxMap.getStyle() != null) {

                // The values are stored as floats, so coordinates lose precision beyond float
                // range. Zoom defaults to 18.
                double lat = (double) sharedPreferences.getFloat("al_b", 0f);
                double lon = (double) sharedPreferences.getFloat("al_l", 0f);
                double zoom = (double) sharedPreferences.getFloat("al_z", 18f);

                // The keys are removed before the camera moves, so a stored link is applied only
                // once.
                sharedPreferences.edit().remove("al_b").apply();
                sharedPreferences.edit().remove("al_l").apply();
                sharedPreferences.edit().remove("al_z").apply();

                // The argument order is longitude, latitude, zoom.
                animateCameraToLocation(Double.valueOf(lon), Double.valueOf(lat), Double.valueOf(zoom));
            } else {
                // map style not ready yet, retry later
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadAppLink();
                            });
                        }
                    }
                }, 1000);
            }
        }
    }

    public void loadPlacesToMap() {
        if(getActivity() != null) {
            // Until the style is loaded, the method schedules itself again after one second on the
            // UI thread.
            if( mapboxMap.getStyle() == null ) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                loadPlacesToMap();
                            });
                        }
                    }
                }, 1000);
            } else {
                if(Sailing.getInstance().homeLocation != null) {
                    // If a home source already exists, only its point is moved. Otherwise the
                    // source, icon image and symbol layer are all added under the id
                    // "homeLocation".
                    if(mapboxMap.getStyle().getSource("homeLocation") != null) {
                        GeoJsonSource source = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("homeLocation");
                        if (source != null)
                            source.setGeoJson(Point.fromLngLat(Sailing.getInstance().homeLocation.getLongitude(), Sailing.getInstance().homeLocation.getLatitude()).toJson());
                    } else {
                        GeoJsonSource geoJsonHomeSource = new GeoJsonSource("homeLocation", Point.fromLngLat(Sailing.getInstance().homeLocation.getLongitude(), Sailing.getInstance().homeLocation.getLatitude()).toJson());
                        mapboxMap.getStyle().addSource(geoJsonHomeSource);
                        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_marker_map);
                        mapboxMap.getStyle().addImage("homeLocation",icon);
                        SymbolLayer homeLayer = new SymbolLayer("homeLocation", "homeLocation");
                        // Overlap is allowed so the home icon is never hidden by collisions. The
                        // offset of -14 raises the icon so its tip sits on the point.
                        homeLayer.setProperties(PropertyFactory.iconImage("homeLocation"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconOffset(Expression.literal(new float[] {0f, -14f})));
                        mapboxMap.getStyle().addLayer(homeLayer);
                    }
                } else {
                    // The layer is removed before its source, because a source still used by a
                    // layer cannot be removed.
                    if(mapboxMap.getStyle().getLayer("homeLocation") != null)
                        mapboxMap.getStyle().removeLayer("homeLocation");
                    if(mapboxMap.getStyle().getSource("homeLocation") != null)
                        mapboxMap.getStyle().removeSource("homeLocation");
                }
            }
        }
    }

    public void fixDevicesView() {

        if(getActivity() == null) return;

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The screen diagonal in inches is rounded to tenths and scaled by 10. For example, 3 by 4
        // inches gives 5.0, stored as 50.
        double yi = dm.heightPixels/dm.ydpi;
        double xi = dm.widthPixels/dm.xdpi;
        double screenInches = Math.sqrt(xi*xi + yi*yi);
        screenInches = Math.round(screenInches * 10.0);
    }

    public void hideLoader() {
        this.loaderConstraintLayout.setVisibility(View.GONE);
        this.loaderConstraintLayout.setOnClickListener(null);
    }

    @Subscribe
    public void onContextModalCallback(final ContextModalCallback callback) {
        contextFragmentLinearLayout.setVisibility(View.VISIBLE);
        // An empty name leaves the previous text in place.
        if(!callback.objectName.equals("")) {
            contextNameTextView.setText(callback.objectName);
        }
        contextCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the static context fragment and tag in MainActivity, as well as
                // hiding the panel.
                MainActivity.contextFragment = null;
                MainActivity.contextFragmentTag = null;
                contextFragmentLinearLayout.setOnClickListener(null);
                contextFragmentLinearLayout.setVisibility(View.GONE);
                contextNameTextView.setText("");
            }
        });
        // An empty click listener makes the panel clickable, so taps on it are consumed and do not
        // reach the views beneath.
        contextFragmentLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        SwipeGestureListener mygestureListener = new SwipeGestureListener() {

            @Override
            public void onSwipeUp() {
                // Swipe up opens the chooser only while a context fragment is set. It hides the
                // panel but, unlike swipe down, keeps the fragment and tag.
                if (MainActivity.contextFragment != null && getActivity() != null) {
                    Bundle bundle = new Bundle();
                    // from 2 and the context name are passed to the chooser as the bundle values
                    // "from" and "type".
                    bundle.putInt("from", 2);
                    bundle.putString("type", callback.contextName);
                    ChooseBottomSheetDialogFragment fragment = new ChooseBottomSheetDialogFragment(bundle);
                    fragment.show(getActivity().getSupportFragmentManager(), "menu");
                    contextFragmentLinearLayout.setVisibility(View.GONE);
                    contextFragmentLinearLayout.setOnClickListener(null);
                    contextNameTextView.setText("");
                }
            }

            @Override
            public void onSwipeDown() {
                MainActivity.contextFragment = null;
                MainActivity.contextFragmentTag = null;
                contextFragmentLinearLayout.setOnClickListener(null);
                contextFragmentLinearLayout.setVisibility(View.GONE);
                contextNameTextView.setText("");
            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onSwipeRight() {

            }
        };
        GestureDetector mygesturedetector = new GestureDetector(getActivity(), mygestureListener);
        contextFragmentLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch result comes from the gesture detector alone, which turns swipes on
                // the panel into the callbacks above.
                return mygesturedetector.onTouchEvent(event);
            }
        });
    }

    public void loadEventsToMap() {

        if(mapboxMap != null) {
            Realm realm = Realm.getDefaultInstance();
            // When events are shown on the map and allEvents is set, the in-memory list is kept as
            // is. In every other case it is rebuilt from all stored RMEvent rows.
            if (EventsFilters.getInstance().showOnMap) {
                if (!Sailing.getInstance().allEvents) {
                    final RealmResults<RMEvent> results = realm.where(RMEvent.class).findAll();
                    Sailing.getInstance().events.clear();
                    if (results.size() > 0) {
                        for (RMEvent rmEvent : results) {
                            Event event = new Event(rmEvent);
                            Sailing.getInstance().events.add(event);
                        }
                    }
                }
            } else {
                final RealmResults<RMEvent> results = realm.where(RMEvent.class).findAll();
                Sailing.getInstance().events.clear();
                for (RMEvent rmEvent : results) {
                    Event event = new Event(rmEvent);
                    Sailing.getInstance().events.add(event);
                }
            }

            // Nothing is drawn when the list is empty. Layers drawn earlier are left on the map.
            if (Sailing.getInstance().events.size() > 0) {
                boolean showEventsLayer = true;
                if(getActivity() != null) {
                    // This assigns the static preferences that loadAppLink also reads. The events
                    // layer defaults to visible when the flag is unset or no activity exists.
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showEventsLayer = sharedPreferences.getBoolean("showEventsLayer", true);
                }
                new EventsAsync(mapboxMap, showEventsLayer).execute(new ArrayList<>(Sailing.getInstance().events));
            }
        }
    }

    public void loadPoiToMap() {
        // A null mapboxMap does not retry; it falls through to the loading branch below. Only a
        // map whose style is still loading is polled again every second.
        if (mapboxMap != null && mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    // The fragment may be detached by the time the timer fires. In that case the
                    // retry is dropped instead of touching a missing activity.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> MapFragment.this.loadPoiToMap());
                    }
                }
            }, 1000);
        } else {
            // The Realm instance from getDefaultInstance is never closed in this method.
            Realm realm = Realm.getDefaultInstance();

            // When POIs are shown on the map, the list is reloaded from Realm only if allPoi is
            // not set, so an existing full list is kept. When they are hidden, the list is always
            // reloaded.
            if(PoiFilters.getInstance().showOnMap) {
                if(!Sailing.getInstance().allPoi) {
                    RealmResults<RMPoi> rmpoiResults = realm.where(RMPoi.class).findAll();
                    Sailing.getInstance().poi.clear();
                    if (rmpoiResults.size() > 0) {
                        for (RMPoi rmpoi : rmpoiResults) {
                            Sailing.getInstance().poi.add(new Poi(rmpoi));
                        }
                    }
                }
            } else {
                RealmResults<RMPoi> rmpoiResults = realm.where(RMPoi.class).findAll();
                Sailing.getInstance().poi.clear();
                for (RMPoi rmpoi : rmpoiResults) {
                    Sailing.getInstance().poi.add(new Poi(rmpoi));
                }
            }
            // An empty list skips the async load entirely, so the layers from an earlier load stay
            // on the map.
            if (Sailing.getInstance().poi.size() > 0) {
                boolean showPoiLayer = true;
                // The layer is shown by default, and that default is used when there is no
                // activity to read preferences from.
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showPoiLayer = sharedPreferences.getBoolean("showPoiLayer", true);
                }

                MapFragment.PoiAsync poiAsync = new MapFragment.PoiAsync(mapboxMap, showPoiLayer);
                // a copy, as here and in the other loaders: the list is refilled while the task reads it
                poiAsync.execute(new ArrayList<>(Sailing.getInstance().poi));
            }
        }

    }

    public void loadRoute() {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {

            //check if route point icon in style exist
            if(mapboxMap.getStyle().getImage("route-point-ico") == null) {
                Bitmap image = BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.ic_orange_donut);
                mapboxMap.getStyle().addImage("route-point-ico", image);
            }

            //check if marker point icon in style exist
            if(mapboxMap.getStyle().getImage("marker-place") == null) {
                Bitmap image = BitmapFactory.decodeResource(
                        this.getResources(), R.drawable.ic_marker_place);
                mapboxMap.getStyle().addImage("marker-place", image);
            }

            //REMOVE FROM STYLE
            if(mapboxMap.getStyle().getLayer("routePoints") != null) {
                mapboxMap.getStyle().removeLayer("routePoints");
            }
            if(mapboxMap.getStyle().getLayer("routeLastPoint") != null) {
                mapboxMap.getStyle().removeLayer("routeLastPoint");
            }
            if(mapboxMap.getStyle().getLayer("routes") != null) {
                mapboxMap.getStyle().removeLayer("routes");
            }
            if(mapboxMap.getStyle().getSource("routePoints") != null) {
                mapboxMap.getStyle().removeSource("routePoints");
            }
            if(mapboxMap.getStyle().getSource("routeLastPoint") != null) {
                mapboxMap.getStyle().removeSource("routeLastPoint");
            }
            if(mapboxMap.getStyle().getSource("routes") != null) {
                mapboxMap.getStyle().removeSource("routes");
            }
            //CREATE NEW ROUTE
            if(Sailing.getInstance().isRoute()) {
                ArrayList<Feature> pointFeatures = new ArrayList<>();
                ArrayList<Feature> lastPointFeatures = new ArrayList<>();
                // Every point except the last goes to the donut layer, and the final point gets
                // its own marker layer. With a single point, only the marker is drawn.
                for (int i = 0; i < Sailing.getInstance().routePoints.size(); i++) {
                    if(i < Sailing.getInstance().routePoints.size() -1) {
                        pointFeatures.add(Feature.fromGeometry(
                                Point.fromLngLat(Sailing.getInstance().routePoints.get(i).getLongitude(), Sailing.getInstance().routePoints.get(i).getLatitude())));
                    } else {
                        lastPointFeatures.add(Feature.fromGeometry(
                                Point.fromLngLat(Sailing.getInstance().routePoints.get(i).getLongitude(), Sailing.getInstance().routePoints.get(i).getLatitude())));
                    }
                }

                GeoJsonSource source = new GeoJsonSource("routePoints",
                        FeatureCollection.fromFeatures(pointFeatures));
                mapboxMap.getStyle().addSource(source);
                SymbolLayer pointLayer = new SymbolLayer("routePoints", "routePoints");
                pointLayer.setProperties(PropertyFactory.iconImage("route-point-ico"),
                        PropertyFactory.iconSize(0.7f),
                        PropertyFactory.iconOffset(literal(new float[] {0f, 0f})),
                        PropertyFactory.iconAllowOverlap(true));

                // Route layers are inserted below "me" when that layer exists, so the user's own
                // position stays drawn on top of the route.
                if(mapboxMap.getStyle().getLayer("me") != null) {
                    mapboxMap.getStyle().addLayerBelow(pointLayer,"me");
                } else {
                    mapboxMap.getStyle().addLayer(pointLayer);
                }

                GeoJsonSource sourceLastPoint = new GeoJsonSource("routeLastPoint",
                        FeatureCollection.fromFeatures(lastPointFeatures));
                mapboxMap.getStyle().addSource(sourceLastPoint);
                SymbolLayer pointLastLayer = new SymbolLayer("routeLastPoint", "routeLastPoint");
                pointLastLayer.setProperties(PropertyFactory.iconImage("marker-place"),
                        PropertyFactory.iconSize(0.7f),
                        PropertyFactory.iconOffset(literal(new float[] {5f, -9f})),
                        PropertyFactory.iconAllowOverlap(true));

                if(mapboxMap.getStyle().getLayer("me") != null) {
                    mapboxMap.getStyle().addLayerBelow(pointLastLayer,"me");
                } else {
                    mapboxMap.getStyle().addLayer(pointLastLayer);
                }

                // JTS coordinates are read as X for longitude and Y for latitude, matching
                // Point.fromLngLat.
                com.vividsolutions.jts.geom.LineString jtsRouteLine = Sailing.getInstance().routeLine;
                if (jtsRouteLine != null) {
                    ArrayList<Point> lineFeatures = new ArrayList<>();
                    for (int i = 0; i < jtsRouteLine.getNumPoints(); i++) {
                        lineFeatures.add(Point.fromLngLat(jtsRouteLine.getPointN(i).getX(), jtsRouteLine.getPointN(i).getY()));
                    }
                    LineString line = LineString.fromLngLats(lineFeatures);

                    GeoJsonSource routesSource = new GeoJsonSource("routes", line);

                    mapboxMap.getStyle().addSource(routesSource);
                    LineLayer routesLayer = new LineLayer("routes", "routes");

                    routesLayer.setProperties(
                            lineWidth(6f),
                            lineColor(getResources().getColor(R.color.grey))
                    );

                    if(mapboxMap.getStyle().getLayer("me") != null) {
                        mapboxMap.getStyle().addLayerBelow(routesLayer,"me");
                    } else {
                        mapboxMap.getStyle().addLayer(routesLayer);
                    }

                }
            }

        } else {
            // When the map or its style is not ready yet, the method polls again after 1 second on
            // the UI thread.
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (getActivity() != null) {
                        // skipped once detached (the activity may have been recreated meanwhile)
                        getActivity().runOnUiThread(() -> { if (isAdded()) MapFragment.this.loadRoute(); });
                    }
                }
            }, 1000);
        }
    }

    public void loadRouteToDo() {
        // Unlike loadPoiToMap and loadRoute, this method does not check mapboxMap for null first.
        if (mapboxMap.getStyle() == null) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> MapFragment.this.loadRouteToDo());
                    }
                }
            }, 1000);
        } else {
            // The layer is removed before its source, because the map refuses to remove a source
            // that a layer still uses. This keeps repeated calls from adding a duplicate id.
            if(mapboxMap.getStyle().getLayer("routeToDo") != null) {
                mapboxMap.getStyle().removeLayer("routeToDo");
            }

            if(mapboxMap.getStyle().getSource("routeToDo") != null) {
                mapboxMap.getStyle().removeSource("routeToDo");
            }

            // A null route clears the old line and adds nothing, which is how the to-do route gets
            // hidden.
            com.vividsolutions.jts.geom.LineString jtsRouteLine = Sailing.getInstance().getRouteToDo();
            if (jtsRouteLine != null) {
                ArrayList<Point> lineFeatures = new ArrayList<>();
                for (int i = 0; i < jtsRouteLine.getNumPoints(); i++) {
                    lineFeatures.add(Point.fromLngLat(jtsRouteLine.getPointN(i).getX(), jtsRouteLine.getPointN(i).getY()));
                }
                LineString line = LineString.fromLngLats(lineFeatures);

                GeoJsonSource routesSource = new GeoJsonSource("routeToDo", line);

                mapboxMap.getStyle().addSource(routesSource);
                LineLayer routesLayer = new LineLayer("routeToDo", "routeToDo");

                routesLayer.setProperties(
                        lineWidth(6f),
                        lineColor(getResources().getColor(R.color.route))
                );

                // This layer is added on top of the style, not below "me", so the to-do route
                // draws over the route layers added in loadRoute.
                mapboxMap.getStyle().addLayer(routesLayer);
            }
        }
    }

    @Subscribe
    public void onPoiPremiumAnimationEvent(final PoiPremiumAnimationEvent poiPremiumAnimationEvent) {
        if(poiPremiumAnimationEvent.mode.equals("single")) {
            // Like the emergency loop, each mode starts its repeating loop only once. Any mode
            // other than "single" goes to the cluster loop. If mode is null, the equals call
            // throws.
            if(poiAnimationHandler == null) {
                poiAnimationHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startPoiPremiumAnimation();
                        poiAnimationHandler.postDelayed(this, 3000);
                    }
                };

                poiAnimationHandler.post(runnable);
            }
        } else {
            if(poiClusterAnimationHandler == null) {
                poiClusterAnimationHandler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        startPoiPremiumClusterAnimation();
                        poiClusterAnimationHandler.postDelayed(this, 3000);
                    }
                };

                poiClusterAnimationHandler.post(runnable);
            }

        }
    }

    @Subscribe
    public void onUserEmergencyAnimationCallback(final UserEmergencyAnimationCallback userEmergencyAnimationCallback) {
        // The handler is created only once, so repeated events do not stack extra loops. Once
        // started, the loop reposts every 3000 ms with no exit condition.
        if(userEmergencyAnimationHandler == null) {
            userEmergencyAnimationHandler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    startUserEmergencyAnimation();
                    userEmergencyAnimationHandler.postDelayed(this, 3000);
                }
            };

            userEmergencyAnimationHandler.post(runnable);
        }

    }

    public void startUserEmergencyAnimation() {
        // No animators are built unless all three pulse layers exist. A missing layer makes this
        // cycle a no-op, and the repeating handler will try again 3 seconds later.
        if (mapboxMap != null && mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null
                && mapboxMap.getStyle().getLayer("emergencyPulse2") != null
                && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
            ValueAnimator growAnimator1 = new ValueAnimator();
            growAnimator1.setFloatValues(0f, 35f);
            growAnimator1.setDuration(500);
            growAnimator1.setInterpolator(new LinearInterpolator());
            growAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The style or layer can disappear while the animation runs, for example after
                    // a style reload, so it is checked again on every frame rather than only at
                    // the start.
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        // The match gives radius 0 to features whose "inEmergency" is not 1, so
                        // only those flagged features show a pulse. The animated value feeds only
                        // the matching stop.
                        mapboxMap.getStyle().getLayer("emergencyPulse1")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator1 = new ValueAnimator();
            alphaAnimator1.setFloatValues(0.8f, 0f);
            alphaAnimator1.setDuration(500);
            alphaAnimator1.setInterpolator(new LinearInterpolator());
            alphaAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse1")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });

            ValueAnimator growAnimator2 = new ValueAnimator();
            growAnimator2.setFloatValues(0f, 35f);
            growAnimator2.setDuration(500);
            growAnimator2.setStartDelay(400);
            growAnimator2.setInterpolator(new LinearInterpolator());
            growAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse2")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator2 = new ValueAnimator();
            alphaAnimator2.setFloatValues(0.8f, 0f);
            alphaAnimator2.setDuration(500);
            alphaAnimator2.setStartDelay(400);
            alphaAnimator2.setInterpolator(new LinearInterpolator());
            alphaAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse2")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });


            ValueAnimator growAnimator3 = new ValueAnimator();
            growAnimator3.setFloatValues(0f, 35f);
            growAnimator3.setDuration(500);
            growAnimator3.setStartDelay(800);
            growAnimator3.setInterpolator(new LinearInterpolator());
            growAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse3")
                                .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                        literal(0.0f),
                                        stop(1,(float) animation.getAnimatedValue())
                                )));
                    }
                }
            });

            ValueAnimator alphaAnimator3 = new ValueAnimator();
            alphaAnimator3.setFloatValues(0.8f, 0f);
            alphaAnimator3.setDuration(500);
            alphaAnimator3.setStartDelay(800);
            alphaAnimator3.setInterpolator(new LinearInterpolator());
            alphaAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if(mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().getLayer("emergencyPulse3")
                                .setProperties(PropertyFactory.circleOpacity((float) animation.getAnimatedValue()));
                    }
                }
            });

            // All six animators start together, but the 400 ms and 800 ms start delays stagger the
            // three rings. Ring 2 begins while ring 1 is still growing, which gives a ripple
            // effect.
            AnimatorSet growAnimatorsSet = new AnimatorSet();
            growAnimatorsSet.playTogether(growAnimator1, alphaAnimator1, growAnimator2, alphaAnimator2, growAnimator3, alphaAnimator3);

            // The shrink runs from 35 back to 0 regardless of where the grow ended. Opacity has
            // already reached 0 by then, so the shrink only resets the radius for the next cycle.
            ValueAnimator shrinkAnimator = new ValueAnimator();
            shrinkAnimator.setFloatValues(35f, 0f);
            shrinkAnimator.setDuration(1000);
            shrinkAnimator.setInterpolator(new LinearInterpolator());
            shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The shrink animator drives all three layers from one value, so each layer is
                    // checked on its own. A missing layer is skipped instead of stopping the other
                    // two.
                    if(mapboxMap.getStyle() != null) {
                        if(mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse1")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }

                        if(mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse2")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }

                        if(mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                            mapboxMap.getStyle().getLayer("emergencyPulse3")
                                    .setProperties(PropertyFactory.circleRadius(match(get("inEmergency"),
                                            literal(0.0f),
                                            stop(1,(float) animation.getAnimatedValue())
                                    )));
                        }
                    }
                }
            });

            // This field is overwritten on every cycle, so it only ever refers to the most recent
            // emergency pulse set, not to any premium POI animation.
            premiumPoiAnimatorSet = new AnimatorSet();
            // The grow set ends 1300 ms in (800 ms delay plus 500 ms), then all three radii shrink
            // together over 1000 ms, so one pulse cycle lasts about 2300 ms. The handler reposts
            // every 3000 ms, which leaves roughly 700 ms of rest between cycles.
            premiumPoiAnimatorSet.playSequentially(growAnimatorsSet, shrinkAnimator);
            premiumPoiAnimatorSet.start();
        }
    }

        // Three staggered pulses (radius grows, opacity fades) followed by a shrink of all three rings.
        public void startPoiPremiumAnimation() {
                // All three ring layers must exist before any animator is built. Otherwise part of
                // the pulse would play while the missing rings stay still.
                if (mapboxMap == null || mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null || mapboxMap.getStyle().getLayer("poiPremium2") == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                    return;
                }
                // The radius grows linearly from 0 to 35 over 500 ms. At 250 ms it is 17.5.
                ValueAnimator pulseRadius1 = new ValueAnimator();
                pulseRadius1.setFloatValues(0, 35);
                pulseRadius1.setDuration(500);
                pulseRadius1.setInterpolator(new LinearInterpolator());
                pulseRadius1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // The style or layer can disappear between frames, so every frame checks
                        // again instead of relying on the check at the top of the method.
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null) {
                            return;
                        }
                        // Features whose "premium" property equals 1 get the animated radius.
                        // Every other feature falls back to the default radius of 0, so only
                        // premium points pulse.
                        mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                // Opacity fades from 0.8 to 0 while the radius grows, so a ring is invisible by
                // the time it reaches 35. At 250 ms it is 0.4.
                ValueAnimator pulseOpacity1 = new ValueAnimator();
                pulseOpacity1.setFloatValues(0.8f, 0);
                pulseOpacity1.setDuration(500);
                pulseOpacity1.setInterpolator(new LinearInterpolator());
                pulseOpacity1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium1") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius2 = new ValueAnimator();
                pulseRadius2.setFloatValues(0, 35);
                pulseRadius2.setDuration(500);
                // The 400 ms delay overlaps this ring with the last 100 ms of ring 1 and gives the
                // staggered pulse.
                pulseRadius2.setStartDelay(400);
                pulseRadius2.setInterpolator(new LinearInterpolator());
                pulseRadius2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity2 = new ValueAnimator();
                pulseOpacity2.setFloatValues(0.8f, 0);
                pulseOpacity2.setDuration(500);
                pulseOpacity2.setStartDelay(400);
                pulseOpacity2.setInterpolator(new LinearInterpolator());
                pulseOpacity2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius3 = new ValueAnimator();
                pulseRadius3.setFloatValues(0, 35);
                pulseRadius3.setDuration(500);
                // The 800 ms delay starts this ring 400 ms after ring 2. Ring 3 ends at 1300 ms,
                // which sets the length of pulseSet.
                pulseRadius3.setStartDelay(800);
                pulseRadius3.setInterpolator(new LinearInterpolator());
                pulseRadius3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                circleRadius(
                                        match(get("premium"), literal(0.0f),
                                                stop(1, (float) valueAnimator.getAnimatedValue())
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity3 = new ValueAnimator();
                pulseOpacity3.setFloatValues(0.8f, 0);
                pulseOpacity3.setDuration(500);
                pulseOpacity3.setStartDelay(800);
                pulseOpacity3.setInterpolator(new LinearInterpolator());
                pulseOpacity3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("poiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                // playTogether starts all six animators at once. Their start delays alone produce
                // the stagger, so changing a delay changes the whole timeline.
                AnimatorSet pulseSet = new AnimatorSet();
                pulseSet.playTogether(pulseRadius1, pulseOpacity1, pulseRadius2, pulseOpacity2, pulseRadius3, pulseOpacity3);
                // The shrink runs from 35 down to 0, the radius every ring reaches at the end of
                // its pulse. Each ring's opacity is still 0 from its fade, so this resets the
                // radius without a visible change.
                ValueAnimator pulseDisappear = new ValueAnimator();
                pulseDisappear.setFloatValues(35, 0);
                pulseDisappear.setDuration(1000);
                pulseDisappear.setInterpolator(new LinearInterpolator());
                pulseDisappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        // Each layer is checked on its own here, so a missing ring does not stop
                        // the others from shrinking.
                        if (mapboxMap.getStyle() == null) {
                            return;
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium1") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium1").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium2") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium2").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("poiPremium3") != null) {
                            mapboxMap.getStyle().getLayer("poiPremium3").setProperties(
                                    circleRadius(
                                            match(get("premium"), literal(0.0f),
                                                    stop(1, (float) valueAnimator.getAnimatedValue())
                                            )
                                    )
                            );
                        }
                    }
                });
                // The field is reassigned on every call and holds only the latest set, so code
                // outside this method can reach just the most recent run.
                premiumPoiAnimatorSet = new AnimatorSet();
                // The shrink starts only after the longest pulse (ring 3) has finished, so it
                // never cuts a ring off partway.
                premiumPoiAnimatorSet.playSequentially(pulseSet, pulseDisappear);
                premiumPoiAnimatorSet.start();
            }

            /**
             * Same three-ring, 2300 ms sequence as startPoiPremiumAnimation, applied to the
             * clustered premium layers.
             */
            public void startPoiPremiumClusterAnimation() {
                // All three cluster ring layers must exist, for the same reason as in the
                // unclustered version.
                if (mapboxMap == null || mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                    return;
                }
                ValueAnimator pulseRadius1 = new ValueAnimator();
                pulseRadius1.setFloatValues(0, 35);
                pulseRadius1.setDuration(500);
                pulseRadius1.setInterpolator(new LinearInterpolator());
                pulseRadius1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null) {
                            return;
                        }
                        // A cluster pulses when its "premium" value is greater than 0, so one
                        // premium point inside it is enough. Other clusters get radius 0. This
                        // differs from the unclustered match, which requires exactly 1.
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity1 = new ValueAnimator();
                pulseOpacity1.setFloatValues(0.8f, 0);
                pulseOpacity1.setDuration(500);
                pulseOpacity1.setInterpolator(new LinearInterpolator());
                pulseOpacity1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium1") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius2 = new ValueAnimator();
                pulseRadius2.setFloatValues(0, 35);
                pulseRadius2.setDuration(500);
                pulseRadius2.setStartDelay(400);
                pulseRadius2.setInterpolator(new LinearInterpolator());
                pulseRadius2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity2 = new ValueAnimator();
                pulseOpacity2.setFloatValues(0.8f, 0);
                pulseOpacity2.setDuration(500);
                pulseOpacity2.setStartDelay(400);
                pulseOpacity2.setInterpolator(new LinearInterpolator());
                pulseOpacity2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium2") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                ValueAnimator pulseRadius3 = new ValueAnimator();
                pulseRadius3.setFloatValues(0, 35);
                pulseRadius3.setDuration(500);
                pulseRadius3.setStartDelay(800);
                pulseRadius3.setInterpolator(new LinearInterpolator());
                pulseRadius3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                circleRadius(
                                        switchCase(
                                                gt(
                                                        get("premium"),
                                                        literal(0)
                                                ),
                                                literal((float) valueAnimator.getAnimatedValue()),
                                                literal(0)
                                        )
                                )
                        );
                    }
                });
                ValueAnimator pulseOpacity3 = new ValueAnimator();
                pulseOpacity3.setFloatValues(0.8f, 0);
                pulseOpacity3.setDuration(500);
                pulseOpacity3.setStartDelay(800);
                pulseOpacity3.setInterpolator(new LinearInterpolator());
                pulseOpacity3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null || mapboxMap.getStyle().getLayer("clusteredPoiPremium3") == null) {
                            return;
                        }
                        mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                circleOpacity((float) valueAnimator.getAnimatedValue())
                        );
                    }
                });
                // As in the unclustered version, the start delays of 0, 400 and 800 ms alone
                // create the stagger within this playTogether.
                AnimatorSet pulseSet = new AnimatorSet();
                pulseSet.playTogether(pulseRadius1, pulseOpacity1, pulseRadius2, pulseOpacity2, pulseRadius3, pulseOpacity3);
                ValueAnimator pulseDisappear = new ValueAnimator();
                pulseDisappear.setFloatValues(35, 0);
                pulseDisappear.setDuration(1000);
                pulseDisappear.setInterpolator(new LinearInterpolator());
                pulseDisappear.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        if (mapboxMap.getStyle() == null) {
                            return;
                        }
                        // Each cluster layer is checked separately so the remaining rings still
                        // shrink if one has been removed.
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium1") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium1").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium2") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium2").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                        if (mapboxMap.getStyle().getLayer("clusteredPoiPremium3") != null) {
                            mapboxMap.getStyle().getLayer("clusteredPoiPremium3").setProperties(
                                    circleRadius(
                                            switchCase(
                                                    gt(
                                                            get("premium"),
                                                            literal(0)
                                                    ),
                                                    literal((float) valueAnimator.getAnimatedValue()),
                                                    literal(0)
                                            )
                                    )
                            );
                        }
                    }
                });
                // Only the latest cluster set is kept in this field.
                premiumPoiClusterAnimatorSet = new AnimatorSet();
                premiumPoiClusterAnimatorSet.playSequentially(pulseSet, pulseDisappear);
                premiumPoiClusterAnimatorSet.start();
            }

        public void loadUsersToMap() {
            // Style not ready yet: retry shortly on the UI thread
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                // TimerTask runs on a background thread, so the retry is posted back to the UI
                // thread before the map is touched. Each retry creates a new Timer. Retries
                // continue every 500 ms while the style is null.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // With no attached activity the retry chain ends here, and nothing loads
                        // until this method is called again.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUsersToMap());
                        }
                    }
                }, 500);
                return;
            }
            // An empty user list clears the "users" layer instead of drawing an empty one.
            if (Sailing.getInstance().users.size() > 0) {
                // The layer defaults to visible when no activity is available to read preferences
                // from.
                boolean showLayer = true;
                if (getActivity() != null) {
                    // This overwrites the static sharedPreferences field, which every instance of
                    // this fragment shares.
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showLayer = sharedPreferences.getBoolean("showUsersLayer", true);
                }
                // UsersAsync is started even when the layer is hidden. The showLayer flag is
                // passed along so it can respect the setting.
                new UsersAsync(mapboxMap, showLayer).execute(new ArrayList<>(Sailing.getInstance().users));
                // When the layer is hidden, "users" is cleared right after the async task is
                // launched.
                if (!showLayer) {
                    clearMap("users");
                }
            } else {
                clearMap("users");
            }
        }

        public void loadUserDrivenDataToMap() {
            // Same style-not-ready retry as loadUsersToMap, but with a 1000 ms delay.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUserDrivenDataToMap());
                        }
                    }
                }, 1000);
                return;
            }
            // One non-empty list, notes or reports, is enough to render, and both lists go to the
            // task together.
            if (Sailing.getInstance().userNotes.size() > 0 || Sailing.getInstance().userReports.size() > 0) {
                boolean showLayer = true;
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    showLayer = sharedPreferences.getBoolean("showUserDrivenDataLayer", true);
                }
                UserDrivenAsyncData data = new UserDrivenAsyncData();
                // These assignments share the singleton's lists rather than copying them, so the
                // task sees any later changes made to them.
                data.userNotes = Sailing.getInstance().userNotes;
                data.userReports = Sailing.getInstance().userReports;

                // The task runs even when the layer is hidden. "userDrivenData" is cleared just
                // after it starts when showLayer is false.
                new UserDrivenDataAsync(mapboxMap, showLayer).execute(data);

                if (!showLayer) {
                    clearMap("userDrivenData");
                }
            } else {
                // With no notes and no reports, the layer is cleared.
                clearMap("userDrivenData");
            }
        }

            public void loadUserDangerAreaDataToMap() {
            // Same style-not-ready retry at 1000 ms, ending when no activity is attached.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> loadUserDangerAreaDataToMap());
                        }
                    }
                }, 1000);
                return;
            }
            // Only danger areas decide whether to render. Notes and reports are ignored here.
            if (Sailing.getInstance().userDangerAreas.size() > 0) {
                boolean showLayer = true;
                if (getActivity() != null) {
                    sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
                    // The preference key "showUsersDangerAreasLayer" is separate from the one for
                    // notes and reports, so the two layers toggle independently.
                    showLayer = sharedPreferences.getBoolean("showUsersDangerAreasLayer", true);
                }
                UserDrivenAsyncData data = new UserDrivenAsyncData();
                // Only userDangerAreas is filled in, and the other fields of data are left as they
                // are.
                data.userDangerAreas = Sailing.getInstance().userDangerAreas;

                new UserDangerAreaDataAsync(mapboxMap, showLayer).execute(data);

                if (!showLayer) {
                    // Danger areas are cleared under the "userDrivenDataAreas" name. This name
                    // differs from "userDrivenData", so hiding one layer leaves the other alone.
                    clearMap("userDrivenDataAreas");
                }
            } else {
                clearMap("userDrivenDataAreas");
            }
        }

    // Reads water objects inside the bounding box, all danger areas, all point signs and the area
    // signs valid now. Records without geometry are dropped, and the copies are handed to
    // WaterObjectsAsync. A list is attached to data only when it is non-empty, so an empty
    // category leaves that field unset. The realm opened here is never closed.
    public void loadToMap() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMWaterObject> realmWaterObjects = realm.where(RMWaterObject.class)
                .lessThanOrEqualTo("maxLatitude", WJMmaxLatitude)
                .greaterThanOrEqualTo("minLongitude", WJMminLongitude)
                .greaterThanOrEqualTo("minLatitude", WJMminLatitude)
                .lessThanOrEqualTo("maxLongitude", WJMmaxLongitude)
                .findAll();
        RealmResults<RMDangerArea> rmDangerAreas = realm.where(RMDangerArea.class).findAll();
        RealmResults<RMSign> rmSigns = realm.where(RMSign.class).findAll();
        Date now = new Date();
        // An area sign is valid now when its start is null or not after now, and its end is null
        // or not before now. A null bound counts as open-ended.
        RealmResults<RMAreaSign> rmSignsAreas = realm.where(RMAreaSign.class)
                .beginGroup()
                .lessThanOrEqualTo("start", now).or().isNull("start")
                .endGroup()
                .beginGroup()
                .greaterThanOrEqualTo("end", now).or().isNull("end")
                .endGroup()
                .findAll();


        List<WaterObject> waterObjects = new ArrayList<>();
        ArrayList<DangerArea> dangerAreas = new ArrayList<>();
        ArrayList<Sign> signs = new ArrayList<>();
        ArrayList<AreaSign> signsAreas = new ArrayList<>();

        WaterObjectsAsyncData data = new WaterObjectsAsyncData();

        for (RMWaterObject waterObject : realmWaterObjects) {
            if (waterObject.realmGet$area() != null) {
                WaterObject addWaterObject = new WaterObject(waterObject, true);
                waterObjects.add(addWaterObject);
            }
        }
        data.waterObjects.addAll(waterObjects);

        for (RMDangerArea rmDangerArea : rmDangerAreas) {
            if (rmDangerArea.realmGet$area() != null) {
                DangerArea dangerArea = new DangerArea(rmDangerArea);
                dangerAreas.add(dangerArea);
            }
        }

        if (dangerAreas.size() > 0) {
            data.dangerAreas = dangerAreas;
        }

        for (RMSign rmSign : rmSigns) {
            if (rmSign.realmGet$point() != null) {
                Sign sign = new Sign(rmSign);
                signs.add(sign);
            }
        }

        if (signs.size() > 0) {
            data.signs = signs;
        }

        for (RMAreaSign rmSign : rmSignsAreas) {
            if (rmSign.realmGet$area() != null) {
                AreaSign sign = new AreaSign(rmSign);
                signsAreas.add(sign);
            }
        }

        if (signsAreas.size() > 0) {
            data.signsAreas = signsAreas;
        }

        // Plain copies are passed on rather than Realm-managed objects, which are bound to this
        // thread.
        new MapFragment.WaterObjectsAsync(mapboxMap, true).execute(data);
    }

    // Toggles the satellite raster layer. The isOrto flag changes only when the style and the
    // "ortoLayer" layer both exist, so a missing layer leaves flag and map unchanged.
    public void loadSatelliteToMap() {
        if (!Sailing.getInstance().isOrto) {
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") != null) {
                Sailing.getInstance().isOrto = true;
                //noinspection ConstantConditions
                ((RasterLayer) mapboxMap.getStyle().getLayer("ortoLayer")).setProperties(visibility(VISIBLE));
            }
        } else {
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") != null) {
                Sailing.getInstance().isOrto = false;
                //noinspection ConstantConditions
                ((RasterLayer) mapboxMap.getStyle().getLayer("ortoLayer")).setProperties(visibility(Property.NONE));
            }
        }
    }

    // Shows or hides the map layers whose ids start with MAP_LAYER_PREFIX. All are hidden when the
    // setting is off or no token is stored. All are shown for pro users. Otherwise only purchased
    // regions are shown, or all are hidden when nothing is purchased. Only the pro and purchased
    // branches make layers visible.
    public void loadContoursToMap() {
        // Style not ready yet: retry shortly on the UI thread
        if (mapboxMap.getStyle() == null) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> loadContoursToMap());
                    }
                }
            }, 1000);
            return;
        }

        List<Layer> layers = mapboxMap.getStyle().getLayers();

        // A style with no layers yet has not finished loading; retry after 1.5 s. The Handler is
        // bound to the calling thread, so it relies on a looper being present.
        if (layers.size() == 0) {
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadContoursToMap();
                }
            }, 1500);
            return;
        }

        if (getActivity() == null) {
            return;
        }

        sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        boolean showContours = sharedPreferences.getBoolean("showMapsLayers", true);

        if (showContours) {
            String token = sharedPreferences.getString("token", "");

            if (token.equals("")) {
                if (layers.size() > 0) {
                    for (Layer layer : layers) {
                        if (layer != null) {
                            String layerId = layer.getId();

                            // Ids of 10 characters or fewer are skipped, so an id equal to the
                            // bare prefix is never matched. The prefix check assumes
                            // MAP_LAYER_PREFIX is exactly 10 characters.
                            if (layerId != null && layerId.length() > 10) {
                                String prefix = layerId.substring(0, 10);

                                if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                    layer.setProperties(visibility(Property.NONE));
                                }
                            }
                        }
                    }
                }
            } else {
                if (layers.size() > 0) {
                    RequestParams params = new RequestParams();
                    Map<Integer, Boolean> purchased = new HashMap<>();
                    List<String> dialogRegions = new ArrayList<>();
                    Map<Integer, String> mapsRegionNames = new HashMap<>();

                    if (Sailing.getInstance().isPro) {
                        for (Layer layer : layers) {
                            if (layer != null) {
                                String layerId = layer.getId();

                                if (layerId != null && layerId.length() > 10) {
                                    String prefix = layerId.substring(0, 10);

                                    if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                        layer.setProperties(visibility(VISIBLE));
                                    }
                                }
                            }
                        }
                    } else {
                        if (Sailing.getInstance().purchasedMapsNames != null && !Sailing.getInstance().purchasedMapsNames.isEmpty()) {
                            for (Map.Entry<Integer, String> index : Sailing.getInstance().purchasedMapsNames.entrySet()) {
                                String regionName = index.getValue();
                                // The first letter is upper-cased to match the layer id form, for
                                // example "mazury" becomes "Mazury". An empty region name throws
                                // here.
                                String regionNameCapitalized = regionName.substring(0, 1).toUpperCase() + regionName.substring(1);

                                for (Layer layer : layers) {
                                    if (layer != null) {
                                        String layerId = layer.getId();

                                        // This is a substring match on prefix + "_" + name, so one
                                        // region name that starts another can show both regions'
                                        // layers. Layers of unpurchased regions are not hidden in
                                        // this branch.
                                        if (layerId != null && layerId.contains(MainActivity.MAP_LAYER_PREFIX + "_" + regionNameCapitalized)) {
                                            layer.setProperties(visibility(VISIBLE));
                                        }
                                    }
                                }
                            }
                        } else {
                            for (Layer layer : layers) {
                                if (layer != null) {
                                    String layerId = layer.getId();

                                    if (layerId != null && layerId.length() > 10) {
                                        String prefix = layerId.substring(0, 10);

                                        if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                            layer.setProperties(visibility(Property.NONE));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (layers.size() > 0) {
                for (Layer layer : layers) {
                    if (layer != null) {
                        String layerId = layer.getId();

                        if (layerId != null && layerId.length() > 10) {
                            String prefix = layerId.substring(0, 10);

                            if (prefix.equals(MainActivity.MAP_LAYER_PREFIX)) {
                                layer.setProperties(visibility(Property.NONE));
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves mapChangedDate 5 minutes into the past before toggling.
    public void fixToLocationToggleAction() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -5);
        mapChangedDate = calendar.getTime();

        if (fixToLocation) {
            fixToLocationDisable();
        } else {
            fixToLocationEnable();
        }
    }

    public void fixToLocationEnable() {
        fixToLocation = true;
        targetActionButton.setBackgroundResource(R.drawable.style_fab_active);

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            if (Sailing.getInstance().currentLocation != null) {
                // Recentres on the current location, keeping zoom and bearing and tilting to 50
                // degrees. Without a location only the tilt animates.
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(mapboxMap.getCameraPosition().zoom)
                        .tilt(50)
                        .bearing(mapboxMap.getCameraPosition().bearing)
                        .target(new LatLng(Sailing.getInstance().currentLocation))
                        .build();

                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
            } else {
                mapboxMap.animateCamera(CameraUpdateFactory.tiltTo(50), 500);
            }
        }
    }

    public void fixToLocationDisable() {
        fixToLocation = false;
        targetActionButton.setBackgroundResource(R.drawable.style_fab);

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            if (Sailing.getInstance().currentLocation != null) {
                // Same as enabling, but flattens the tilt back to 0.
                CameraPosition position = new CameraPosition.Builder()
                        .zoom(mapboxMap.getCameraPosition().zoom)
                        .tilt(0)
                        .bearing(mapboxMap.getCameraPosition().bearing)
                        .target(new LatLng(Sailing.getInstance().currentLocation))
                        .build();

                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 500);
            } else {
                mapboxMap.animateCamera(CameraUpdateFactory.tiltTo(0), 500);
            }
        }
    }

    public void eventOnMapDidSelect(int id) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<RMEvent> events = realm.where(RMEvent.class).equalTo("id", id).findAll();
        // The realm is closed before events are read, as in poiOnMapDidSelect.
        realm.close();

        if (events.size() > 0) {
            RMEvent event = events.get(0);
            Event e = new Event(event);
            Analytics.sendStat("event", e.id, "map", null);

            if (getActivity() != null) {
                if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", e.id);
                    bundle.putInt("from", 1);
                    bundle.putString("type", "eventDetails");

                    ChooseBottomSheetDialogFragment addRegionFragment = new ChooseBottomSheetDialogFragment(bundle);
                    addRegionFragment.show(getActivity().getSupportFragmentManager(), "menu");
                }
            }
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onShowProDialogCallback(ShowProDialogCallback event) {
        showProDialog();
    }

    public void showProDialog() {
        if (getActivity() != null) {
            // The guard checks the "menu" tag, but this dialog is shown under "ProFragment", so it
            // never blocks a second pro dialog.
            if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                Bundle bundle = new Bundle();
                bundle.putString("type", "pro");

                MenuBottomSheetDialogFragment fragment = new MenuBottomSheetDialogFragment(bundle);
                fragment.show(getActivity().getSupportFragmentManager(), "ProFragment");
            }
        }
    }

    public void showStopDialog() {
        if (getActivity() != null) {
            ConfirmBottomSheetDialogFragment addRegionFragment =
                    new ConfirmBottomSheetDialogFragment(getString(R.string.map_dialog_stop_info), 0, "", 11);
            addRegionFragment.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEndTraceCallback(EndTraceCallback event) {
        stopAction();
    }

    public void userNoteOnMapDidSelect(Feature feature) {
        // 12 is the fallback zoom when the map or style is not ready.
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapNoteBottomSheetDialogFragment f = new MapNoteBottomSheetDialogFragment(feature, zoom);
        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapNoteBottomSheetDialogFragment");
        }
    }

    public void userReportOnMapDidSelect(Feature feature) {
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapReportBottomSheetDialogFragment f = new MapReportBottomSheetDialogFragment(feature, zoom);

        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapReportBottomSheetDialogFragment");
        }
    }

    public void userDangerAreaOnMapDidSelect(Feature feature) {
        double zoom = 12;

        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            zoom = mapboxMap.getCameraPosition().zoom;
        }

        MapDangerAreaBottomSheetDialogFragment f = new MapDangerAreaBottomSheetDialogFragment(feature, zoom);
        if (getActivity() != null) {
            f.show(getActivity().getSupportFragmentManager(), "MapDangerAreaBottomSheetDialogFragment");
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUserDangerAreaVoteCallback(UserDangerAreaVoteCallback event) {
        userDangerAreaVote(event.id, event.vote);
    }

    public void userDangerAreaVote(int id, int vote) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("vote", vote);

        // onStart shows the loader, and both success and failure hide it. A non-200 success hides
        // it silently without an alert.
        RestClient.post("area_vote", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);

                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            if (getActivity() != null) {
                                // The cached user danger areas are cleared before parsing. If the
                                // response holds no areas, or parsing fails partway, the list
                                // stays empty or partly filled.
                                Sailing.getInstance().userDangerAreas.clear();

                                if (vote == 1) {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.danger_confirmed), 0);
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.danger_rejected), 0);
                                    }
                                }

                                Gson gson = new Gson();

                                // org.json returns the literal text "null" for a JSON null, so
                                // both null and an empty array skip the rebuild, and no map reload
                                // event is posted.
                                if (response.has("areas")
                                        && !response.getString("areas").equals("null") && !response.getString("areas").equals("[]")) {
                                    JSONArray areas = response.getJSONArray("areas");

                                    for (int i = 0; i < areas.length(); i++) {
                                        JSONObject obj = areas.getJSONObject(i);

                                        UserDangerArea userDangerArea = gson.fromJson(String.valueOf(obj), UserDangerArea.class);

                                        if (userDangerArea.latitude != null && userDangerArea.longitude != null) {
                                            GeometryFactory gf = new GeometryFactory();
                                            // JTS coordinates take longitude first, then latitude.
                                            userDangerArea.location = gf.createPoint(new Coordinate(userDangerArea.longitude, userDangerArea.latitude));

                                            Point center = Point.fromLngLat(userDangerArea.longitude, userDangerArea.latitude);
                                            // The radius value is divided by 10 before use as
                                            // meters, so radius 500 gives a 50 m circle drawn with
                                            // 50 steps.
                                            userDangerArea.circleMapBox = TurfTransformation.circle(center, userDangerArea.radius / 10.0, 50, "meters");
                                            userDangerArea.circle = Pop.mapBoxPolygonToJTSPolygon(userDangerArea.circleMapBox);
                                        }

                                        if (obj.has("addDate")) {
                                            String addDateString = obj.getString("addDate");

                                            if (!addDateString.equals("null")) {
                                                // The literal "null" string marks a missing date. A
                                                // malformed date throws ParseException, and the
                                                // alert is shown after the areas added so far.
                                                userDangerArea.addDate = Names.SIMPLE_DATE_TIME_FORMAT.parse(addDateString);
                                            }
                                        }

                                        Sailing.getInstance().userDangerAreas.add(userDangerArea);
                                    }

                                    EventBus.getDefault().post(new LoadToMapEvent("usersDangerAreas"));
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException | java.text.ParseException e) {
                        e.printStackTrace();

                        if (getActivity() != null) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);

                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onStart() {
                toggleLoader(true);
            }
        });
    }

    public void userOnMapDidSelect(Feature feature) {
        if (feature != null) {
            UserBottomSheetDialogFragment f = new UserBottomSheetDialogFragment(feature);
            if (getActivity() != null) {
                f.show(getActivity().getSupportFragmentManager(), "UserBottomSheetDialogFragment");
            }
        }
    }

    public void poiOnMapDidSelect(int id) {
        // Recorded before the lookup, so it holds even when no POI with this id exists.
        activeDialogPoiId = id;
        Realm realm = Realm.getDefaultInstance();

        RealmResults<RMPoi> pois = realm.where(RMPoi.class).equalTo("id", id).findAll();
        // The realm is closed before the query results are used; pois.get(0) and the Poi copy are
        // read afterwards.
        realm.close();

        if (pois.size() > 0) {
            RMPoi poi = pois.get(0);
            Poi p = new Poi(poi);
            Analytics.sendStat("poi", p.id, "map", p.premium() ? "premium" : null);

            if (getActivity() != null) {
                // A dialog already shown under the "menu" tag blocks a second one, so quick
                // repeated taps open only one.
                if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", poi.realmGet$id());
                    bundle.putInt("from", 1);
                    bundle.putString("type", "poiDetails");

                    ChooseBottomSheetDialogFragment addRegionFragment = new ChooseBottomSheetDialogFragment(bundle);
                    addRegionFragment.show(getActivity().getSupportFragmentManager(), "menu");
                }
            }
        }
    }

    public void signsOnMapDidSelect(int id, int type) {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMSignExtension> rmsignExtensions;

        // Type 12 is looked up by the sign's own id; every other type takes the first extension
        // that shares the type.
        if (type == 12) {
            rmsignExtensions = realm.where(RMSignExtension.class).equalTo("id", id).findAll();
        } else {
            rmsignExtensions = realm.where(RMSignExtension.class).equalTo("type", type).findAll();
        }

        RMSignExtension rmSignExtension = null;

        if (rmsignExtensions.size() > 0) {
            rmSignExtension = rmsignExtensions.get(0);
        } else {
            // Fallback lookup by type alone. If no extension of this type exists, get(0) on the
            // empty results throws instead of returning null.
            rmSignExtension = realm.where(RMSignExtension.class).equalTo("type", type).findAll().get(0);
        }

        // Fields of rmSignExtension are read after this close, so those reads rely on the managed
        // object still being usable.
        realm.close();

        if (rmSignExtension != null) {
            if (rmSignExtension.realmGet$desc() != null) {
                if (getActivity() != null) {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), rmSignExtension.realmGet$title(), rmSignExtension.realmGet$desc());
                }
            }
        }
    }

    public void signsAreasOnMapDidSelect(Feature feature) {
        Realm realm = Realm.getDefaultInstance();

        RMAreaSign rmAreaSign = null;
        RealmResults<RMAreaSign> rmAreaSigns = realm.where(RMAreaSign.class).equalTo("id", Integer.parseInt(feature.getStringProperty("id"))).findAll();

        if (!rmAreaSigns.isEmpty()) {
            rmAreaSign = rmAreaSigns.get(0);
        }

        realm.close();

        if (rmAreaSign != null) {
            AreaSign as = new AreaSign(rmAreaSign);
            if (getActivity() != null) {
                String title = MainActivity.signAreasTitles.get(as.type);
                // Without a stored "lang" preference the language counts as "pl". This uses the
                // static preferences set in loadContoursToMap, so it depends on that method having
                // run first.
                String lang = sharedPreferences.contains("lang") ? sharedPreferences.getString("lang", "pl") : "pl";

                // Full descriptions are shown only for Polish, or for area type 5 in any language;
                // other languages get the title with an empty body.
                if (lang.equals("pl") || as.type == 5) {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), title, as.description);
                } else {
                    AppMessage.displayMapSignDialog(getActivity().getSupportFragmentManager(), title, "");
                }
            }
        }
    }

    /**
     * Sends the opposite of currentFav to the server: true sends fav=0 and false sends fav=1. The
     * stored event only changes after the server replies with result true.
     */
    public void favEvent(RMEvent event, boolean currentFav) {
        if(getActivity() != null) {
            final int id = event.realmGet$id();
            final int fav = currentFav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(fav));

            // toggleLoader(true) in onStart is matched by toggleLoader(false) on both success and
            // failure, so the loader does not stay on.
            RestClient.post("favourite_event", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Only HTTP 200 updates anything. Any other success code skips straight to
                    // hiding the loader.
                    if(statusCode == 200){
                        try {
                            final Boolean result = response.getBoolean("result");
                            if(result){
                                final Realm realm = Realm.getDefaultInstance();

                                // Looks the event up by id in the default Realm and changes only
                                // the first match. If nothing matches, nothing is written and the
                                // map is not redrawn.
                                final RealmResults< RMEvent > eventsResult = realm.where(RMEvent.class)
                                        .equalTo("id", id)
                                        .findAll();

                                if(eventsResult.size() > 0 && eventsResult.get(0) != null) {
                                    // Realm objects can only be changed inside a write
                                    // transaction, so the flag is set between begin and commit.
                                    realm.beginTransaction();
                                    eventsResult.get(0).realmSet$fav(fav > 0);
                                    realm.insertOrUpdate(eventsResult.get(0));
                                    realm.commitTransaction();

                                    // Redraws the events so the favourite styling matches the
                                    // stored flag.
                                    loadEventsToMap();
                                }
                            }
                            else {
                                // The activity is checked again because the reply can arrive after
                                // the fragment is detached, and the alert needs its fragment
                                // manager.
                                if(getActivity() != null) {
                                    AppMessage.displaySimpleAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getString(R.string.events_fav_error),
                                            1
                                    );
                                }
                            }
                        } catch (JSONException e) {
                            // A reply without a boolean "result" is reported with the same alert
                            // as a refused request.
                            e.printStackTrace();
                            if(getActivity() != null) {
                                AppMessage.displaySimpleAlert(
                                        getActivity().getSupportFragmentManager(),
                                        getString(R.string.events_fav_error),
                                        1
                                );
                            }
                        }
                    }
                    toggleLoader(false);
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    toggleLoader(false);
                    if(getActivity() != null) {
                        AppMessage.displaySimpleAlert(
                                getActivity().getSupportFragmentManager(),
                                getString(R.string.rest_error),
                                1
                        );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    @Subscribe
    public void onFavouriteCallback(FavouriteCallback favouriteCallback) {
        if(favouriteCallback.userFeature != null) {
            favUser(favouriteCallback.userFeature, favouriteCallback.userFav);
        }
    }

    /**
     * The fav argument is the user's current state, and the request sends the opposite, so true
     * sends 0. The id is read from the feature's "id" string property and must parse as an int, or
     * parseInt throws before any request is made.
     */
    public void favUser(Feature feature, boolean fav) {
        if(getActivity() != null) {
            final int id = Integer.parseInt(feature.getStringProperty("id"));
            final int favInt = fav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(favInt));

            // This request shows no loader when it starts and shows no alert on failure. Only a
            // successful result changes anything.
            RestClient.post("favourite_user", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    toggleLoader(false);
                    if(statusCode == 200){
                        try {
                            final boolean result = response.getBoolean("result");
                            if(result){

                                // Every cached user with the matching id gets the flipped state,
                                // not just the first one. After that, all user layers are redrawn.
                                if(Sailing.getInstance().users.size() > 0) {
                                    for(int x = 0; x < Sailing.getInstance().users.size(); x++) {
                                        if(Sailing.getInstance().users.get(x).id == id) {
                                            Sailing.getInstance().users.get(x).fav = !fav;
                                        }
                                    }
                                }

                                loadUsersToMap();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                }
            });
        }
    }

    /**
     * Same flow as favEvent, but for points of interest. The fav sent is the inverse of
     * currentFav, and the Realm record changes only after the server confirms.
     */
    public void favPoi(RMPoi poi, boolean currentFav) {
        if(getActivity() != null) {
            final int id = poi.realmGet$id();
            final int fav = currentFav ? 0 : 1;

            RequestParams params = new RequestParams();
            params.put("id", Integer.toString(id));
            params.put("fav", Integer.toString(fav));

            RestClient.post("favourite_poi", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    toggleLoader(true);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The loader is hidden both before and after the reply is handled, so a thrown
                    // exception while handling the reply still leaves it hidden.
                    toggleLoader(false);
                    if(statusCode == 200){
                        try {
                            final Boolean result = response.getBoolean("result");
                            if(result){
                                final Realm realm = Realm.getDefaultInstance();

                                final RealmResults<RMPoi> poiResult = realm.where(RMPoi.class)
                                        .equalTo("id", id)
                                        .findAll();

                                // Only the first POI with this id is updated. If it is missing,
                                // the map is not redrawn.
                                if(poiResult.size() > 0 && poiResult.get(0) != null) {
                                    realm.beginTransaction();
                                    poiResult.get(0).realmSet$fav(fav > 0);
                                    realm.insertOrUpdate(poiResult.get(0));
                                    realm.commitTransaction();

                                    loadPoiToMap();
                                }
                            }
                            else {
                                if(getActivity() != null) {
                                    AppMessage.displaySimpleAlert(
                                            getActivity().getSupportFragmentManager(),
                                            getString(R.string.poi_fav_error),
                                            1
                                    );
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if(getActivity() != null) {
                                AppMessage.displaySimpleAlert(
                                        getActivity().getSupportFragmentManager(),
                                        getString(R.string.poi_fav_error),
                                        1
                                );
                            }
                        }
                    }
                    toggleLoader(false);
                }

                @Override
                public void onRetry(int retryNo) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String res, Throwable t) {
                    toggleLoader(false);
                    if(getActivity() != null) {
                        AppMessage.displaySimpleAlert(
                                getActivity().getSupportFragmentManager(),
                                getString(R.string.rest_error),
                                1
                        );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });
        }
    }

    /**
     * Makes the filter and close buttons match each layer group's showOnMap flag. A hidden events
     * or POI group also has its cached list emptied, so a later redraw shows nothing. The users
     * list is kept even when users are hidden.
     */
    public void setFiltersButtons() {
        if(EventsFilters.getInstance().showOnMap) {
            filterEventsActionButton.setVisibility(View.VISIBLE);
            closeFilterEventsActionButton.setVisibility(View.VISIBLE);
            closeFilterEventsRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            Sailing.getInstance().events.clear();
            filterEventsActionButton.setVisibility(View.GONE);
            closeFilterEventsActionButton.setVisibility(View.GONE);
            closeFilterEventsRelativeLayout.setVisibility(View.GONE);
        }

        if(PoiFilters.getInstance().showOnMap) {
            filterPoiActionButton.setVisibility(View.VISIBLE);
            closeFilterPoiActionButton.setVisibility(View.VISIBLE);
            closeFilterPoiRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            Sailing.getInstance().poi.clear();
            filterPoiActionButton.setVisibility(View.GONE);
            closeFilterPoiActionButton.setVisibility(View.GONE);
            closeFilterPoiRelativeLayout.setVisibility(View.GONE);
        }

        if(UsersFilters.getInstance().showOnMap) {
            filterUsersActionButton.setVisibility(View.VISIBLE);
            closeFilterUsersActionButton.setVisibility(View.VISIBLE);
            closeFilterUsersRelativeLayout.setVisibility(View.VISIBLE);
        }
        else {
            filterUsersActionButton.setVisibility(View.GONE);
            closeFilterUsersActionButton.setVisibility(View.GONE);
            closeFilterUsersRelativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every map layer and source that belongs to one group, named by the what key. Unknown
     * keys do nothing, and nothing happens until the map and its style exist. Each removal is
     * checked first, so calling this twice, or before the group was ever drawn, is harmless.
     */
    public void clearMap(String what) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {

            switch (what) {
                // In each group the layers are removed before the source they draw from, because
                // Mapbox refuses to remove a source that a layer still uses. Keep that order when
                // adding new layers here.
                case "events":
                    if(mapboxMap.getStyle().getLayer("events") != null) {
                        mapboxMap.getStyle().removeLayer("events");
                    }

                    if(mapboxMap.getStyle().getLayer("eventsFavs") != null) {
                        mapboxMap.getStyle().removeLayer("eventsFavs");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredEvents") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredEvents");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredEventsNumbers") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredEventsNumbers");
                    }

                    if(mapboxMap.getStyle().getSource("events") != null) {
                        mapboxMap.getStyle().removeSource("events");
                    }
                    break;
                case "users":
                    // User layers are named per boat marker, for example "users-3",
                    // "usersTraces-3" and "usersFavs-3" for key 3. Only keys now in
                    // boatsMarkerBitmap are cleared, so a layer added under a key that is not in
                    // the map stays on the map.
                    for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                        if(mapboxMap.getStyle().getLayer("users-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("users-" + Integer.toString(entry.getKey()));
                        }

                        if(mapboxMap.getStyle().getLayer("usersTraces-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("usersTraces-" + Integer.toString(entry.getKey()));
                        }

                        if(mapboxMap.getStyle().getLayer("usersFavs-" + Integer.toString(entry.getKey())) != null) {
                            mapboxMap.getStyle().removeLayer("usersFavs-" + Integer.toString(entry.getKey()));
                        }
                    }

                    // The three emergency pulse layers are fixed names rather than per-boat names,
                    // so they are removed once, outside the loop.
                    if(mapboxMap.getStyle().getLayer("emergencyPulse1") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse1");
                    }

                    if(mapboxMap.getStyle().getLayer("emergencyPulse2") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse2");
                    }

                    if(mapboxMap.getStyle().getLayer("emergencyPulse3") != null) {
                        mapboxMap.getStyle().removeLayer("emergencyPulse3");
                    }

                    if(mapboxMap.getStyle().getSource("users") != null) {
                        mapboxMap.getStyle().removeSource("users");
                    }

                    if(mapboxMap.getStyle().getSource("usersTraces") != null) {
                        mapboxMap.getStyle().removeSource("usersTraces");
                    }
                    break;
                case "poi":
                    // Listeners are removed before end(), because end() fires their end callbacks
                    // at once. A listener that restarts or restyles the premium pulse would
                    // otherwise touch layers that are about to be removed.
                    if(premiumPoiAnimatorSet != null) {
                        premiumPoiAnimatorSet.removeAllListeners();
                        premiumPoiAnimatorSet.end();
                    }

                    // Per-category POI layers follow the pattern "poi-<id>" and "poiFavs-<id>".
                    // Only ids still held in poiCategoriesIds are found, so that list has to cover
                    // every category that was drawn.
                    for(int categoryId : poiCategoriesIds) {
                        if(mapboxMap.getStyle().getLayer("poi-" + Integer.toString(categoryId)) != null) {
                            mapboxMap.getStyle().removeLayer("poi-" + Integer.toString(categoryId));
                        }

                        if(mapboxMap.getStyle().getLayer("poiFavs-" + Integer.toString(categoryId)) != null) {
                            mapboxMap.getStyle().removeLayer("poiFavs-" + Integer.toString(categoryId));
                        }
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoi") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoi");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiNumbers") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiNumbers");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium1") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium1");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium2") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium2");
                    }

                    if(mapboxMap.getStyle().getLayer("poiPremium3") != null) {
                        mapboxMap.getStyle().removeLayer("poiPremium3");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium1") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium1");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium2") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium2");
                    }

                    if(mapboxMap.getStyle().getLayer("clusteredPoiPremium3") != null) {
                        mapboxMap.getStyle().removeLayer("clusteredPoiPremium3");
                    }

                    if(mapboxMap.getStyle().getSource("poi_source") != null) {
                        mapboxMap.getStyle().removeSource("poi_source");
                    }
                    break;
                case "waterObjects":
                    if(mapboxMap.getStyle().getLayer("waterObjects") != null) {
                        mapboxMap.getStyle().removeLayer("waterObjects");
                    }
                    if(mapboxMap.getStyle().getSource("waterObjects") != null) {
                        mapboxMap.getStyle().removeSource("waterObjects");
                    }

                    // Danger areas, signs and sign areas each have their own source per id, so
                    // each layer is removed just before the source with the same name.
                    for(int dangerAreaId : dangerAreasIds) {
                        if(mapboxMap.getStyle().getLayer("areas-" + Integer.toString(dangerAreaId)) != null) {
                            mapboxMap.getStyle().removeLayer("areas-" + Integer.toString(dangerAreaId));
                        }

                        if(mapboxMap.getStyle().getSource("areas-" + Integer.toString(dangerAreaId)) != null) {
                            mapboxMap.getStyle().removeSource("areas-" + Integer.toString(dangerAreaId));
                        }
                    }

                    for(int signId : signsIds) {
                        if(mapboxMap.getStyle().getLayer("sign-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("sign-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("sign-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("sign-" + Integer.toString(signId));
                        }
                    }

                    for(int signId : signsAreasIds) {
                        if(mapboxMap.getStyle().getLayer("signsAreas-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("signsAreas-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("signsAreas-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("signsAreas-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getLayer("signsAreasMarkers-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeLayer("signsAreasMarkers-" + Integer.toString(signId));
                        }

                        if(mapboxMap.getStyle().getSource("signsAreasMarkers-" + Integer.toString(signId)) != null) {
                            mapboxMap.getStyle().removeSource("signsAreasMarkers-" + Integer.toString(signId));
                        }
                    }
                break;
                case "enterDangerArea":
                    if(mapboxMap.getStyle().getLayer("dangerArea") != null) {
                        mapboxMap.getStyle().removeLayer("dangerArea");
                    }

                    if(mapboxMap.getStyle().getSource("dangerArea") != null) {
                        mapboxMap.getStyle().removeSource("dangerArea");
                    }
                    break;
                case "enterDangerAreaFilled":
                    if(mapboxMap.getStyle().getLayer("dangerAreaFilled") != null) {
                        mapboxMap.getStyle().removeLayer("dangerAreaFilled");
                    }

                    if(mapboxMap.getStyle().getSource("dangerAreaFilled") != null) {
                        mapboxMap.getStyle().removeSource("dangerAreaFilled");
                    }
                    break;
                // This key clears notes and reports together. The two keys below clear each of
                // them alone, and they use the same layer and source names.
                case "userDrivenData":
                    if(mapboxMap.getStyle().getLayer("user-notes") != null) {
                        mapboxMap.getStyle().removeLayer("user-notes");
                    }

                    if(mapboxMap.getStyle().getLayer("user-reports") != null) {
                        mapboxMap.getStyle().removeLayer("user-reports");
                    }

                    if(mapboxMap.getStyle().getSource("user-notes") != null) {
                        mapboxMap.getStyle().removeSource("user-notes");
                    }

                    if(mapboxMap.getStyle().getSource("user-reports") != null) {
                        mapboxMap.getStyle().removeSource("user-reports");
                    }
                    break;
                case "userDrivenDataAreas":
                    if(mapboxMap.getStyle().getLayer("user-danger-areas") != null) {
                        mapboxMap.getStyle().removeLayer("user-danger-areas");
                    }

                    if(mapboxMap.getStyle().getLayer("user-danger-areas-circles") != null) {
                        mapboxMap.getStyle().removeLayer("user-danger-areas-circles");
                    }

                    if(mapboxMap.getStyle().getSource("user-danger-areas") != null) {
                        mapboxMap.getStyle().removeSource("user-danger-areas");
                    }

                    if(mapboxMap.getStyle().getSource("user-danger-areas-circles") != null) {
                        mapboxMap.getStyle().removeSource("user-danger-areas-circles");
                    }
                    break;
                case "userDrivenDataNotes":
                    if(mapboxMap.getStyle().getLayer("user-notes") != null) {
                        mapboxMap.getStyle().removeLayer("user-notes");
                    }

                    if(mapboxMap.getStyle().getSource("user-notes") != null) {
                        mapboxMap.getStyle().removeSource("user-notes");
                    }
                    break;
                case "userDrivenDataReports":
                    if(mapboxMap.getStyle().getLayer("user-reports") != null) {
                        mapboxMap.getStyle().removeLayer("user-reports");
                    }

                    if(mapboxMap.getStyle().getSource("user-reports") != null) {
                        mapboxMap.getStyle().removeSource("user-reports");
                    }
                break;
            }
        }
    }

    /**
     * The action code is 0 to use home as the trace target and redraw, 1 to read home with no
     * effect, and 2 to forget the saved home. Any other value does nothing.
     */
    public void homeAction(int what) {
        switch(what) {
            case 0:
                if(Sailing.getInstance().homeLocation != null) {
                    // The trace target is set before setRoute and loadTraceDataToMap run, because
                    // they read it.
                    Sailing.getInstance().traceLocation = Sailing.getInstance().homeLocation;

                    setRoute();
                    loadTraceDataToMap();

                    loadPlacesToMap();
                }
            break;
            case 1:
                if(getActivity() != null) {
                    Location homeLocation = Sailing.getInstance().homeLocation;
                }
            break;
            case 2:
                // Forgets home only when both the in-memory location and both saved coordinates
                // exist. A partly saved home is left as it is.
                if(Sailing.getInstance().homeLocation != null &&
                        sharedPreferences.contains("homeLat") &&
                        sharedPreferences.contains("homeLon")
                ) {
                    // Both keys are removed from preferences so the home is not restored on the
                    // next start. Places are then redrawn without the home marker.
                    sharedPreferences.edit().remove("homeLat").apply();
                    sharedPreferences.edit().remove("homeLon").apply();

                    Sailing.getInstance().homeLocation = null;

                    loadPlacesToMap();
                }
            break;
        }
    }

    /**
     * The route sheet opens only when no fragment tagged "menu" is showing, so the two sheets
     * never stack.
     */
    public void traceAction() {
        if(getActivity() != null) {
            if(getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                new RouteBottomSheetDialogFragment().show(
                        getActivity().getSupportFragmentManager(),
                        "RouteBottomSheetDialogFragment"
                );
            }
        }
    }

    /**
     * Opens the tap sheet for the touched point. Any exception while creating or showing it is
     * dropped, so a tap during a state change does nothing instead of crashing.
     */
    public void tapMapAction(LatLng point) {
        try {
            MapTapBottomSheetDialogFragment mapTapBottomSheetDialogFragment = new MapTapBottomSheetDialogFragment(point);
            if (getActivity() != null) {
                mapTapBottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "MapTapBottomSheetDialogFragment");
            }
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public void onMapTapCallback(MapTapCallback c) {
        // Action 0 sets the trace target, action 1 sets and persists the home point, and action 2
        // opens the add-object sheet at the tapped point. Other actions are ignored.
        if (c.action == 0) {
            // A new Location is built instead of keeping c.loc, so the stored point holds only
            // latitude and longitude.
            Location locTrace = new Location("");
            locTrace.setLatitude(c.loc.getLatitude());
            locTrace.setLongitude(c.loc.getLongitude());
            Sailing.getInstance().traceLocation = locTrace;
            setRoute();
            loadTraceDataToMap();
            loadPlacesToMap();
        } else if (c.action == 1) {
            Location locHome = new Location("");
            locHome.setLatitude(c.loc.getLatitude());
            locHome.setLongitude(c.loc.getLongitude());
            Sailing.getInstance().homeLocation = locHome;
            // Coordinates are stored as strings, matching the "homeLat" and "homeLon" keys written
            // by prepareTrace.
            sharedPreferences.edit().putString("homeLon", String.valueOf(Sailing.getInstance().homeLocation.getLongitude())).apply();
            sharedPreferences.edit().putString("homeLat", String.valueOf(Sailing.getInstance().homeLocation.getLatitude())).apply();
            loadTraceDataToMap();
            loadPlacesToMap();
        } else if (c.action == 2) {
            Bundle bundle = new Bundle();
            bundle.putDouble("lat", c.loc.getLatitude());
            bundle.putDouble("long", c.loc.getLongitude());
            double zoom = 0;
            // Zoom is passed only when a style is loaded. Otherwise the bundle has no "zoom" key.
            if (mapboxMap != null && mapboxMap.getStyle() != null) {
                zoom = mapboxMap.getCameraPosition().zoom;
                bundle.putDouble("zoom", zoom);
            }

            MapAddBottomSheetDialogFragment fragment = new MapAddBottomSheetDialogFragment(bundle);
            // The sheet is shown only while attached to an activity. A tap after detaching is
            // dropped.
            if (getActivity() != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "MapAddBottomSheetDialogFragment");
            }

        }
    }

    /**
     * Only where == 2 (home) is handled; other values do nothing. The home point is persisted as
     * strings under "homeLat" and "homeLon".
     */
    public void prepareTrace(int where, Double lon, Double lat) {
        if (where == 2) { // Home
            sharedPreferences.edit().putString("homeLat", Double.toString(lat)).apply();
            sharedPreferences.edit().putString("homeLon", Double.toString(lon)).apply();

            Location locHome = new Location("");
            locHome.setLatitude(lat);
            locHome.setLongitude(lon);
            Sailing.getInstance().homeLocation = locHome;
            loadPlacesToMap();
        }
    }

    public void showLoadingDataMessage() {
        if (getActivity() == null) {
            return;
        }
    }

    /**
     * The no-GPS message uses type 2, so hideGPSMessage clears only this message.
     */
    public void showNoGPSMessage() {
        if (getActivity() == null) {
            return;
        }
        showMessage(getActivity().getString(R.string.map_no_gps), 2, 3);
    }

    public void hideGPSMessage() {
        hideMessage(2);
    }

    /**
     * priority selects the look: 0 is red alert, 2 and 3 are the regatta style with the info icon,
     * and any other value falls back to the red alert.
     */
    public void showMessage(String msg, int type, int priority) {
        if (getActivity() == null) {
            return;
        }
        switch (priority) {
            case 0: //red
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_red_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_alert));
                break;
            case 1: //blue
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_blue_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_info));
            case 2:
            case 3:
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_regattas_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_info));
                break;
            default:
                messageRelativeLayout.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.style_alert_red_gradient));
                alertImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.alerts_ico_alert));
        }
        messageType = type;
        alertImageView.setVisibility(View.VISIBLE);
        messageTextView.setText(msg);
        messageTextView.setVisibility(View.VISIBLE);
        messageRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the message only when it is the one of this type. A call for another type leaves the
     * current message visible.
     */
    public void hideMessage(int type) {
        if (messageType == type) {
            messageType = 0;
            messageRelativeLayout.setVisibility(View.GONE);
            alertImageView.setVisibility(View.GONE);
            messageTextView.setVisibility(View.GONE);
            messageTextView.setText("");
        }
    }

    /**
     * Layers are checked in a fixed order and the first hit wins: POI, events, users, emergency
     * calls, regattas, user notes and reports, danger areas, home, trace, signs, sign areas. Only
     * if nothing matches is the tap treated as a plain map tap. Reordering these blocks changes
     * which object a tap on overlapping features selects.
     */
    public void mapboxClick(LatLng point) {
        // Convert LatLng coordinates to screen pixel and only query the rendered features.
        final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);

        // A 20x20 pixel box around the tap gives some tolerance, so small markers can be hit
        // without pixel accuracy.
        RectF rectF = new RectF(pixel.x - 10, pixel.y - 10, pixel.x + 10, pixel.y + 10);

        //POI
        if (sharedPreferences.getBoolean("showPoiLayer", true)) {
            ArrayList<String> poiList = new ArrayList();
            // Layer ids are built as "poi-" plus each category id, so they must match the ids used
            // when the POI layers were added.
            for (int i : poiCategoriesIds) {
                poiList.add("poi-" + i);
            }
            List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, poiList.toArray(new String[poiCategoriesIds.size()]));
            List<Feature> clusters = mapboxMap.queryRenderedFeatures(rectF, "clusteredPoi");

            if (features.size() > 0) {
                Feature feature = features.get(0);
                // Only a positive numeric id opens the POI; a missing or non-positive id lets the
                // tap fall through to the later layer checks.
                if (feature.hasProperty("id") && Integer.parseInt(feature.getStringProperty("id")) > 0) {
                    poiOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")));
                    return;
                }
            }
        }

        //EVENTS
        if (sharedPreferences.getBoolean("showEventsLayer", true)) {
            List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, "events");
            // Several overlapping events under the tap open a chooser instead of picking one
            // arbitrarily.
            if (features.size() > 1) {
                ArrayList<String> s = new ArrayList<>();
                for (Feature feature : features) {
                    s.add(feature.getStringProperty("id"));
                }
                openMenuEvents(s);
                return;
            }
            if (features.size() == 1) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    eventOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")));
                    return;
                }
            }

        }

        //USERS
        if (sharedPreferences.getBoolean("showUsersLayer", true)) {
            // With no boat types there are no user layers to query, so the users check is skipped.
            if (!boatTypesIds.isEmpty()) {
                ArrayList<String> usersList = new ArrayList();
                for (int i : boatTypesIds) {
                    usersList.add("users-" + i);
                }

                List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, usersList.toArray(new String[boatTypesIds.size()]));
                if (features.size() > 0) {
                    Feature feature = features.get(0);
                    if (feature.hasProperty("id")) {
                        userOnMapDidSelect(feature);
                        return;
                    }
                }
            }
        }

        //EMERGENCY
        List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, "emergencyCalls");
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                userOnMapDidSelect(feature);
                return;
            }
        }

        //REGATTAS
        features = mapboxMap.queryRenderedFeatures(rectF, "regattas");
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                regattaOnMapDidSelect(feature);
                return;
            }
        }

        //USER DRIVEN
        if (sharedPreferences.getBoolean("showUserDrivenDataLayer", true)) {
            features = mapboxMap.queryRenderedFeatures(rectF, "user-notes");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userNoteOnMapDidSelect(feature);
                    return;
                }
            }
            features = mapboxMap.queryRenderedFeatures(rectF, "user-reports");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userReportOnMapDidSelect(feature);
                    return;
                }
            }
        }

        if (sharedPreferences.getBoolean("showUsersDangerAreasLayer", true)) {
            features = mapboxMap.queryRenderedFeatures(rectF, "user-danger-areas");
            if (features.size() > 0) {
                Feature feature = features.get(0);
                if (feature.hasProperty("id")) {
                    userDangerAreaOnMapDidSelect(feature);
                    return;
                }
            }
        }

        //HOME
        features = mapboxMap.queryRenderedFeatures(rectF, "homeLocation");
        if (features.size() > 0) {
            // open bottom sheet
            MapHomeBottomSheetDialogFragment fragment = new MapHomeBottomSheetDialogFragment();
            if (getActivity() != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "HomeBottomSheetDialogFragment");
            }
            return;
        }

        //TRACE
        features = mapboxMap.queryRenderedFeatures(rectF, "traceLocation");
        if (features.size() > 0) {
            traceAction();
            return;
        }

        //SIGNS
        String[] layerIdsSciagacz = {"sign-1", "sign-2", "sign-3", "sign-4", "sign-5", "sign-6", "sign-7", "sign-8", "sign-9", "sign-10", "sign-11", "sign-12", "sign-13", "sign-14",};
        features = mapboxMap.queryRenderedFeatures(rectF, layerIdsSciagacz);
        if (features.size() > 0) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                signsOnMapDidSelect(Integer.parseInt(feature.getStringProperty("id")), Integer.parseInt(feature.getStringProperty("type")));
                return;
            }
        }

        //SIGN AREAS
        String[] lines = new String[signsAreasIds.size()];
        for (int i = 0; i < signsAreasIds.size(); i++) {
            lines[i] = "signsAreasMarkers-" + signsAreasIds.get(i);
        }
        features = mapboxMap.queryRenderedFeatures(rectF, lines);
        if (!features.isEmpty()) {
            Feature feature = features.get(0);
            if (feature.hasProperty("id")) {
                signsAreasOnMapDidSelect(feature);
                return;
            }
        }


        tapMapAction(point);


    }

    /**
     * The style is reloaded only when the resolved mode differs from the stored "mapStyle". This
     * avoids a needless reload that would wipe and redraw every layer.
     */
    public void changeMapStyle() {
        int mapStyleMode, stylePrefs;

        mapStyleMode = sharedPreferences.getInt("mapStyleMode", 1);
        stylePrefs = sharedPreferences.getInt("mapStyle", 1);

        // Mode 0 means automatic: the current time picks mode 1 or 2 through Pop.checkTimeInRange.
        if (mapStyleMode == 0) {
            mapStyleMode = Pop.checkTimeInRange(Pop.actualTimeToSeconds());
        }

        if (mapStyleMode == 1) {
            if (stylePrefs != 1) {
                // The new style is stored before it loads, so a repeated call with the same mode
                // will not reload again.
                sharedPreferences.edit().putInt("mapStyle", 1).apply();

                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailcharts.example/styles/osm-bright/style.json"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Setting a style drops all runtime sources and layers, so every data
                        // layer is added again once the new style is ready.
                        loadToMap();
                        loadDangerArea();
                        loadMeToMap(location);
                        loadPredictionToMap();
                        loadPoiToMap();
                        loadEventsToMap();
                        loadUsersToMap();
                        loadPlacesToMap();
                        loadUserDrivenDataToMap();
                        loadUserDangerAreaDataToMap();
                        loadRegattas();
                    }
                });
            }
        }

        if (mapStyleMode == 2) {
            if (stylePrefs != 2) {
                sharedPreferences.edit().putInt("mapStyle", 2).apply();
                mapboxMap.setStyle(new Style.Builder().fromUri("https://maps.sailcharts.example/styles/dark_custom/style.json"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        loadToMap();
                        loadDangerArea();
                        loadMeToMap(location);
                        loadPredictionToMap();
                        loadPoiToMap();
                        loadEventsToMap();
                        loadUsersToMap();
                        loadPlacesToMap();
                        loadUserDrivenDataToMap();
                        loadUserDangerAreaDataToMap();
                        loadRegattas();
                    }
                });
            }
        }

    }

    /**
     * Resolves the style URL for the first map load and stores the chosen style number, so a later
     * changeMapStyle call sees it as already applied. Any unknown mode falls back to the bright
     * style.
     */
    public String getStartMapStyleUrl() {
        int mapStyleMode, style;
        String url = "";

        mapStyleMode = sharedPreferences.getInt("mapStyleMode", 1);
        style = sharedPreferences.getInt("mapStyle", 1);

        if (mapStyleMode == 0) {
            mapStyleMode = Pop.checkTimeInRange(Pop.actualTimeToSeconds());
        }

        switch (mapStyleMode) {
            case 1:
                url = "https://maps.sailcharts.example/styles/osm-bright/style.json";
                sharedPreferences.edit().putInt("mapStyle", 1).apply();
                break;
            case 2:
                url = "https://maps.sailcharts.example/styles/dark_custom/style.json";
                sharedPreferences.edit().putInt("mapStyle", 2).apply();
                break;
            default:
                url = "https://maps.sailcharts.example/styles/osm-bright/style.json";
                sharedPreferences.edit().putInt("mapStyle", 1).apply();
        }
        return url;
    }

    /**
     * Adds the orthophoto raster source and layer once. If the style is not loaded yet, it retries
     * every second until it is.
     */
    public void addSatelliteSourceAndLayer() {
        TileSet tileSet;
        RasterSource rasterSource;

        if (mapboxMap.getStyle() == null) {
            // style not ready yet, retry in a second
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // The timer fires on a background thread, and map style changes must run
                        // on the UI thread. If the fragment is detached, the retry chain stops.
                        getActivity().runOnUiThread(() -> addSatelliteSourceAndLayer());
                    }

                }
            };
            timer.schedule(timerTask, 1000);
            return;
        }


        tileSet = new TileSet("2", "https://mapy.geoportal.gov.pl/wss/service/PZGIK/ORTO/WMTS/StandardResolution?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTOFOTOMAPA&STYLE=default&TILEMATRIXSET=EPSG:3857&TILEMATRIX=EPSG:3857:{z}&TILEROW={y}&TILECOL={x}&FORMAT=image/jpeg");
        // The tile size is 256 pixels, matching the standard tile grid that the URL requests.
        rasterSource = new RasterSource("ortoSource", tileSet, 256);

            // The source is added only when absent, so repeated calls do not try to add a
            // duplicate id.
            if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("ortoSource") == null) {
                mapboxMap.getStyle().addSource(rasterSource);

                if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("ortoLayer") == null) {
                    RasterLayer rasterLayer = new RasterLayer("ortoLayer", "ortoSource");
                    // The layer is always created but stays hidden unless orthophoto mode is on,
                    // so toggling it later only needs a visibility change.
                    if (!Sailing.getInstance().isOrto)
                        rasterLayer.setProperties(PropertyFactory.visibility(Property.NONE));
                    // Placing the layer below "water" keeps water and the layers above it drawn
                    // over the imagery. This requires the style to contain a layer with that id.
                    mapboxMap.getStyle().addLayerBelow(rasterLayer, "water");
                }
            }

    }

    public void showUnreadCount() {
        // The badge is visible when the sum of unread messages and notices is positive.
        if (Sailing.getInstance().unreadMessages + Sailing.getInstance().getNoticesCount() > 0) {
            badgeConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            badgeConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onLoadToMapEvent(LoadToMapEvent c) {
        // Unknown keys are ignored, so an event with an unlisted "what" changes nothing.
        switch (c.what) {
            case "waterObjects":
                loadToMap();
                break;
            case "satellite":
                loadSatelliteToMap();
                break;
            case "events":
                loadEventsToMap();
                break;
            case "usersDangerAreas":
                loadUserDangerAreaDataToMap();
                break;
            case "users":
                loadUsersToMap();
                break;
            case "poi":
                loadPoiToMap();
                break;
            case "bats":
                loadContoursToMap();
                break;
            case "userDrivenData":
                loadUserDrivenDataToMap();
                break;
        }
    }

    @Subscribe
    public void onClearMapEvent(ClearMapEvent c) {
        // An empty mode means there is nothing to clear.
        if (!c.mode.equals(""))
            clearMap(c.mode);
    }

    @Subscribe
    public void onLoadRouteEvent(LoadRouteEvent c) {
        loadRoute();
    }

    @Subscribe
    public void onLoadUsersToMapEvent(LoadUsersToMapEvent c) {
        loadUsersToMap();
    }

    @Subscribe
    public void onWeatherEvent(WeatherEvent c) {
        loadWeatherToMap();
    }

    @Subscribe
    public void onUpdateLangCallback(UpdateLangCallback c) {
        // The texts are reset after a language change, and weather descriptions are asked to
        // refresh through the bus.
        noWeatherTextView.setText(getString(R.string.map_weather_no_data_2));
        setPointTextView.setText(getString(R.string.map_sailing_set));
        EventBus.getDefault().post(new SetWeatherDescriptionsCallback());
    }

    @Subscribe
    public void onLoadRegattasEvent(LoadRegattasEvent c) {
        loadRegattas();
    }

    @Subscribe
    public void onLocationPickerCallbackEvent(LocationPickerCallbackEvent c) {
        // mode follows prepareTrace: only 2 (home) has an effect.
        prepareTrace(c.mode, c.lon, c.lat);
    }

    /**
     * Looks the notice up by id in one of three lists chosen by event.type: 0 is noticesImp, 1 is
     * noticesNew, 2 is noticesOld. If an id appears more than once, the last match wins. An
     * unknown type or an id that is not found leaves notice null, and nothing happens.
     */
    @Subscribe
    public void onNoticeOpenEvent(NoticeOpenEvent event) {
        Notice notice = null;
        if (event.type == 0) {
            for (int i = 0; i < Sailing.getInstance().noticesImp.size(); i++) {
                if (Sailing.getInstance().noticesImp.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesImp.get(i);
                }
            }
        }
        if (event.type == 1) {
            for (int i = 0; i < Sailing.getInstance().noticesNew.size(); i++) {
                if (Sailing.getInstance().noticesNew.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesNew.get(i);
                }
            }
        }
        if (event.type == 2) {
            for (int i = 0; i < Sailing.getInstance().noticesOld.size(); i++) {
                if (Sailing.getInstance().noticesOld.get(i).id.equals(event.id)) {
                    notice = Sailing.getInstance().noticesOld.get(i);
                }
            }
        }
        if (notice != null) {
            // notice.type selects the action. 1 opens notice.url externally. 2 to 4 open a details
            // sheet when idObject is set and non-zero, otherwise the list sheet. 5 opens the shop.
            // 6 and 7 move the camera. 8 opens a regatta, or moves the camera if the regatta is
            // unknown.
            switch (notice.type) {
                case 1:
                    if (getActivity() != null) {
                        Uri uri = Uri.parse(notice.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    break;
                case 2:
                    // A null or zero idObject means there is no specific object, so the list sheet
                    // opens instead of the details sheet.
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "poiDetails");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PoiDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "poi");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PoiFragment");
                        }
                    }
                    break;
                case 3:
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "eventDetails");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "EventsDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "event");
                            ChooseBottomSheetDialogFragment bottomSheet = new ChooseBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "EventsFragment");
                        }
                    }
                    break;
                case 4:
                    if (notice.idObject != null && notice.idObject != 0) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("id", notice.idObject);
                            b.putInt("from", 1);
                            b.putString("type", "promoDetails");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PromoDetailsFragment");
                        }
                    } else {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "promo");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "PromosFragment");
                        }
                    }
                    break;
                case 5:
                    if (getActivity() != null) {
                        if (getActivity() != null) {
                            Bundle b = new Bundle();
                            b.putInt("from", 1);
                            b.putString("type", "shop");
                            MenuBottomSheetDialogFragment bottomSheet = new MenuBottomSheetDialogFragment(b);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "ShopFragment");
                        }
                    }
                    break;
                case 6:
                    if (notice.location != null) {
                        // Location-follow mode is turned off first so that the next location
                        // update does not pull the camera back from the notice.
                        fixToLocationDisable();
                        animateCameraToLocation(notice.location.getX(), notice.location.getY());
                    }
                    break;
                case 7:
                    if (notice.location != null) {
                        fixToLocationDisable();
                        animateCameraToLocation(notice.location.getX(), notice.location.getY());
                    }
                    break;
                case 8:
                    // When no regatta with this id exists, the notice's location is used instead,
                    // if it has one.
                    Regatta regatta = Sailing.getInstance().getRegattaById(notice.idObject);
                    if (regatta != null) {
                        if (getActivity() != null) {
                            RegattasFragment regattasFragment = new RegattasFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", regatta.id);
                            bundle.putString("name", regatta.name);
                            bundle.putString("desc", regatta.description);
                            bundle.putBoolean("fromPin", true);
                            RegattaBottomSheetDialogFragment bottomSheet = new RegattaBottomSheetDialogFragment(bundle);
                            bottomSheet.show(getActivity().getSupportFragmentManager(), "RegattasFragment");
                        }
                    } else {
                        if (notice.location != null) {
                            fixToLocationDisable();
                            animateCameraToLocation(notice.location.getX(), notice.location.getY());
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onShowNoticesCountEvent(ShowNoticesCountEvent event) {
        showUnreadCount();
    }

    @Subscribe
    public void onChangeMapStyleEvent(ChangeMapStyleEvent event) {
        changeMapStyle();
    }

    @Subscribe
    public void onLoadingEvent(LoadingEvent event) {
        if (event.finish) {
            hideLoadingDataMessage();
            loadingData = false;
        }
    }

    /**
     * Shows the main map and stores the trace target before drawing. setRoute and the loaders that
     * follow read Sailing.traceLocation. Event, then poi, then offer take priority. If none is
     * set, the previous traceLocation is kept.
     */
    @Subscribe
    public void onTraceEvent(TraceEvent event) {
        setMainMapVisible(true);
        if (event.event != null) {
            // Location geometry is stored as x = longitude and y = latitude, so the two are
            // swapped when building the Location.
            Location loc = new Location("");
            loc.setLatitude(event.event.location.getY());
            loc.setLongitude(event.event.location.getX());
            Sailing.getInstance().traceLocation = loc;
        } else if (event.poi != null) {
            Location loc = new Location("");
            loc.setLatitude(event.poi.location.getY());
            loc.setLongitude(event.poi.location.getX());
            Sailing.getInstance().traceLocation = loc;
        } else if (event.offer != null) {
            Location loc = new Location("");
            loc.setLatitude(event.offer.location.getY());
            loc.setLongitude(event.offer.location.getX());
            Sailing.getInstance().traceLocation = loc;
        }
        setRoute();
        loadTraceDataToMap();
        loadPlacesToMap();
    }

    @Subscribe
    public void onMyPortCallback(MyPortCallback event) {
        homeAction(event.action);
    }

    /**
     * Focuses the camera on the first non-null object at zoom 16. If none is set, only
     * location-follow mode is turned off.
     */
    @Subscribe
    public void onOnMapEvent(OnMapEvent event) {
        fixToLocationDisable();
        Double zoom = 16.0;
        if (event.event != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.event.location.getX(), event.event.location.getY(), zoom);
        } else if (event.poi != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.poi.location.getX(), event.poi.location.getY(), zoom);
        } else if (event.user != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.user.location.getX(), event.user.location.getY(), zoom);
        } else if (event.offer != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.offer.location.getX(), event.offer.location.getY(), zoom);
        } else if (event.promo != null) {
            fixToLocationDisable();
            animateCameraToLocation(event.promo.location.getX(), event.promo.location.getY(), zoom);
        }
    }

    @Subscribe
    public void onMainMapVisibleEvent(MainMapVisibleEvent event) {
        setMainMapVisible(event.show);
    }

    /**
     * Filter buttons are refreshed on every event. Only the layer named by event.type is reloaded,
     * and an unknown type reloads nothing.
     */
    @Subscribe
    public void onFiltersOnMapEvent(FiltersOnMapEvent event) {
        setFiltersButtons();
        switch (event.type) {
            case "poi":
                loadPoiToMap();
                break;
            case "events":
                loadEventsToMap();
                break;
            case "users":
                loadUsersToMap();
                break;
        }
    }

    /**
     * permissionCheckCount is reset on each resume. When the fragment returns with a known first
     * location and a water object, the automatic "comeback" camera move is suppressed.
     * Notification 0 is cleared because the user is now on the map.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        permissionCheckCount = 0;
        if (firstLocation && Sailing.getInstance().waterObject != null) {
            comebackCounter = 0;
            comebackLocation = false;
        }
        if (notificationManager != null) {
            notificationManager.cancel(0);
        }
        if (locationListener != null) {
            startLocationUpdates();
        }
        // The pro check runs once, 10 seconds after resume. onPause cancels it, so leaving before
        // then skips it.
        handlerProCheck.postDelayed(runnableProCheck, 10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Location updates keep running in the background while a race is active or Sailing.isActive
     * is set. Otherwise they stop here.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (Sailing.getInstance().activeRace == null && !Sailing.getInstance().isActive) {
            stopLocationUpdates();
        }
        handlerProCheck.removeCallbacks(runnableProCheck);
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * The bus is unregistered and shared session state is reset, so a new map fragment starts with
     * no race, location, pro or weather state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopLocationUpdates();
        Sailing.getInstance().availableRace = null;
        Sailing.getInstance().currentLocation = null;
        Sailing.getInstance().isOrto = false;
        Sailing.getInstance().isPro = false;
        Weather.getInstance().clearWeather();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * The pro dialog is shown at most once per day: when no date has been stored yet, or when the
     * stored proSeenDate is not today. It is skipped while another modal is visible, before the
     * purchase check has produced a result, and for users who are already pro.
     */
    public void proCheck() {
        if (!isModalVisible && Sailing.getInstance().purchasesCheck != null && !Sailing.getInstance().isPro) {
            String proSeenDate = sharedPreferences.getString("proSeenDate", null);
            if (proSeenDate == null) {
                showProDialog();
            } else {
                if (!Pop.isToday(proSeenDate)) {
                    showProDialog();
                }
            }
        }
    }

    /**
     * The map layer is loaded before the races are processed. Processing only changes button state
     * and does not depend on the layer.
     */
    public void loadRegattas() {
        loadRegattasToMap();
        processRegattas();
    }

    /**
     * Does nothing while a race is already available. An active race takes priority. Otherwise the
     * races are scanned against the current location: the first race in reach is taken, and an
     * open one replaces it, so a later race at the same place cannot hide one open now.
     */
    public void processRegattas() {
        if (Sailing.getInstance().availableRace == null) {
            if (Sailing.getInstance().activeRace != null) {
                Sailing.getInstance().availableRace = Sailing.getInstance().activeRace;
                enableRace();
            } else {
                // Buttons are hidden first. If there is no location or no race matches, they stay
                // hidden.
                disableRace();
                Location location = Sailing.getInstance().currentLocation;
                if (location != null) {
                    for (RegattaRace race : Sailing.getInstance().regattasRaces) {
                        if (race.canRace(location) && (race.open || Sailing.getInstance().availableRace == null)) {
                            Sailing.getInstance().availableRace = race;
                            enableRace();
                        }
                    }
                }
            }
        }
    }

    public void enableRace() {
        regattaActionButton.setVisibility(View.VISIBLE);
        racingBackActionButton.setVisibility(View.VISIBLE);
        regattaBounce(true);
    }

    public void disableRace() {
        regattaBounce(false);
        regattaActionButton.setVisibility(View.GONE);
        racingBackActionButton.setVisibility(View.GONE);
    }

    /**
     * Only one button animates at a time. With an active race, the back-to-race button pulses.
     * With only an available race, the regatta button bounces. Nothing animates when no race is
     * available.
     */
    public void regattaBounce(boolean on) {
        if (on) {
            if (Sailing.getInstance().availableRace != null) {
                if (Sailing.getInstance().activeRace != null) {
                    regattaActionButton.clearAnimation();
                    regattaAnimation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
                    racingBackActionButton.startAnimation(regattaAnimation2);
                } else {
                    racingBackActionButton.clearAnimation();
                    regattaAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_2);
                    regattaActionButton.startAnimation(regattaAnimation);
                }
            }
        } else {
            regattaActionButton.clearAnimation();
            racingBackActionButton.clearAnimation();
        }
    }

    public void loadRegattasToMap() {
        if (getActivity() != null) {
            // getStyle is null until the style has finished loading, so this retries every second
            // until it is ready. A null mapboxMap skips the retry and goes straight to the async
            // load.
            if (mapboxMap != null && mapboxMap.getStyle() == null) {
                // Style not loaded yet, retry in a second
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // TimerTask runs on a background thread, but map and style calls must
                            // run on the UI thread.
                            getActivity().runOnUiThread(() -> loadRegattasToMap());
                        }
                    }
                }, 1000);
            } else {
                // An empty race list starts no task, so any existing layer is not refreshed.
                if (Sailing.getInstance().regattasRaces.size() > 0) {
                    new RegattasRacesAsync(mapboxMap, true).execute(new ArrayList<>(Sailing.getInstance().regattasRaces));
                }
            }
        }
    }

    /**
     * A passed regatta fills the bundle from its own fields. Otherwise availableRace is used and
     * also stored in raceToFragment. If neither is present, the bundle stays empty and no sheet
     * opens.
     */
    public void openRegatta(boolean pin, Regatta regatta) {
        if (getActivity() != null) {
            menuOn = false;
            RegattasFragment regattasFragment = new RegattasFragment();
            Bundle bundle = new Bundle();
            if (regatta != null) {
                bundle.putInt("id", regatta.id);
                bundle.putString("name", regatta.name);
                bundle.putString("desc", regatta.description);
                bundle.putBoolean("fromPin", pin);
            } else {
                if (Sailing.getInstance().availableRace != null) {
                    raceToFragment = Sailing.getInstance().availableRace;
                    bundle.putInt("id", raceToFragment.id);
                    bundle.putString("name", raceToFragment.info.name);
                    bundle.putString("desc", raceToFragment.info.description);
                    bundle.putBoolean("open", raceToFragment.open);
                    bundle.putBoolean("finished", raceToFragment.finished);
                    bundle.putBoolean("fromPin", pin);
                }
            }
            if (!bundle.isEmpty()) {
                if (getActivity() != null) {
                    RegattaBottomSheetDialogFragment bottomSheet = new RegattaBottomSheetDialogFragment(bundle);
                    bottomSheet.show(getActivity().getSupportFragmentManager(), "RegattasFragment");
                }
            }
        }
    }

    public void regattaOnMapDidSelect(Feature feature) {
        String na = "";
        String date = "";
        // getStringProperty must return non-null for both "name" and "date", otherwise equals
        // throws. An empty string leaves the default "".
        if (!feature.getStringProperty("name").equals("")) {
            na = feature.getStringProperty("name");
        }
        if (!feature.getStringProperty("date").equals("")) {
            date = feature.getStringProperty("date");
        }
        if (getActivity() != null) {
            ConfirmBottomSheetDialogFragment bottomSheet = new ConfirmBottomSheetDialogFragment(na, 0, date, feature, 15);
            bottomSheet.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
        }
    }

    @Subscribe
    public void onRegattasTapCallback(RegattasTapCallback event) {
        if (getActivity() != null) {
            Regatta regatta = new Regatta();
            // The feature's "id" property must be a numeric string. A missing or non-numeric value
            // throws.
            regatta.id = Integer.valueOf(event.u.getStringProperty("id"));
            regatta.name = event.u.getStringProperty("name");
            regatta.description = event.u.getStringProperty("desc");
            // Pending fragment transactions are flushed so that an already-shown sheet is in place
            // before another is opened.
            getActivity().getSupportFragmentManager().executePendingTransactions();
            openRegatta(true, regatta);
        }
    }

    @Subscribe
    public void onRegattaJoinEvent(RegattaJoinEvent event) {
        // Background location permission exists only from Android 10 (Q) onward. Older versions
        // grant it along with foreground location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !checkPermissionsBackgroundLocation()) {
            showLocationPermissionDialog();
        }
    }

    public void animateMenu(String name) {}

    public void areaDetails(int id, int type, Date date) {}

    /**
     * Closes whichever sheet is shown under tag "menu".
     */
    public void closeMenu() {
        if (getActivity() != null) {
            Fragment menu = getActivity().getSupportFragmentManager().findFragmentByTag("menu");
            if (menu instanceof DialogFragment) ((DialogFragment) menu).dismiss();
        }
        menuOn = false;
    }

    /**
     * Message type 1 is the loading message, next to type 2 of the no-GPS message.
     */
    public void hideLoadingDataMessage() {
        hideMessage(1);
    }

    /**
     * Draws the stored water objects whose box lies within 0.3 degrees of location, the span
     * Rest.getWaterObjects asks for. The task is not the main one, so it clears nothing itself:
     * the old "waterObjects" layer and source are removed when its result arrives, just before it
     * adds them again, so a main task finishing in between cannot leave them twice.
     */
    public void loadMoreWOToMap(Location location) {
        if (mapboxMap == null || mapboxMap.getStyle() == null) return;
        int span = (int) (0.3 * WaterObjects.getInstance().coordsAccuracy);
        int currentLatitude = (int) (location.getLatitude() * WaterObjects.getInstance().coordsAccuracy);
        int currentLongitude = (int) (location.getLongitude() * WaterObjects.getInstance().coordsAccuracy);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<RMWaterObject> realmWaterObjects = realm.where(RMWaterObject.class)
                .greaterThanOrEqualTo("maxLatitude", currentLatitude - span)
                .lessThanOrEqualTo("minLatitude", currentLatitude + span)
                .greaterThanOrEqualTo("maxLongitude", currentLongitude - span)
                .lessThanOrEqualTo("minLongitude", currentLongitude + span).findAll();
        WaterObjectsAsyncData data = new WaterObjectsAsyncData();
        for (RMWaterObject waterObject : realmWaterObjects) {
            if (waterObject.realmGet$area() != null) {
                data.waterObjects.add(new WaterObject(waterObject, true));
            }
        }
        realm.close();
        new MapFragment.WaterObjectsAsync(mapboxMap, false) {
            @Override
            protected void onPostExecute(Map<Integer, FeatureCollection> result) {
                if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getLayer("waterObjects") != null) {
                    mapboxMap.getStyle().removeLayer("waterObjects");
                }
                if (mapboxMap.getStyle() != null && mapboxMap.getStyle().getSource("waterObjects") != null) {
                    mapboxMap.getStyle().removeSource("waterObjects");
                }
                super.onPostExecute(result);
            }
        }.execute(data);
    }

    /**
     * The own trace and prediction lines take the boat type's colour (types 1 to 4, else 5) when
     * they are built, so the lines already on the map are recoloured.
     */
    @Subscribe
    public void onBoatTypeEvent(BoatTypeEvent event) {
        if (mapboxMap != null && mapboxMap.getStyle() != null) {
            int boatColor = MainActivity.boatTypesColors.get(event.boatType >= 1 && event.boatType <= 4 ? event.boatType : 5);
            if (mapboxMap.getStyle().getLayer("meTrace") != null) {
                mapboxMap.getStyle().getLayer("meTrace").setProperties(PropertyFactory.lineColor(boatColor));
            }
            if (mapboxMap.getStyle().getLayer("mePredTrace") != null) {
                mapboxMap.getStyle().getLayer("mePredTrace").setProperties(PropertyFactory.lineColor(boatColor));
            }
        }
    }

    @Subscribe
    public void onMapMenuEvent(MapMenu menu) {
        closeMenu();
    }

    @Subscribe
    public void onMessagesBadgeEvent(MessagesBadgeEvent event) {
        Sailing.getInstance().unreadMessages = event.count;
        showUnreadCount();
    }

    /**
     * The menu sheet has no start type for notifications, so it opens on the menu, whose
     * notifications entry carries the notices count.
     */
    public void openNotifications() {
        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                MenuBottomSheetDialogFragment bottomSheetDialogFragment = new MenuBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
            }
        }
    }

    public void safety() {
        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                SafetyBottomSheetDialogFragment bottomSheetDialogFragment = new SafetyBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "SafetyBottomSheetDialogFragment");
            }
        }
    }

    /**
     * While another screen covers the map it counts as a modal, so proCheck shows no PRO sheet.
     * The map view itself stays visible: hidden, its GL surface is not created and onMapReady,
     * which shows the map again, would never run.
     */
    public void setMainMapVisible(boolean show) {
        isModalVisible = !show;
    }

    public void toggleLoader(boolean show) {
        loaderConstraintLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the menu sheet, or closes the sheet already shown under tag "menu".
     */
    public void toggleMenu() {
        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("menu") == null) {
                MenuBottomSheetDialogFragment bottomSheetDialogFragment = new MenuBottomSheetDialogFragment();
                bottomSheetDialogFragment.show(getActivity().getSupportFragmentManager(), "menu");
                menuOn = true;
            } else {
                closeMenu();
            }
        }
    }

    /**
     * Builds the danger-area geometry off the UI thread and then adds it to the map style. In the
     * result map, key 0 is the red fill and is used only when show is false and the entered area
     * has type 2. Key 1 is the patterned outline of the entered area.
     */
    static class DangerAreaEnterAsync extends AsyncTask<ArrayList<Event>, Void, Map<Integer, FeatureCollection>> {
        MapboxMap mc;
        Map<Integer, FeatureCollection> data = new HashMap<>();
        boolean show;

        DangerAreaEnterAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(ArrayList<Event>... params) {
            List<Feature> list0 = new ArrayList<>();
            List<Feature> list1 = new ArrayList<>();
            // Key 0 is produced only when show is false, an area id is set and the area type is 2.
            if (!show) {
                if (Sailing.getInstance().enteredDangerAreaId != null) {
                    if (Sailing.getInstance().enteredDangerAreaType == 2) {
                        list0.add(Feature.fromGeometry(Sailing.getInstance().enteredDangerArea));
                    }
                }
            }
            if (list0.size() > 0) {
                data.put(0, FeatureCollection.fromFeatures(list0));
            }
            // Key 1 does not depend on show. It is present whenever an entered area exists.
            if (Sailing.getInstance().enteredDangerArea != null) {
                list1.add(Feature.fromGeometry(Sailing.getInstance().enteredDangerArea));
            }
            if (list1.size() > 0) {
                data.put(1, FeatureCollection.fromFeatures(list1));
            }
            return data;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> d) {
            // An empty result clears both danger layers. Otherwise each layer is cleared first and
            // then re-added, so it always reflects the current area.
            if (d.size() > 0) {
                Bitmap pat = fillPatternImage;
                // The fill pattern image is registered only once per style. Adding an image again
                // under the same name is avoided.
                if (mc.getStyle().getImage("pattern") == null) {
                    mc.getStyle().addImage("pattern", pat);
                }
                // The clear is sent through the bus and is handled elsewhere. The source check
                // below then skips re-adding if the old source is still present when it runs.
                EventBus.getDefault().post(new ClearMapEvent("enterDangerAreaFilled"));
                if (!show) {
                    if (Sailing.getInstance().enteredDangerAreaId != null) {
                        if (Sailing.getInstance().enteredDangerAreaType == 2) {
                            // Layer and source share the name "dangerAreaFilled". A source id that
                            // still exists blocks a second addSource with the same id.
                            if (mc.getStyle().getSource("dangerAreaFilled") == null) {
                                if (d.containsKey(0)) {

                                    GeoJsonSource source1 = new GeoJsonSource("dangerAreaFilled", d.get(0));
                                    mc.getStyle().addSource(source1);

                                    FillLayer layer1 = new FillLayer("dangerAreaFilled", "dangerAreaFilled");
                                    layer1.setProperties(
                                            PropertyFactory.fillColor(Color.rgb(255, 0, 0)),
                                            PropertyFactory.fillOpacity(0.4f)
                                    );

                                    // The layer is placed under "areas-0" when that layer exists
                                    // so the area outlines stay visible on top. Otherwise it goes
                                    // on top of the stack.
                                    if (mc.getStyle().getLayer("areas-0") != null) {
                                        mc.getStyle().addLayerBelow(layer1, "areas-0");
                                    } else {
                                        mc.getStyle().addLayer(layer1);
                                    }
                                }
                            }
                        }
                    }
                }
                EventBus.getDefault().post(new ClearMapEvent("dangerArea"));
                if (mc.getStyle().getSource("dangerArea") == null) {
                    if (d.containsKey(1)) {

                        GeoJsonSource geoJsonSource = new GeoJsonSource("dangerArea", d.get(1));
                        mc.getStyle().addSource(geoJsonSource);

                        FillLayer fillLayer = new FillLayer("dangerArea", "dangerArea");
                        // The pattern name must match the image registered above.
                        fillLayer.setProperties(
                                PropertyFactory.fillPattern("pattern"),
                                PropertyFactory.fillOpacity(0.4f)
                        );

                        if (mc.getStyle().getLayer("areas-0") != null) {
                            mc.getStyle().addLayerBelow(fillLayer, "areas-0");
                        } else {
                            mc.getStyle().addLayer(fillLayer);
                        }
                    }
                }
            } else {
                EventBus.getDefault().post(new ClearMapEvent("enterDangerAreaFilled"));
                EventBus.getDefault().post(new ClearMapEvent("enterDangerArea"));
            }
        }
    }

    static class EventsAsync extends AsyncTask<ArrayList<Event>, Void, FeatureCollection> {
        @SuppressLint("StaticFieldLeak")
        MapboxMap mapboxMapE;
        FeatureCollection data;
        boolean show;

        EventsAsync(MapboxMap mapboxMapE, boolean show) {
            this.mapboxMapE = mapboxMapE;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final FeatureCollection doInBackground(ArrayList<Event>... arrayLists) {
            List<Feature> list = new ArrayList<>();
            try {
                if (arrayLists[0].size() > 0) {
                    for (Event p : arrayLists[0]) {
                        if (p.location != null) {
                            boolean filtered = false;
                            boolean filteredO = EventsFilters.getInstance().showOnMap;
                            if(filteredO) {
                                filtered = EventsFilters.getInstance().group == 1 && !p.fav;
                                if (!filtered && EventsFilters.getInstance().days > 0) {
                                    int days = EventsFilters.getInstance().days;
                                    if (p.start != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.add(Calendar.DATE, days);
                                        Date searchNextDate = c.getTime();
                                        // hide events already running or starting after the searched period
                                        if(p.start.getTime() <= new Date().getTime() &&
                                                (p.end == null || p.end.getTime() >= new Date().getTime()) ||
                                                p.start.getTime() >= searchNextDate.getTime() &&
                                                        (p.end == null || p.end.getTime() >= searchNextDate.getTime())){
                                            filtered = true;
                                        }
                                    } else {
                                        // With a day window set, an event with no start date
                                        // cannot be placed in the window, so it is hidden.
                                        filtered = true;
                                    }
                                }
                                if (!filtered && !EventsFilters.getInstance().searchText.equals("")) {
                                    if (!p.name.toLowerCase().contains(EventsFilters.getInstance().searchText.toLowerCase())) {
                                        filtered = true;
                                    }
                                }
                                // The distance check is skipped when the current location is
                                // unknown, so in that case no event is hidden by distance.
                                if (EventsFilters.getInstance().distance != null) {
                                    if (!filtered && EventsFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                        // Location stores latitude as Y and longitude as X, so the
                                        // point's Y and X are swapped into latitude and longitude
                                        // here.
                                        Location locationTemp = new Location("");
                                        locationTemp.setLatitude(p.location.getY());
                                        locationTemp.setLongitude(p.location.getX());
                                        // The distance filter is in kilometres and distanceTo
                                        // returns metres, hence the factor of 1000. Example:
                                        // distance 5 hides events more than 5000 m from the
                                        // current location.
                                        if ((double) locationTemp.distanceTo(Sailing.getInstance().currentLocation) > EventsFilters.getInstance().distance * 1000) {
                                            filtered = true;
                                        }
                                    }
                                } else {
                                    // A null distance hides every event while the filters are
                                    // active, not just those out of range.
                                    filtered = true;
                                }
                            }

                            boolean filteredO2 = false;
                            // This check runs whether or not the filters apply, so an event whose
                            // start is already past is never drawn, even when showOnMap is off.
                            if(p.start != null && p.start.getTime() < new Date().getTime()) {
                                filteredO2 = true;
                            }

                            if (!filtered && !filteredO2) {
                                // GeoJSON points take longitude first, which is the coordinate's
                                // x.
                                Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getCoordinate().x, p.location.getCoordinate().y));
                                feature.addStringProperty("id", Integer.toString(p.id));
                                // The flag is stored as the text "true" or "false" because the
                                // favourites layer filter compares against the string "true".
                                feature.addStringProperty("fav", String.valueOf(p.fav));
                                list.add(feature);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        // The result stays null when nothing passes the filters, and onPostExecute
                        // then draws nothing.
                        data = (FeatureCollection.fromFeatures(list));
                    }
                }
            } catch(Exception e) {
                // Any exception while filtering leaves data as it was before the failure, usually
                // null, so a bad event can hide every event.
                e.printStackTrace();
            }
            return data;
        }

        @UiThread
        @Override
        protected void onPostExecute(FeatureCollection features) {
            // Old event layers are cleared before the show and null checks, so hiding events or an
            // empty result still removes the previous markers.
            EventBus.getDefault().post(new ClearMapEvent("events"));

            if(!show) return;
            if(features == null) return;

            if (mapboxMapE != null && mapboxMapE.getStyle() != null) {
                // Layers are only built when the "events" source is missing. If the source still
                // exists, the new features are not applied to it.
                if (mapboxMapE.getStyle().getSource("events") == null) {

                    //add event source
                    GeoJsonSource source = new GeoJsonSource("events",
                            features, new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(16)
                            .withClusterRadius(16));

                    // Cluster settings give the "point_count" property used by the layer filters
                    // below. Points merge within 16 px at zoom levels up to 16.
                    mapboxMapE.getStyle().addSource(source);

                    //add events layer
                    SymbolLayer eventLayer = new SymbolLayer("events", "events");

                    Bitmap markerBitmapEvent = eventMarkerBitmap;

                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getImage("events") == null) {
                            // The image is added once per style. A null bitmap, if any, comes from
                            // the static field, which must be set before this task runs.
                            mapboxMapE.getStyle().addImage("events", markerBitmapEvent);
                        }
                    }

                    // The marker is scaled down and shifted 14 px up so the pin tip sits on the
                    // point.
                    float sizeEvent = 0.29f;

                    eventLayer.setProperties(
                            iconImage("events"),
                            iconSize(sizeEvent),
                            iconAllowOverlap(true),
                            iconOffset(literal(new float[]{0f, -14f}))
                    );
                    // Single points only. Clustered features carry point_count and are drawn by
                    // the cluster layer instead.
                    eventLayer.setFilter(
                            Expression.not(Expression.has("point_count"))
                    );

                    // The first anchor layer found decides the stacking position. Only "me" places
                    // events below it, so the user's marker stays on top.
                    if(mapboxMapE.getStyle().getLayer("clusteredPoiNumbers") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "clusteredPoiNumbers");
                    } else if(mapboxMapE.getStyle().getLayer("sign-1") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "sign-1");
                    } else if(mapboxMapE.getStyle().getLayer("user-danger-areas") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "user-danger-areas");
                    } else if(mapboxMapE.getStyle().getLayer("areas-0") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "areas-0");
                    } else if(mapboxMapE.getStyle().getLayer("me") != null) {
                        mapboxMapE.getStyle().addLayerBelow(eventLayer, "me");
                    } else if(mapboxMapE.getStyle().getLayer("waterObjects") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventLayer, "waterObjects");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventLayer);
                    }


                    //add clustered events layer
                    SymbolLayer eventCLusterLayer = new SymbolLayer("clusteredEvents", "events");
                    Bitmap clusterEventBitmap = eventClusterBitmap;

                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getImage("clusteredEvents") == null) {
                            mapboxMapE.getStyle().addImage("clusteredEvents", clusterEventBitmap);
                        }
                    }

                    eventCLusterLayer.setProperties(
                            iconImage("clusteredEvents"),
                            iconSize(1f),
                            iconAllowOverlap(true)
                    );
                    // The "point_count" property exists only on clusters, so this shows clusters
                    // and none of the single points.
                    eventCLusterLayer.setFilter(
                            Expression.gt(
                                    Expression.toNumber(Expression.get("point_count")),
                                    literal(0)
                            )
                    );

                    // Cluster icons go above single markers, and the count text goes above the
                    // cluster icons, so numbers stay readable.
                    if (mapboxMapE.getStyle().getLayer("events") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventCLusterLayer, "events");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventCLusterLayer);
                    }

                    //add event cluster number layer
                    SymbolLayer eventClusterNumberLayer = new SymbolLayer("clusteredEventsNumbers", "events");
                    // Cluster counts are drawn as white bold text over the cluster icon. No filter
                    // is set here, so single points also get a label, but their point_count is
                    // empty.
                    eventClusterNumberLayer.setProperties(
                            textField(Expression.toString(Expression.get("point_count"))),
                            textSize(12f),
                            textColor(Color.WHITE),
                            textIgnorePlacement(true),
                            textAllowOverlap(true),
                            textFont(new String[]{"Klokantech Noto Sans Bold"})
                    );
                    if (mapboxMapE.getStyle().getLayer("clusteredEvents") != null) {
                        mapboxMapE.getStyle().addLayerAbove(eventClusterNumberLayer, "clusteredEvents");
                    } else {
                        mapboxMapE.getStyle().addLayer(eventClusterNumberLayer);
                    }

                    //add event fav layer
                    if (mapboxMapE.getStyle() != null) {
                        if (mapboxMapE.getStyle().getSource("events") != null) {
                            if (mapboxMapE.getStyle().getLayer("eventsFavs") == null) {
                                SymbolLayer eventFavLayer = new SymbolLayer("eventsFavs", "events");

                                if (mapboxMapE.getStyle().getImage("eventFavIcon") == null) {
                                    mapboxMapE.getStyle().addImage("eventFavIcon", MapFragment.favBitmap);
                                }

                                // The offset moves the star toward the marker's upper right.
                                // Because icon offsets scale with icon size, these large numbers
                                // give a small shift.
                                float iconSize = 0.2f;

                                eventFavLayer.setProperties(
                                        iconImage("eventFavIcon"),
                                        iconSize(iconSize),
                                        iconAllowOverlap(true),
                                        iconOffset(literal(new float[]{65f, -145f}))
                                );
                                // Matches the string property written in doInBackground. A boolean
                                // literal would not match it.
                                eventFavLayer.setFilter(
                                        Expression.eq(Expression.get("fav"), "true")
                                );

                                // The favourites layer is added only when the "events" layer
                                // exists, so it always sits above the markers.
                                if (mapboxMapE.getStyle().getLayer("events") != null) {
                                    mapboxMapE.getStyle().addLayerAbove(eventFavLayer, "events");
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    static class PoiAsync extends AsyncTask<ArrayList<Poi>, Void, FeatureCollection> {
        MapboxMap mapboxMapP;
        @SuppressLint("StaticFieldLeak")
        FeatureCollection data;
        @SuppressLint("StaticFieldLeak")
        FeatureCollection dataPremium;
        boolean show;

        PoiAsync(MapboxMap mapboxMapP, boolean show) {
            this.mapboxMapP = mapboxMapP;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final FeatureCollection doInBackground(ArrayList<Poi>... arrayLists) {
            List<Feature> list = new ArrayList<>();
            List<Feature> listP = new ArrayList<>();
            try {
                if (arrayLists[0].size() > 0) {
                    for (Poi p : arrayLists[0]) {
                        if (p.location != null) {
                            boolean filtered = false;
                            boolean filteredO = PoiFilters.getInstance().showOnMap;
                            if(filteredO) {
                                // When group is 1, only favourite POIs are kept.
                                filtered = PoiFilters.getInstance().group == 1 && !p.fav;

                                // A category of 0 or less means any category. Otherwise only that
                                // category passes.
                                if (!filtered && PoiFilters.getInstance().category > 0) {
                                    if (!PoiFilters.getInstance().category.equals(p.category)) {
                                        filtered = true;
                                    }
                                }
                                // Unlike events, POIs have no null guard on distance, and a null
                                // location makes the distance check skip.
                                if (!filtered && PoiFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                    Location locationTemp = new Location("");
                                    locationTemp.setLatitude(p.location.getY());
                                    locationTemp.setLongitude(p.location.getX());
                                    // The distance setting is in kilometres, compared against
                                    // distanceTo in metres.
                                    if (locationTemp.distanceTo(Sailing.getInstance().currentLocation) > PoiFilters.getInstance().distance * 1000) {
                                        filtered = true;
                                    }
                                }
                                if (!filtered && !PoiFilters.getInstance().searchText.equals("")) {
                                    if (!p.name.toLowerCase().contains(PoiFilters.getInstance().searchText.toLowerCase())) {
                                        filtered = true;
                                    }
                                }
                            }

                            if (!filtered) {
                                Feature feature = Feature.fromGeometry(Point.fromLngLat(p.location.getCoordinate().x, p.location.getCoordinate().y));
                                feature.addStringProperty("id", Integer.toString(p.id));
                                feature.addStringProperty("category", Integer.toString(p.category));
                                feature.addStringProperty("fav", String.valueOf(p.fav));
                                // Premium is stored as 1 or 0 so style expressions can compare it
                                // as a number. Premium features are placed in both lists.
                                feature.addNumberProperty("premium", p.premium() ? 1 : 0);
                                if(p.premium()) {
                                    listP.add(feature);
                                }
                                list.add(feature);
                            }
                        }
                    }
                    if (list.size() > 0) {
                        data = (FeatureCollection.fromFeatures(list));
                    }
                    if (listP.size() > 0) {
                        // dataPremium is filled, but only data is returned. The premium set is
                        // reachable only through this field.
                        dataPremium = (FeatureCollection.fromFeatures(listP));
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(FeatureCollection featureCollection) {
            // The clear event is posted on every completion, even when show is false, so hiding
            // POIs goes through this path too.
            EventBus.getDefault().post(new ClearMapEvent("poi"));

            if (show && featureCollection != null && mapboxMapP != null) {
                // Any existing source is removed first so the new data replaces it. The check at
                // 202 then succeeds only if removal worked.
                if (mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getSource("poi_source") != null)
                    mapboxMapP.getStyle().removeSource("poi_source");
                if (mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getSource("poi_source") == null) {

                    // Points merge into clusters up to zoom 12 within a 16 px radius. Each point
                    // contributes 1 to "premium" when its premium is 1, otherwise 0, and clusters
                    // sum these. For example, a cluster of three POIs with two premium gets
                    // premium 2.
                    GeoJsonSource poiSource = new GeoJsonSource("poi_source", featureCollection, new GeoJsonOptions()
                            .withCluster(true)
                            .withClusterMaxZoom(12)
                            .withClusterRadius(16)
                            .withClusterProperty("premium", Expression.sum(Expression.accumulated(), Expression.get("premium")),
                                    Expression.switchCase(Expression.eq(Expression.get("premium"), Expression.literal(1)), Expression.literal(1), Expression.literal(0))
                            )
                    );

                    mapboxMapP.getStyle().addSource(poiSource);

                    Bitmap bitmap;
                    // One symbol layer is built per category. All of them read the shared
                    // poi_source and are told apart by filter.
                    for (Map.Entry<Integer, ?> category : MainActivity.poiCategories.entrySet()) {
                        SymbolLayer unclustered = new SymbolLayer("poi-" + category.getKey(), "poi_source");
                        // Categories without a cached marker fall back to category 1's bitmap. If
                        // neither exists, no image is added and the layer has no icon.
                        bitmap = poiMarkerBitmap.get(1);
                        if (poiMarkerBitmap.containsKey(category.getKey()))
                            bitmap = poiMarkerBitmap.get(category.getKey());

                        // An image is added only once per category name, so repeated runs reuse
                        // the first bitmap registered.
                        if (mapboxMapP != null && mapboxMapP.getStyle() != null && mapboxMapP.getStyle().getImage("poi-" + category.getKey()) == null && bitmap != null)
                            mapboxMapP.getStyle().addImage("poi-" + category.getKey(), bitmap);

                        unclustered.setProperties(
                                PropertyFactory.iconImage("poi-" + category.getKey()),
                                PropertyFactory.iconSize((float) 1),
                                PropertyFactory.iconAllowOverlap(true),
                                PropertyFactory.iconOffset(Expression.literal(new float[]{0f, -14f}))
                        );
                        // The category is compared as a string. This matches only because
                        // doInBackground stores it as a string at 409.
                        unclustered.setFilter(Expression.eq(Expression.get("category"), Integer.toString(category.getKey())));

                        if (mapboxMapP.getStyle() != null) {
                            // Placement order: below "events", else above the first of sign-1,
                            // user-danger-areas or areas-0, else below "me", else above
                            // waterObjects, else on top.
                            if (mapboxMapP.getStyle().getLayer("events") != null)
                                mapboxMapP.getStyle().addLayerBelow(unclustered, "events");
                            else if (mapboxMapP.getStyle().getLayer("sign-1") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "sign-1");
                            else if (mapboxMapP.getStyle().getLayer("user-danger-areas") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "user-danger-areas");
                            else if (mapboxMapP.getStyle().getLayer("areas-0") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "areas-0");
                            else if (mapboxMapP.getStyle().getLayer("me") != null)
                                mapboxMapP.getStyle().addLayerBelow(unclustered, "me");
                            else if (mapboxMapP.getStyle().getLayer("waterObjects") != null)
                                mapboxMapP.getStyle().addLayerAbove(unclustered, "waterObjects");
                            else mapboxMapP.getStyle().addLayer(unclustered);
                        }


                        // This static list is appended on every run and is not cleared here. The
                        // last entry decides where the cluster layer goes.
                        poiCategoriesIds.add(category.getKey());
                    }

                    //Ikona dla grupy
                    SymbolLayer symbolLayerClusteredPoi = new SymbolLayer("clusteredPoi", "poi_source");
                    Bitmap clusterBitmap = poiClusterBitmap;

                    if (mapboxMapP.getStyle().getImage("clusteredPoi") == null) {
                        // poiClusterBitmap must already be set before this runs.
                        mapboxMapP.getStyle().addImage("clusteredPoi", clusterBitmap);
                    }

                    symbolLayerClusteredPoi.setProperties(
                            PropertyFactory.iconImage("clusteredPoi"),
                            PropertyFactory.iconSize((float) 1),
                            PropertyFactory.iconAllowOverlap(true)
                    );

                    // Only features with point_count above 0, that is clusters, get the cluster
                    // icon.
                    symbolLayerClusteredPoi.setFilter(Expression.gt(Expression.toNumber(Expression.get("point_count")), 0));
                    if (poiCategoriesIds.size() > 0) {
                        // The cluster icon sits above the most recently added category layer, so
                        // clusters draw over single markers.
                        if (mapboxMapP.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(poiCategoriesIds.size() - 1))) != null) {
                            mapboxMapP.getStyle().addLayerAbove(symbolLayerClusteredPoi, "poi-" + Integer.toString(poiCategoriesIds.get(poiCategoriesIds.size() - 1)));
                        } else mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoi);
                    } else {
                        mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoi);
                    }

                    SymbolLayer symbolLayerClusteredPoiNumbers = new SymbolLayer("clusteredPoiNumbers", "poi_source");
                    symbolLayerClusteredPoiNumbers.setProperties(
                            PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                            PropertyFactory.textSize(12f),
                            PropertyFactory.textColor(Color.WHITE),
                            PropertyFactory.textIgnorePlacement(true),
                            PropertyFactory.textAllowOverlap(true),
                            PropertyFactory.textFont(new String[]{"Klokantech Noto Sans Bold"})
                    );

                    // The count text must sit above the cluster icon, or the icon would hide it.
                    if (mapboxMapP.getStyle().getLayer("clusteredPoi") != null) {
                        mapboxMapP.getStyle().addLayerAbove(symbolLayerClusteredPoiNumbers, "clusteredPoi");
                    } else mapboxMapP.getStyle().addLayer(symbolLayerClusteredPoiNumbers);

                    // The premium circles start with radius 0 and opacity 0. They stay invisible
                    // until the animation events at 391 change them.
                    CircleLayer layer = new CircleLayer("poiPremium1", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    // point_count is absent on single points, and toNumber turns the missing value
                    // into 0, so this matches unclustered POIs.
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    // poiPremium1 goes below the first category layer that exists. If none exists
                    // it is never added, and then 2 and 3 are skipped too.
                    for (int id : poiCategoriesIds) {
                        if (mapboxMapP.getStyle().getLayer("poi-" + id) != null) {
                            mapboxMapP.getStyle().addLayerBelow(layer, "poi-" + id);
                            break;
                        }
                    }


                    // Each ring is stacked below the previous one: 3 under 2 under 1.
                    layer = new CircleLayer("poiPremium2", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    if (mapboxMapP.getStyle().getLayer("poiPremium1") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "poiPremium1");
                    }

                    layer = new CircleLayer("poiPremium3", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), 0));

                    if (mapboxMapP.getStyle().getLayer("poiPremium2") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "poiPremium2");
                    }


                    layer = new CircleLayer("clusteredPoiPremium1", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    // This matches only clusters that contain at least one premium POI, using the
                    // summed property from 204.
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoi") != null) {
                        // The cluster rings depend on the clusteredPoi layer. Without it none of
                        // the three is added.
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoi");
                    }

                    layer = new CircleLayer("clusteredPoiPremium2", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoiPremium1") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoiPremium1");
                    }

                    layer = new CircleLayer("clusteredPoiPremium3", "poi_source");
                    layer.setProperties(
                            PropertyFactory.circleColor(Color.rgb(38, 165, 195)),
                            PropertyFactory.circleRadius(0f),
                            PropertyFactory.circleOpacity(0f)
                    );
                    layer.setFilter(Expression.all(Expression.gt(Expression.get("premium"), 0), Expression.has("point_count")));

                    if (mapboxMapP.getStyle().getLayer("clusteredPoiPremium2") != null) {
                        mapboxMapP.getStyle().addLayerBelow(layer, "clusteredPoiPremium2");
                    }


                    //Dodaj ulubione
                    if (mapboxMapP.getStyle().getSource("poi_source") != null) {
                        for (Map.Entry<Integer, ?> category : MainActivity.poiCategories.entrySet()) {

                            // A favourite layer is created once per category. Later runs keep the
                            // existing one.
                            if (mapboxMapP.getStyle().getLayer("poiFavs-" + category.getKey()) == null) {
                                SymbolLayer fav = new SymbolLayer("poiFavs-" + category.getKey(), "poi_source");
                                if (mapboxMapP.getStyle().getImage("poiFav") == null)
                                    mapboxMapP.getStyle().addImage("poiFav", favBitmap);
                                fav.setProperties(
                                        PropertyFactory.iconImage("poiFav"),
                                        PropertyFactory.iconSize((float) 0.2),
                                        PropertyFactory.iconAllowOverlap(true),
                                        PropertyFactory.iconOffset(Expression.literal(new float[]{65f, -145f}))
                                );

                                // "true" matches the String.valueOf(boolean) written at 410.
                                fav.setFilter(Expression.eq(Expression.get("fav"), "true"));
                                // A favourite layer is added only above its category layer. If
                                // that layer is missing, the favourite layer is built but never
                                // added.
                                if (mapboxMapP.getStyle().getLayer("poi-" + category.getKey()) != null) {
                                    mapboxMapP.getStyle().addLayerAbove(fav, "poi-" + category.getKey());
                                }
                            }
                        }
                    }

                    // The animation events are posted only after the premium layers exist, since
                    // the animation targets them by id.
                    EventBus.getDefault().post(new PoiPremiumAnimationEvent("single"));
                    EventBus.getDefault().post(new PoiPremiumAnimationEvent("cluster"));
                }
            }
        }
    }

    static class UsersAsync extends AsyncTask<ArrayList<User>, Void, Map<User, Feature>> {
        Map<User, Feature> data = new HashMap<>();
        /**
         * The caller fills these maps with trace, emergency-pin and emergency-trail features.
         * onPostExecute reads them together with the main result.
         */
        Map<User, Feature> dataTrace = new HashMap<>();
        Map<User, Feature> dataEmergency = new HashMap<>();
        Map<User, Feature> dataEmergencyTrail = new HashMap<>();
        MapboxMap mc;
        /**
         * When false, onPostExecute does nothing. The results are computed and then dropped.
         */
        boolean show;

        UsersAsync(MapboxMap mapboxMap, boolean show) {
            this.mc = mapboxMap;
            this.show = show;
        }

        @Override   //watki w tle
        @SafeVarargs
        protected final Map<User, Feature> doInBackground(ArrayList<User>... arrayLists) {
            try {
                // An empty or failing input list yields an empty map, never null. An exception
                // midway returns the users processed so far, and the exception is only printed.
                if (arrayLists[0].size() > 0) {
                    for (User user : arrayLists[0]) {

                        // Users without a location are always skipped, whatever the filters say.
                        if (user.location != null) {
                            boolean ignore = false;

                            // The filters below apply only when showOnMap is set. Otherwise every
                            // located user is drawn. Each filter runs only if the ones before it
                            // kept the user.
                            if (UsersFilters.getInstance().showOnMap) {
                                //show favourites only
                                if (UsersFilters.getInstance().group == 1 && !user.fav) ignore = true;

                                //don't show on map if filtered out
                                if (!ignore) {
                                    // A type of 0 or less means any boat type. type is compared
                                    // with equals against idBoatType, so both sides are boxed
                                    // numbers.
                                    if (UsersFilters.getInstance().type > 0 && !UsersFilters.getInstance().type.equals(user.idBoatType))
                                        ignore = true;
                                }

                                //don't show on map if filtered out (distance)
                                if (!ignore) {
                                    // The distance filter is skipped while there is no own
                                    // position yet, so at that point every user passes.
                                    if (UsersFilters.getInstance().distance > 0 && Sailing.getInstance().currentLocation != null) {
                                        Location userLocation = new Location("");
                                        // The geometry stores longitude as X and latitude as Y.
                                        // The same order is used for every Point built below.
                                        userLocation.setLatitude(user.location.getY());
                                        userLocation.setLongitude(user.location.getX());
                                        double distanceInMeters = userLocation.distanceTo(Sailing.getInstance().currentLocation);
                                        // The filter distance is in kilometres and distanceTo
                                        // returns metres. For example, a filter of 5 keeps users
                                        // up to 5000 m away.
                                        if (distanceInMeters > (UsersFilters.getInstance().distance * 1000))
                                            ignore = true;
                                    }
                                }

                                //don't show on map if filtered out (name)
                                if (!ignore) {
                                    // An empty search text disables name matching. Otherwise the
                                    // text must occur, case-insensitively, in either the user name
                                    // or the boat name.
                                    if (!UsersFilters.getInstance().searchText.equals(""))
                                        if (!user.name.toLowerCase().contains(UsersFilters.getInstance().searchText.toLowerCase()) && !user.boatName.toLowerCase().contains(UsersFilters.getInstance().searchText.toLowerCase()))
                                            ignore = true;
                                }

                                //don't show on map if filtered out (waterObject)
                                if (!ignore) {
                                    // A waterObject of 0 or less means any water object.
                                    if (UsersFilters.getInstance().waterObject > 0 && user.idWaterObject != UsersFilters.getInstance().waterObject)
                                        ignore = true;
                                }
                            }

                            if (!ignore) {
                                // Mapbox points take longitude first, so x goes before y.
                                Point point = Point.fromLngLat(user.location.getCoordinate().x, user.location.getCoordinate().y);

                                Feature feature = Feature.fromGeometry(point);
                                feature.addStringProperty("id", Integer.toString(user.id));

                                // Users in a regatta are styled with boat type "6" regardless of
                                // their real idBoatType. The trace at 136 still uses the real
                                // type.
                                if (user.inRegatta) {
                                    feature.addStringProperty("idBoatType", "6");
                                } else {
                                    feature.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                }
                                feature.addStringProperty("name", user.name);
                                feature.addStringProperty("boatName", user.boatName);
                                feature.addStringProperty("distance", String.valueOf(user.distance));
                                feature.addStringProperty("speed", String.valueOf(user.speed));
                                feature.addStringProperty("fav", String.valueOf(user.fav));
                                feature.addStringProperty("waterObject", user.waterObject);
                                feature.addStringProperty("idWaterObject", Integer.toString(user.idWaterObject));
                                feature.addStringProperty("latitude", String.valueOf(user.location.getY()));
                                feature.addStringProperty("longitude", String.valueOf(user.location.getX()));
                                feature.addStringProperty("isPhoto", Boolean.toString(user.photo));
                                feature.addStringProperty("isPro", Boolean.toString(user.pro));
                                feature.addStringProperty("inRegatta", Boolean.toString(user.inRegatta));
                                // inEmergency is a number, not a string, unlike the other flags,
                                // so style expressions can compare it numerically.
                                feature.addNumberProperty("inEmergency", user.inEmergency ? 1 : 0);
                                // emergencyTime is omitted when absent, so layers reading it must
                                // cope with a missing property.
                                if (user.emergencyTime != null)
                                    feature.addStringProperty("emergencyTime", String.valueOf(user.emergencyTime.getTime()));
                                data.put(user, feature);

                                // The trace keeps the point order of the source geometry, so the
                                // line follows the recorded path.
                                if (user.trace != null) {
                                    List<Point> points = new ArrayList<>();
                                    for (int i = 0; i < user.trace.getNumPoints(); i++) {
                                        points.add(Point.fromLngLat(user.trace.getPointN(i).getX(), user.trace.getPointN(i).getY()));
                                    }
                                    Feature p2 = Feature.fromGeometry(LineString.fromLngLats(points));
                                    p2.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                    dataTrace.put(user, p2);
                                }

                                // Emergency features are built only when mopr is above 0 and the
                                // user has an emergency location. Its latitude and longitude
                                // properties still come from user.location, not from the emergency
                                // point.
                                if (Sailing.getInstance().mopr > 0 && user.emergencyLocation != null) {
                                    Point pointEm = Point.fromLngLat(user.emergencyLocation.getCoordinate().x, user.emergencyLocation.getCoordinate().y);

                                    Feature featureEm = Feature.fromGeometry(pointEm);
                                    featureEm.addStringProperty("id", Integer.toString(user.id));
                                    if (user.inRegatta) {
                                        featureEm.addStringProperty("idBoatType", "6");
                                    } else {
                                        featureEm.addStringProperty("idBoatType", Integer.toString(user.idBoatType));
                                    }
                                    featureEm.addStringProperty("name", user.name);
                                    featureEm.addStringProperty("boatName", user.boatName);
                                    featureEm.addStringProperty("distance", String.valueOf(user.distance));
                                    featureEm.addStringProperty("speed", String.valueOf(user.speed));
                                    featureEm.addStringProperty("fav", String.valueOf(user.fav));
                                    featureEm.addStringProperty("waterObject", user.waterObject);
                                    featureEm.addStringProperty("idWaterObject", Integer.toString(user.idWaterObject));
                                    featureEm.addStringProperty("latitude", String.valueOf(user.location.getY()));
                                    featureEm.addStringProperty("longitude", String.valueOf(user.location.getX()));
                                    featureEm.addStringProperty("isPhoto", Boolean.toString(user.photo));
                                    featureEm.addStringProperty("isPro", Boolean.toString(user.pro));
                                    featureEm.addStringProperty("inRegatta", Boolean.toString(user.inRegatta));
                                    featureEm.addNumberProperty("inEmergency", user.inEmergency ? 1 : 0);
                                    if (user.emergencyTime != null)
                                        featureEm.addStringProperty("emergencyTime", String.valueOf(user.emergencyTime.getTime()));
                                    dataEmergency.put(user, featureEm);


                                    if (user.emergencyTrail != null) {
                                        List<Point> points = new ArrayList<>();
                                        for (int i = 0; i < user.emergencyTrail.getNumPoints(); i++) {
                                            points.add(Point.fromLngLat(user.emergencyTrail.getPointN(i).getX(), user.emergencyTrail.getPointN(i).getY()));
                                        }
                                        Feature p3 = Feature.fromGeometry(LineString.fromLngLats(points));
                                        // The emergency trail carries only the user id, with no
                                        // boat type.
                                        p3.addStringProperty("id", Integer.toString(user.id));
                                        dataEmergencyTrail.put(user, p3);
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the visible-user map is returned. Traces and emergency data stay in this task's
            // fields for the caller to read.
            return data;
        }


        /**
         * Builds or refreshes the map sources and layers for boats, traces, favourites and
         * emergencies. It runs on the UI thread because the map style may only be touched there.
         */
        @Override
        protected void onPostExecute(Map<User, Feature> stringFeatureMap) {
            List<Feature> tempTraceList = new ArrayList<>();
            List<Feature> tempList = new ArrayList<>();
            List<Feature> tempEmergencyList = new ArrayList<>();
            List<Feature> tempEmergencyTraceList = new ArrayList<>();

            // A null result or a null map skips everything, including the animation event.
            if (show && stringFeatureMap != null) {
                if (mc != null) {

                    // The first pass with trace data creates the source and one line layer per
                    // boat type. Later passes only swap the GeoJSON, so layers are built once per
                    // style. If dataTrace is empty on the first pass, nothing is created, and
                    // creation is tried again on the next pass.
                    if (mc.getStyle() != null && mc.getStyle().getSource("usersTraces") == null) {
                        if (dataTrace.size() > 0) {

                            for (Map.Entry<User, Feature> entry : dataTrace.entrySet()) {
                                tempTraceList.add(entry.getValue());
                            }

                            FeatureCollection usersTraces = FeatureCollection.fromFeatures(tempTraceList);

                            GeoJsonSource usersTracesSrc = new GeoJsonSource("usersTraces", usersTraces);
                            mc.getStyle().addSource(usersTracesSrc);

                            for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                                // One layer per key in boatsMarkerBitmap, so a boat type with no
                                // bitmap gets no trace line.
                                LineLayer usersTracesLayer = new LineLayer("usersTraces-" + Integer.toString(entry.getKey()), "usersTraces");

                                // Keys 1 to 4 use their own color, key 6 uses the regatta color,
                                // and any other key, including 0 and 5, falls back to color 5.
                                usersTracesLayer.setProperties(
                                        lineColor(
                                                entry.getKey() == 1 ? MainActivity.boatTypesColors.get(1) :
                                                        entry.getKey() == 2 ? MainActivity.boatTypesColors.get(2) :
                                                                entry.getKey() == 3 ? MainActivity.boatTypesColors.get(3) :
                                                                        entry.getKey() == 4 ? MainActivity.boatTypesColors.get(4) :
                                                                                entry.getKey() == 6 ? MainActivity.regattaRaceColor :
                                                                                        MainActivity.boatTypesColors.get(5)),
                                        lineWidth(2f),
                                        lineOpacity(0.8f)
                                );

                                // The filter compares idBoatType with the key as a string, so
                                // features must carry idBoatType as a string property. A numeric
                                // property never matches, and that boat type's trace stays hidden.
                                usersTracesLayer.setFilter(eq(Expression.get("idBoatType"), Integer.toString(entry.getKey())));
                                // Trace lines go below "me" so the user's own marker stays on top.
                                // Otherwise they go above the first cluster or water layer found,
                                // or on top of the stack.
                                if (mc.getStyle().getLayer("me") != null)
                                    mc.getStyle().addLayerBelow(usersTracesLayer, "me");
                                else if (mc.getStyle().getLayer("clusteredEventsNumbers") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "clusteredEventsNumbers");
                                else if (mc.getStyle().getLayer("clusteredPoiNumbers") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "clusteredPoiNumbers");
                                else if (mc.getStyle().getLayer("waterObjects") != null)
                                    mc.getStyle().addLayerAbove(usersTracesLayer, "waterObjects");
                                else mc.getStyle().addLayer(usersTracesLayer);

                                // Ids are appended here and again for the symbol layers, with no
                                // check for duplicates, so this list can repeat an id.
                                boatTypesIds.add(entry.getKey());
                            }
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource usersTracesSrc = (GeoJsonSource) mc.getStyle().getSourceAs("usersTraces");

                            if (usersTracesSrc != null) {

                                for (Map.Entry<User, Feature> entry : dataTrace.entrySet()) {
                                    tempTraceList.add(entry.getValue());
                                }

                                usersTracesSrc.setGeoJson(FeatureCollection.fromFeatures(tempTraceList));
                            }
                        }
                    }

                    // Same create-once, then update pattern as the traces, but with no empty-data
                    // guard. The users source is created even from an empty map.
                    if (mc.getStyle() != null && mc.getStyle().getSource("users") == null) {

                        for (Map.Entry<User, Feature> entry : stringFeatureMap.entrySet()) {
                            tempList.add(entry.getValue());
                        }

                        FeatureCollection collection = FeatureCollection.fromFeatures(tempList);
                        GeoJsonSource usersSrc = new GeoJsonSource("users", collection);

                        mc.getStyle().addSource(usersSrc);

                        for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                            SymbolLayer usersLayer = new SymbolLayer("users-" + Integer.toString(entry.getKey()), "users");

                            // The type-0 bitmap is the default. Because the loop runs over the
                            // keys of boatsMarkerBitmap, the lookup below always finds its own
                            // key.
                            Bitmap iconImage = boatsMarkerBitmap.get(0);
                            if (boatsMarkerBitmap.containsKey(entry.getKey())) {
                                iconImage = boatsMarkerBitmap.get(entry.getKey());
                            }

                            // An image is registered only once per style. Replacing a bitmap in
                            // boatsMarkerBitmap has no effect until the style is rebuilt.
                            if (mc.getStyle().getImage("users-" + Integer.toString(entry.getKey())) == null) {
                                mc.getStyle().addImage("users-" + Integer.toString(entry.getKey()), iconImage);
                            }

                            usersLayer.setProperties(
                                    iconImage("users-" + Integer.toString(entry.getKey())),
                                    iconSize(.95f),
                                    iconAllowOverlap(true),

                                    iconOffset(literal(new float[]{0, -16}))
                            );

                            // Same string comparison as the trace layers: a feature with
                            // idBoatType "3" is drawn only by layer "users-3". Every feature whose
                            // type has a bitmap key appears in exactly one boat layer.
                            usersLayer.setFilter(eq(Expression.get("idBoatType"), Integer.toString(entry.getKey())));
                            // Boat icons go above the first trace layer so markers are never
                            // hidden under lines. The fallbacks keep the layer near the other
                            // user-facing layers when no traces exist yet.
                            if (mc.getStyle().getLayer("usersTraces-1") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "usersTraces-1");
                            else if (mc.getStyle().getLayer("me") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "me");
                            else if (mc.getStyle().getLayer("clusteredEventsNumbers") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "clusteredEventsNumbers");
                            else if (mc.getStyle().getLayer("clusteredPoiNumbers") != null)
                                mc.getStyle().addLayerAbove(usersLayer, "clusteredPoiNumbers");
                            else mc.getStyle().addLayer(usersLayer);

                            boatTypesIds.add(entry.getKey());

                            SymbolLayer usersFavoritesLayer = new SymbolLayer("usersFavs-" + Integer.toString(entry.getKey()), "users");
                            if (mc.getStyle().getImage("heartFav") == null) {
                                mc.getStyle().addImage("heartFav", favBitmap);
                            }
                            usersFavoritesLayer.setProperties(
                                    iconImage("heartFav"),
                                    iconSize(.95f),
                                    iconAllowOverlap(true),

                                    iconOffset(literal(new float[]{0, -16}))
                            );
                            // The fav filter compares with the string "true", so the property must
                            // be a string, not a boolean.
                            usersFavoritesLayer.setFilter(eq(Expression.get("fav"), "true"));

                            mc.getStyle().getLayer("users-" + Integer.toString(entry.getKey()));
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource usersSource = (GeoJsonSource) mc.getStyle().getSourceAs("users");

                            if (usersSource != null) {
                                for (Map.Entry<User, Feature> entry : stringFeatureMap.entrySet()) {
                                    tempList.add(entry.getValue());
                                }

                                usersSource.setGeoJson(FeatureCollection.fromFeatures(tempList));
                            }
                        }
                    }

                    // Runs on every pass, so favourite layers appear later for types whose
                    // "users-N" layer exists by then. A layer is added only if its matching boat
                    // layer exists, so the heart always sits above the icon it marks.
                    if (mc.getStyle() != null && mc.getStyle().getSource("users") != null) {
                        for (Map.Entry<Integer, Bitmap> entry : boatsMarkerBitmap.entrySet()) {
                            if (mc.getStyle().getLayer("usersFavs-" + Integer.toString(entry.getKey())) == null) {
                                SymbolLayer usersFavoritesLayer = new SymbolLayer("usersFavs-" + Integer.toString(entry.getKey()), "users");
                                if (mc.getStyle().getImage("heartFav") == null) {
                                    mc.getStyle().addImage("heartFav", favBitmap);
                                }
                                usersFavoritesLayer.setProperties(
                                        iconImage("heartFav"),
                                        iconSize(.2f),
                                        iconAllowOverlap(true),

                                        iconOffset(literal(new float[]{50, -140}))
                                );
                                usersFavoritesLayer.setFilter(eq(Expression.get("fav"), "true"));

                                if (mc.getStyle().getLayer("users-" + Integer.toString(entry.getKey())) != null) {
                                    mc.getStyle().addLayerAbove(usersFavoritesLayer, "users-" + Integer.toString(entry.getKey()));
                                }
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getSource("emergencyCalls") == null) {

                        for (Map.Entry<User, Feature> entry : dataEmergency.entrySet()) {
                            tempEmergencyList.add(entry.getValue());
                        }

                        FeatureCollection emergencyCallsFeatureCollection = FeatureCollection.fromFeatures(tempEmergencyList);
                        GeoJsonSource emergencyCalls = new GeoJsonSource("emergencyCalls", emergencyCallsFeatureCollection);

                        mc.getStyle().addSource(emergencyCalls);

                        if (mc.getStyle().getImage("pinEmergency") == null) {
                            mc.getStyle().addImage("pinEmergency", emergencyBitmap);
                        }

                        SymbolLayer emergencyCallsLayer = new SymbolLayer("emergencyCalls", "emergencyCalls");
                        emergencyCallsLayer.setProperties(
                                iconImage("pinEmergency"),
                                iconSize(.22f),
                                iconAllowOverlap(true),
                                iconOffset(literal(new float[]{-5f, -70f}))
                        );
                        // The emergency pin is stacked above the highest-numbered boat layer that
                        // exists, checked from 5 down to 0, so it draws over every boat icon. If
                        // none of these layers exists, the pin layer is never added, yet its
                        // source stays. On later passes only the source is updated, so the pin
                        // stays invisible until the style is rebuilt.
                        if (mc.getStyle().getLayer("users-5") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-5");
                        else if (mc.getStyle().getLayer("users-4") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-4");
                        else if (mc.getStyle().getLayer("users-3") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-3");
                        else if (mc.getStyle().getLayer("users-2") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-2");
                        else if (mc.getStyle().getLayer("users-1") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-1");
                        else if (mc.getStyle().getLayer("users-0") != null)
                            mc.getStyle().addLayerAbove(emergencyCallsLayer, "users-0");

                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource emergencyCallsSource = (GeoJsonSource) mc.getStyle().getSourceAs("emergencyCalls");

                            if (emergencyCallsSource != null) {
                                for (Map.Entry<User, Feature> entry : dataEmergency.entrySet()) {
                                    tempEmergencyList.add(entry.getValue());
                                }

                                emergencyCallsSource.setGeoJson(FeatureCollection.fromFeatures(tempEmergencyList));
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getSource("emergencyTrails") == null) {
                        if (dataTrace.size() > 0) {

                            for (Map.Entry<User, Feature> entry : dataEmergencyTrail.entrySet()) {
                                tempEmergencyTraceList.add(entry.getValue());
                            }

                            FeatureCollection emergencyTrails = FeatureCollection.fromFeatures(tempEmergencyTraceList);

                            GeoJsonSource emergencyTrailSrc = new GeoJsonSource("emergencyTrails", emergencyTrails);
                            mc.getStyle().addSource(emergencyTrailSrc);
                            LineLayer emergencyTrailLayer = new LineLayer("emergencyTrails", "emergencyTrails");

                            emergencyTrailLayer.setProperties(
                                    lineColor(MainActivity.emergencyColor),
                                    lineWidth(5f),
                                    lineOpacity(0.5f)
                            );

                            if (mc.getStyle().getLayer("emergencyCalls") != null)
                                mc.getStyle().addLayerBelow(emergencyTrailLayer, "emergencyCalls");
                        }
                    } else {
                        if (mc.getStyle() != null) {
                            GeoJsonSource emergencyTrailSrc = (GeoJsonSource) mc.getStyle().getSourceAs("emergencyTrails");
                            if (emergencyTrailSrc != null) {
                                for (Map.Entry<User, Feature> entry : dataEmergencyTrail.entrySet()) {
                                    tempEmergencyTraceList.add(entry.getValue());
                                }

                                emergencyTrailSrc.setGeoJson(FeatureCollection.fromFeatures(tempEmergencyTraceList));
                            }
                        }
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse1") == null) {
                        // The pulse circles start with radius 0 and opacity 0, so they draw
                        // nothing until the animation driven by UserEmergencyAnimationCallback
                        // changes them. They read the "users" source, so that source must exist
                        // before the animation changes their paint.
                        CircleLayer emergencyPulse1Layer = new CircleLayer("emergencyPulse1", "users");
                        emergencyPulse1Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        // The three pulse layers are stacked in a fixed order: pulse1 just above
                        // the emergency pins, then pulse2 below pulse1 and pulse3 below pulse2.
                        // Each placement names the layer added just before it, so their order here
                        // must not change.
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerAbove(emergencyPulse1Layer, "emergencyCalls");
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse2") == null) {
                        CircleLayer emergencyPulse2Layer = new CircleLayer("emergencyPulse2", "users");
                        emergencyPulse2Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerBelow(emergencyPulse2Layer, "emergencyPulse1");
                    }

                    if (mc.getStyle() != null && mc.getStyle().getLayer("emergencyPulse3") == null) {
                        CircleLayer emergencyPulse3Layer = new CircleLayer("emergencyPulse3", "users");
                        emergencyPulse3Layer.setProperties(
                                circleColor(Color.rgb(239, 52, 15)),
                                circleRadius(0f),
                                circleOpacity(0f)
                        );
                        if (mc.getStyle().getLayer("emergencyCalls") != null)
                            mc.getStyle().addLayerBelow(emergencyPulse3Layer, "emergencyPulse2");
                    }

                    // Posted on every pass that reaches here, even when the layers already exist.
                    // Subscribers must tolerate repeated events.
                    EventBus.getDefault().post(new UserEmergencyAnimationCallback());
                }
            }
        }
    }

    static class UserDrivenDataAsync extends AsyncTask<UserDrivenAsyncData, Void, Map<Integer, FeatureCollection>> {

        boolean show = false;

        MapboxMap mc;
        Map<Integer, FeatureCollection> result = new HashMap<>();

        /**
         * show controls whether onPostExecute draws anything. The map is held only to be drawn on
         * after the task finishes.
         */
        UserDrivenDataAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(UserDrivenAsyncData... data) {
            try {
                if (data[0].userNotes.size() > 0) {
                    List<Feature> features = new ArrayList<>();
                    for (UserNote userNote : data[0].userNotes) {
                        // GeoJSON points take longitude first, then latitude.
                        Feature feature = Feature.fromGeometry(
                                Point.fromLngLat(
                                        userNote.longitude.doubleValue(),
                                        userNote.latitude.doubleValue()));
                        feature.addStringProperty("id", Integer.toString(userNote.id));
                        feature.addStringProperty("note", userNote.note);
                        // Coordinates are also stored as string properties, so click handlers can
                        // read them without parsing the geometry.
                        feature.addStringProperty("latitude", String.valueOf(userNote.latitude));
                        feature.addStringProperty("longitude", String.valueOf(userNote.longitude));
                        features.add(feature);
                    }

                    // This also overwrites the shared static featureCollection. After the task it
                    // holds the reports if there were any, otherwise the notes.
                    featureCollection = FeatureCollection.fromFeatures(features.toArray(new Feature[features.size()]));
                    result.put(1, featureCollection);
                }

                if (data[0].userReports.size() > 0) {
                    List<Feature> features = new ArrayList<>();
                    for (UserReport userReport : data[0].userReports) {
                        Feature feature = Feature.fromGeometry(
                                Point.fromLngLat(
                                        userReport.longitude.doubleValue(),
                                        userReport.latitude.doubleValue()));
                        feature.addStringProperty("id", Integer.toString(userReport.id));
                        feature.addStringProperty("description", userReport.description);
                        feature.addStringProperty("latitude", String.valueOf(userReport.latitude));
                        feature.addStringProperty("longitude", String.valueOf(userReport.longitude));
                        features.add(feature);
                    }

                    featureCollection = FeatureCollection.fromFeatures(features.toArray(new Feature[features.size()]));
                    result.put(2, featureCollection);
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> data) {
            // Posted before the show check, so the clear request goes out even when nothing will
            // be drawn afterwards.
            EventBus.getDefault().post(new ClearMapEvent("userDrivenData"));

            if (show && data != null) {
                if (mc != null) {
                    if (mc.getStyle() != null) {
                        if (data.containsKey(1)) {
                            // The source is removed and rebuilt on each run instead of being
                            // updated in place. The source id doubles as the layer and image id,
                            // so all three must keep the same name.
                            if (mc.getStyle() != null && mc.getStyle().getSource("user-notes") != null) {
                                mc.getStyle().removeSource("user-notes");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-notes") == null) {
                                GeoJsonSource noteGeoJsonSource = new GeoJsonSource("user-notes", data.get(1));
                                mc.getStyle().addSource(noteGeoJsonSource);

                                Bitmap notesBitmap = userDrivenDataMarkerBitmap.get(1);
                                // If no bitmap is registered under key 1, the layer is still added
                                // but points to a missing image.
                                if (notesBitmap != null) {
                                    mc.getStyle().addImage("user-notes", notesBitmap);
                                }

                                SymbolLayer userNotesLayer = new SymbolLayer("user-notes", "user-notes");
                                userNotesLayer.setProperties(
                                        iconImage("user-notes"),
                                        iconAllowOverlap(true)
                                );

                                if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userNotesLayer, "me");
                                } else {
                                    mc.getStyle().addLayer(userNotesLayer);
                                }
                            }
                        }

                        if (data.containsKey(2)) {
                            if (mc.getStyle() != null && mc.getStyle().getSource("user-reports") != null) {
                                mc.getStyle().removeSource("user-reports");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-reports") == null) {
                                GeoJsonSource reportGeoJsonSource = new GeoJsonSource("user-reports", data.get(2));
                                mc.getStyle().addSource(reportGeoJsonSource);

                                Bitmap reportsBitmap = userDrivenDataMarkerBitmap.get(2);
                                if (reportsBitmap != null) {
                                    mc.getStyle().addImage("user-reports", reportsBitmap);
                                }

                                SymbolLayer userReportsLayer = new SymbolLayer("user-reports", "user-reports");
                                userReportsLayer.setProperties(
                                        iconImage("user-reports"),
                                        iconAllowOverlap(true)
                                );

                                // Reports are placed below notes, and both below "me", so a note
                                // is drawn over a report at the same spot.
                                if (mc.getStyle().getLayer("user-notes") != null) {
                                    mc.getStyle().addLayerBelow(userReportsLayer, "user-notes");
                                } else if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userReportsLayer, "me");
                                } else {
                                    mc.getStyle().addLayer(userReportsLayer);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Turns user-made danger areas into GeoJSON features and places them on the map style.
    static class UserDangerAreaDataAsync extends AsyncTask<UserDrivenAsyncData, Void, Map<Integer, FeatureCollection>> {

        MapboxMap mc;
        Map<Integer, FeatureCollection> result = new HashMap<>();
        boolean show;

        UserDangerAreaDataAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }


        @SafeVarargs
        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(UserDrivenAsyncData... arg0) {
            try {


                // An empty user area list skips all feature building and returns an empty map.
                // onPostExecute then only clears the map and draws nothing.
                if (arg0[0].userDangerAreas.size() > 0) {

                    List<Feature> list = new ArrayList<>();
                    List<Feature> listCircles = new ArrayList<>();
                    Feature fp;

                   for (UserDangerArea dangerArea : arg0[0].userDangerAreas) {
                       // GeoJSON points take longitude first, so the order here is the reverse of
                       // the latitude and longitude fields.
                       fp = Feature.fromGeometry(Point.fromLngLat(dangerArea.longitude, dangerArea.latitude));
                       fp.addStringProperty("id", Integer.toString(dangerArea.id));
                       fp.addStringProperty("idUser", Integer.toString(dangerArea.idUser));
                       // A null name is stored as an empty string. The description is passed
                       // through as it is.
                       fp.addStringProperty("name", dangerArea.name != null ? dangerArea.name : "");
                       fp.addStringProperty("description", dangerArea.description);
                       fp.addStringProperty("radius", String.valueOf(dangerArea.radius));
                       fp.addStringProperty("approved", String.valueOf(dangerArea.approved));
                       fp.addStringProperty("latitude", String.valueOf(dangerArea.latitude));
                       fp.addStringProperty("longitude", String.valueOf(dangerArea.longitude));
                       fp.addStringProperty("yes", String.valueOf(dangerArea.yes));
                       fp.addStringProperty("no", String.valueOf(dangerArea.no));
                       fp.addStringProperty("me", String.valueOf(dangerArea.me));
                       fp.addBooleanProperty("canVote", dangerArea.canVote);
                       // The date is formatted here on the background thread, so the map layer
                       // only has to read a ready string.
                       fp.addStringProperty("addDate", dangerArea.addDate != null ? Names.getNiceDate(dangerArea.addDate, true, true) : "");
                       list.add(fp);
                       //circles
                       listCircles.add(Feature.fromGeometry(dangerArea.circleMapBox));
                    }

                   // featureCollection is static and shared with WaterObjectsAsync. After this
                   // block it holds the circle collection, not the markers.
                   featureCollection = FeatureCollection.fromFeatures(list.toArray(new Feature[list.size()]));
                   result.put(3, featureCollection);
                   featureCollection = FeatureCollection.fromFeatures(listCircles.toArray(new Feature[listCircles.size()]));
                   result.put(4, featureCollection);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> result) {

            // The clear event is posted on every run, even when show is false or nothing was
            // found. So hiding the areas or loading an empty list still wipes the earlier drawing.
            EventBus.getDefault().post(new ClearMapEvent("userDrivenDataAreas"));
            // Drawing needs key 3, which exists only when at least one user area was loaded.
            if (show && result != null && mc!=null && mc.getStyle() != null && result.containsKey(3)) {
                          //user danger areas
                            if (mc.getStyle()!=null && mc.getStyle().getSource("user-danger-areas") != null) {
                                mc.getStyle().removeSource("user-danger-areas");
                            }

                            if (mc.getStyle() != null && mc.getStyle().getSource("user-danger-areas") == null) {
                                GeoJsonSource source = new GeoJsonSource("user-danger-areas", result.get(3));
                                mc.getStyle().addSource(source);
                                Bitmap markerBitmap = userDrivenDataMarkerBitmap.get(3);
                                // The marker image is registered only once per style and only if a
                                // bitmap was cached under key 3. Without it, the layer names an
                                // image the style does not have.
                                if(markerBitmap!=null && mc.getStyle().getImage("user-danger-areas")==null) {
                                    mc.getStyle().addImage("user-danger-areas", markerBitmap);
                                }
                                SymbolLayer userDangerAreas = new SymbolLayer("user-danger-areas", "user-danger-areas");

                                userDangerAreas.setProperties(
                                        PropertyFactory.iconImage("user-danger-areas"),
                                        PropertyFactory.iconAllowOverlap(true),
                                        PropertyFactory.iconOffset(Expression.literal(new float[]{0f,-3f})),
                                        PropertyFactory.iconSize(.6f)
                                );

                                // Markers show from zoom 11, while the circles below show from
                                // zoom 7. Zoomed out, only the red fills are visible.
                                userDangerAreas.setMinZoom(11);


                                // This layer is placed above the base areas but below clustered
                                // POIs, events and the "me" layer. That keeps clusters and the
                                // user position drawn over these markers. The first layer found in
                                // this order decides the position.
                                if (mc.getStyle().getLayer("areas-0") != null) {
                                    mc.getStyle().addLayerAbove(userDangerAreas, "areas-0");
                                } else if (mc.getStyle().getLayer("clusteredPoi") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "clusteredPoi");
                                } else if (mc.getStyle().getLayer("clusteredEvents") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "clusteredEvents");
                                } else if (poiCategoriesIds.size() > 0) {

                                    // Only the layer of the first POI category is checked as an
                                    // anchor.
                                    if (mc.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas,  "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                                    } else if (mc.getStyle().getLayer("clusteredPoi") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "clusteredPoi");
                                    } else if (mc.getStyle().getLayer("clusteredEvents") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "clusteredEvents");
                                    } else if (mc.getStyle().getLayer("me") != null) {
                                        mc.getStyle().addLayerBelow(userDangerAreas, "me");
                                    } else {
                                        // With no known anchor layer, the layer is added on top of
                                        // the style.
                                        mc.getStyle().addLayer(userDangerAreas);
                                    }

                                } else if (mc.getStyle().getLayer("me") != null) {
                                    mc.getStyle().addLayerBelow(userDangerAreas, "me");
                                } else {
                                    mc.getStyle().addLayer(userDangerAreas);
                                }


                                if (result.containsKey(4)) {
                                    GeoJsonSource source2 = new GeoJsonSource("user-danger-areas-circles", result.get(4));
                                    mc.getStyle().addSource(source2);
                                    FillLayer areaOfInterest = new FillLayer("user-danger-areas-circles", "user-danger-areas-circles");
                                    areaOfInterest.setProperties(
                                            PropertyFactory.fillColor(Color.rgb(255, 0, 0)),
                                            PropertyFactory.fillOpacity(.4f)
                                    );
                                    areaOfInterest.setMinZoom(7);
                                    // The circle fill is inserted below the marker layer added
                                    // just above. This depends on that layer already being in the
                                    // style, so the circles render under the icons.
                                    mc.getStyle().addLayerBelow(areaOfInterest, "user-danger-areas");
                                }

                            }
                        }


            }

    }

    // Turns water objects, danger areas, signs and area signs into GeoJSON feature collections.
    /**
     * Builds map layers from FeatureCollections keyed by small integers. Keys 0 to 3 of the result
     * map feed the water object and danger area layers. The signs, signsAreas and
     * signsAreasMarkers maps are filled on the instance and drawn on the UI thread after the
     * background work.
     */
    public static class WaterObjectsAsync extends AsyncTask<WaterObjectsAsyncData, Void, Map<Integer, FeatureCollection>> {

        /**
         * Signs and area signs are grouped by their type id into these fields, not into result.
         * result only carries keys 0 to 3: water objects, other danger areas, type 1 danger areas
         * and type 2 danger areas.
         */
        Map<Integer, FeatureCollection> signs = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreas = new HashMap<>();
        Map<Integer, FeatureCollection> signsAreasMarkers = new HashMap<>();
        Map<Integer, FeatureCollection> result = new HashMap<>();

        MapboxMap mapboxMapWO;
        boolean main;

        public WaterObjectsAsync(MapboxMap mapboxMapWO, boolean main) {
            this.mapboxMapWO = mapboxMapWO;
            this.main = main;
        }

        @Override
        protected final Map<Integer, FeatureCollection> doInBackground(WaterObjectsAsyncData... arg0) {

            try {


                // An empty water object list leaves key 0 absent, so callers must check for it
                // before use.
                if (arg0[0].waterObjects.size() > 0) {
                    Feature fp;
                    List<Feature> listWO = new ArrayList<>();
                    for (WaterObject wo : arg0[0].waterObjects) {
                        // On cancel the loop stops early, but the collection is still built from
                        // the features gathered so far.
                        if (isCancelled()) break;
                        fp = Feature.fromGeometry(
                                (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(wo.areaData)[0]
                        );
                        fp.addStringProperty("id", Integer.toString(wo.id));
                        listWO.add(fp);
                        //also collect it in the shared feature list
                        list.add(fp);
                    }
                    woFeatureCollection = FeatureCollection.fromFeatures(listWO.toArray(new Feature[listWO.size()]));
                    result.put(0, woFeatureCollection) ;
                }

                    if (arg0[0].dangerAreas.size() > 0) {
                        // This local list shadows the static list field only inside this block.
                        List<Feature> list = new ArrayList<>();
                        List<Feature> listStoppers = new ArrayList<>();
                        List<Feature> listBridges = new ArrayList<>();
                        Feature fp;
                        for (DangerArea da : arg0[0].dangerAreas) {
                            if (isCancelled()) break;
                            fp = Feature.fromGeometry(
                                    (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(da.areaData)[0]
                            );
                            fp.addStringProperty("id", Integer.toString(da.id));
                            fp.addStringProperty("type", Integer.toString(da.type));

                            // Type 1 goes to key 2 and type 2 goes to key 3. Every other type,
                            // including unknown ones, goes to key 1.
                            switch (da.type) {
                                case 1: {
                                    listStoppers.add(fp);
                                    break;
                                } case 2: {
                                    listBridges.add(fp);
                                    break;
                                } default: {
                                    list.add(fp);
                                }
                            }
                        }

                        // All three keys are put even when their lists are empty, so empty
                        // collections are possible here. The static featureCollection ends up
                        // holding the type 2 collection.
                        featureCollection = FeatureCollection.fromFeatures(list.toArray(new Feature[list.size()]));
                        result.put(1, featureCollection);
                        featureCollection = FeatureCollection.fromFeatures(listStoppers.toArray(new Feature[listStoppers.size()]));
                        result.put(2, featureCollection);
                        featureCollection = FeatureCollection.fromFeatures(listBridges.toArray(new Feature[listBridges.size()]));
                        result.put(3, featureCollection);

                }


                if (arg0[0].signs.size() > 0) {

                    Point tp;
                    Map<Integer, List<Feature>> mapFP = new HashMap<>();
                    for (Sign s : arg0[0].signs) {
                        if (isCancelled()) break;
                        tp = Pop.getPoint(s.pointData);

                        // Signs whose point data gives no point are skipped without notice.
                        if (tp != null) {
                            Feature fp = Feature.fromGeometry(tp);
                            fp.addStringProperty("type", Integer.toString(s.type));
                            fp.addStringProperty("id", Integer.toString(s.id));

                            // Features are grouped by sign type, so each type gets its own
                            // collection under its type id in signs.
                            if (!mapFP.containsKey(s.type)) mapFP.put(s.type, new ArrayList<Feature>());
                            mapFP.get(s.type).add(fp);

                        }


                    }
                    if (mapFP.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFP.entrySet()) {
                            FeatureCollection fc = FeatureCollection.fromFeatures(entry.getValue());
                            this.signs.put(entry.getKey(), fc);

                        }
                    } }


                //area signs
                if (arg0[0].signsAreas.size() > 0) {


                    Map<Integer, List<Feature>> mapFPAreas = new HashMap<>();
                    Map<Integer, List<Feature>> mapFPMarkers = new HashMap<>();
                    // Unlike the loops above, this loop does not check isCancelled, so it always
                    // runs to the end.
                    for (AreaSign s : arg0[0].signsAreas) {
                        // Area signs without area data are skipped entirely, including their
                        // marker point.
                        if (s.areaData != null) {
                            Feature fp = Feature.fromGeometry(
                                    (com.mapbox.geojson.Polygon)Pop.getArealVectorObject(s.areaData)[0]
                            );
                            fp.addStringProperty("id", Integer.toString(s.id));
                            // Polygons and markers share the property type "area". The numeric
                            // sign type is kept separately as areaType.
                            fp.addStringProperty("type", "area");
                            fp.addStringProperty("areaType", Integer.toString(s.type));


                            if (!mapFPAreas.containsKey(s.type)) mapFPAreas.put(s.type, new ArrayList<Feature>());
                            mapFPAreas.get(s.type).add(fp);

                            // A marker point is added only when both coordinates are non-zero. A
                            // sign lying exactly on the equator or the prime meridian gets no
                            // marker.
                            if (s.latitude != 0 && s.longitude != 0) {
                                fp = Feature.fromGeometry(
                                        Point.fromLngLat(s.longitude, s.latitude)
                                );
                                fp.addStringProperty("id", Integer.toString(s.id));
                                fp.addStringProperty("type", "area");
                                fp.addStringProperty("areaType", Integer.toString(s.type));

                                if (!mapFPMarkers.containsKey(s.type))
                                    mapFPMarkers.put(s.type, new ArrayList<Feature>());
                                mapFPMarkers.get(s.type).add(fp);

                            }
                        }

                    }


                    // Polygons and markers are stored under the same type keys, but a type may
                    // appear only in signsAreas if none of its signs had coordinates.
                    if (mapFPAreas.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFPAreas.entrySet()) {
                            FeatureCollection fc = FeatureCollection.fromFeatures(entry.getValue());
                            this.signsAreas.put(entry.getKey(), fc);
                        }
                    }

                    if (mapFPMarkers.size() > 0) {
                        for (Map.Entry<Integer, List<Feature>> entry : mapFPMarkers.entrySet()) {
                            FeatureCollection fc2 = FeatureCollection.fromFeatures(entry.getValue());
                            this.signsAreasMarkers.put(entry.getKey(), fc2);
                        }
                    }




                }

            } catch (Exception e) {
                e.printStackTrace();
            }

                return result;
        }

        @Override
        protected void onPostExecute(Map<Integer, FeatureCollection> result) {
            if (main) {
                EventBus.getDefault().post(new ClearMapEvent("waterObjects"));
            }

            // Keys 0 to 3 are checked one by one, so any subset may be present. A missing key just
            // skips that layer, and an empty result skips all four.
            if (result.size() > 0) {

                //water objects (key 0)
                if (!isCancelled() && result.containsKey(0) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    // Source and layer share the id "waterObjects". Adding it again while a source
                    // or layer with that id still exists is rejected by the style, so the earlier
                    // layer must be cleared first, as the main branch above requests.
                    GeoJsonSource geoJsonSourceWO = new GeoJsonSource("waterObjects", result.get(0));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceWO);
                    FillLayer waterObjectsLayer = new FillLayer("waterObjects", "waterObjects");
                    waterObjectsLayer.setProperties(
                            fillColor(Color.rgb(0, 0, 255)),
                            fillOpacity(.1f)
                    );
                    waterObjectsLayer.setMinZoom(7);
                    // Water objects go below the first existing layer in a fixed order: first POI
                    // category, clustered POI, clustered events, then "me". This keeps the
                    // translucent fill under every marker layer. With no anchor found, the layer
                    // is added on top.
                    if (poiCategoriesIds.size() > 0) {
                        if (mapboxMapWO.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredPoi");
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredEvents") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredEvents");
                        } else if (mapboxMapWO.getStyle().getLayer("me") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "me");
                        } else {
                            mapboxMapWO.getStyle().addLayer(waterObjectsLayer);
                        }
                    } else {
                        if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredPoi");
                        } else if (mapboxMapWO.getStyle().getLayer("clusteredEvents") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "clusteredEvents");
                        } else if (mapboxMapWO.getStyle().getLayer("me") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(waterObjectsLayer, "me");
                        } else {
                            mapboxMapWO.getStyle().addLayer(waterObjectsLayer);
                        }
                    }
                }
                //dangerAreas-0
                if (!isCancelled() && result.containsKey(1) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    // Only this block swallows exceptions, for example a duplicate "areas-0" id.
                    // In that case the following add is skipped and 0 is not recorded in
                    // dangerAreasIds.
                    try {
                        GeoJsonSource geoJsonSourceAreas0 = new GeoJsonSource("areas-0", result.get(1));
                        mapboxMapWO.getStyle().addSource(geoJsonSourceAreas0);
                        FillLayer areasLayer0 = new FillLayer("areas-0", "areas-0");
                        areasLayer0.setProperties(
                                fillColor(Color.rgb(255, 0, 0)),
                                fillOpacity(.4f)
                        );
                        areasLayer0.setMinZoom(9);

                        // Danger area 0 sits below user danger areas, events, POI, clustered POI,
                        // user traces and "me", taking the first of these that exists. It
                        // therefore stays under every interactive layer.
                        if (mapboxMapWO.getStyle().getLayer("user-danger-areas") != null) {
                            mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "user-danger-areas");
                        } else {
                            if (mapboxMapWO.getStyle().getLayer("events") != null) {
                                mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "events");
                            } else {
                                if (poiCategoriesIds.size() > 0 && mapboxMapWO.getStyle().getLayer("poi-" + Integer.toString(poiCategoriesIds.get(0))) != null) {
                                    mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "poi-" + Integer.toString(poiCategoriesIds.get(0)));
                                } else {
                                    if (mapboxMapWO.getStyle().getLayer("clusteredPoi") != null) {
                                        mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "clusteredPoi");
                                    } else {
                                        if (mapboxMapWO.getStyle().getLayer("usersTraces-1") != null) {
                                            mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "usersTraces-1");
                                        } else {
                                            if (mapboxMapWO.getStyle().getLayer("me") != null) {
                                                mapboxMapWO.getStyle().addLayerBelow(areasLayer0, "me");
                                            } else {
                                                mapboxMapWO.getStyle().addLayer(areasLayer0);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        dangerAreasIds.add(0);
                    } catch (Exception e) {}
                }
                //dangerAreas-1
                if (!isCancelled() && result.containsKey(2) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    GeoJsonSource geoJsonSourceAreas1 = new GeoJsonSource("areas-1", result.get(2));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceAreas1);
                    FillLayer areasLayer1 = new FillLayer("areas-1", "areas-1");
                    areasLayer1.setProperties(
                            fillColor(Color.rgb(120, 120, 0)),
                            fillOpacity(.6f)
                    );
                    areasLayer1.setMinZoom(7);

                    // Areas 1 and 2 are put below "areas-0", so the stronger red zone draws on top
                    // of them. If "areas-0" is absent they go on top of the whole style. This
                    // order only holds because key 1 is handled before keys 2 and 3 within this
                    // call.
                    if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                        mapboxMapWO.getStyle().addLayerBelow(areasLayer1, "areas-0");
                    } else {
                        mapboxMapWO.getStyle().addLayer(areasLayer1);
                    }
                    // The recorded ids let other code find and remove "areas-1" and similar layers
                    // later. The list is static and shared by every task, so repeated runs can add
                    // the same id twice.
                    dangerAreasIds.add(1);
                }
                //dangerAreas-2
                if (!isCancelled() && result.containsKey(3) && mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                    GeoJsonSource geoJsonSourceAreas2 = new GeoJsonSource("areas-2", result.get(3));
                    mapboxMapWO.getStyle().addSource(geoJsonSourceAreas2);
                    FillLayer areasLayer2 = new FillLayer("areas-2", "areas-2");
                    areasLayer2.setProperties(
                            fillColor(Color.rgb(32, 158, 0)),
                            fillOpacity(.2f)
                    );
                    areasLayer2.setMinZoom(7);

                    if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                        mapboxMapWO.getStyle().addLayerBelow(areasLayer2, "areas-0");
                    } else {
                        mapboxMapWO.getStyle().addLayer(areasLayer2);
                    }
                    dangerAreasIds.add(2);
                }
            }

            //SIGNS
            if (signs.size() > 0) {
                // Unlike the blocks above, the sign loops do not check isCancelled, so a cancelled
                // task's result can still add sign layers if onPostExecute runs.
                for (Map.Entry<Integer, FeatureCollection> sign : signs.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        Bitmap sign1 = null;
                        if (signsMarkerBitmap.containsKey(sign.getKey())) {
                            sign1 = signsMarkerBitmap.get(sign.getKey());
                        }
                        // A sign with no cached bitmap is skipped entirely: no source, no layer,
                        // and no id is recorded.
                        if (sign1 != null) {
                            GeoJsonSource signsSource = new GeoJsonSource("sign-" + Integer.toString(sign.getKey()), sign.getValue());
                            mapboxMapWO.getStyle().addSource(signsSource);
                            // The image is added only when missing, because image names are shared
                            // across runs while sources and layers are created anew.
                            if (mapboxMapWO.getStyle().getImage("sign-" + Integer.toString(sign.getKey())) == null)
                                mapboxMapWO.getStyle().addImage("sign-" + Integer.toString(sign.getKey()), sign1);

                            // Default icon scale is 0.35. Keys 6 to 9 use 0.25, key 12 uses 0.6,
                            // and key 14 uses 0.12. Key 14 also becomes visible earlier, from zoom
                            // 10 instead of 12.
                            float iconSize = .35f;
                            if (sign.getKey() >= 6 && sign.getKey() <= 9) {
                                iconSize = .25f;
                            }
                            if (sign.getKey() == 12) {
                                iconSize = .6f;
                            }
                            if (sign.getKey() == 14) {
                                iconSize = .12f;
                            }
                            SymbolLayer signsLayer = new SymbolLayer("sign-" + Integer.toString(sign.getKey()), "sign-" + Integer.toString(sign.getKey()));
                            signsLayer.setProperties(
                                    iconImage("sign-" + Integer.toString(sign.getKey())),
                                    iconSize(iconSize),
                                    iconAllowOverlap(true),
                                    iconOffset(literal(new float[]{0f, -.5f}))
                            );
                            if (sign.getKey() == 14) {
                                signsLayer.setMinZoom(10);
                            } else {
                                signsLayer.setMinZoom(12);
                            }


                            // Signs are placed above the danger areas so the fills never hide
                            // them, anchored on "areas-0" or, failing that, "areas-2".
                            if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsLayer, "areas-0");
                            } else {
                                if (mapboxMapWO.getStyle().getLayer("areas-2") != null) {
                                    mapboxMapWO.getStyle().addLayerAbove(signsLayer, "areas-2");
                                } else {
                                    mapboxMapWO.getStyle().addLayer(signsLayer);
                                }
                            }

                            signsIds.add(sign.getKey());
                        }
                    }
                }
            }

            //SIGNS AREAS
            if (signsAreas.size() > 0) {
                for (Map.Entry<Integer, FeatureCollection> signsArea : signsAreas.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        // A missing pattern bitmap still creates the area, but as a fully
                        // transparent white fill. The source and layer exist but show nothing.
                        Bitmap signAreaPatternBitmap = null;
                        if (signsAreasPatternBitmap.containsKey(signsArea.getKey())) {
                            signAreaPatternBitmap = signsAreasPatternBitmap.get(signsArea.getKey());
                            // The "pattern-" image is registered before the layer refers to it
                            // through fillPattern.
                            if (signAreaPatternBitmap != null && mapboxMapWO.getStyle().getImage("pattern-" + signsArea.getKey()) == null) {
                                mapboxMapWO.getStyle().addImage("pattern-" + signsArea.getKey(), signAreaPatternBitmap);
                            }
                        }
                        GeoJsonSource geoJsonSourceSignsAreas = new GeoJsonSource("signsAreas-" + signsArea.getKey(), signsArea.getValue());
                        mapboxMapWO.getStyle().addSource(geoJsonSourceSignsAreas);
                        FillLayer signsAreasLayer = new FillLayer("signsAreas-" + signsArea.getKey(), "signsAreas-" + signsArea.getKey());
                        if (signAreaPatternBitmap != null) {
                            signsAreasLayer.setProperties(
                                    fillPattern("pattern-" + signsArea.getKey()),
                                    fillOpacity(.4f)
                            );
                        } else {
                            signsAreasLayer.setProperties(
                                    fillColor(Color.rgb(255, 255, 255)),
                                    fillOpacity(0f)
                            );
                        }
                        signsAreasLayer.setMinZoom(12);

                        if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                            mapboxMapWO.getStyle().addLayerAbove(signsAreasLayer, "areas-0");
                        } else {
                            if (mapboxMapWO.getStyle().getLayer("areas-2") != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsAreasLayer, "areas-2");
                            } else {
                                mapboxMapWO.getStyle().addLayer(signsAreasLayer);
                            }
                        }
                        signsAreasIds.add(signsArea.getKey());
                    }
                }
            }

            //SIGNS AREAS MARKERS
            if (signsAreasMarkers.size() > 0) {
                for (Map.Entry<Integer, FeatureCollection> signsAreasMarker : signsAreasMarkers.entrySet()) {
                    if (mapboxMapWO != null && mapboxMapWO.getStyle() != null) {
                        Bitmap sign1 = null;
                        if (signsAreasMarkerBitmap.containsKey(signsAreasMarker.getKey())) {
                            sign1 = signsAreasMarkerBitmap.get(signsAreasMarker.getKey());
                        }
                        if (sign1 != null) {
                            GeoJsonSource signsAreasMarkerSource = new GeoJsonSource("signsAreasMarkers-" + signsAreasMarker.getKey(), signsAreasMarker.getValue());
                            mapboxMapWO.getStyle().addSource(signsAreasMarkerSource);
                            if (mapboxMapWO.getStyle().getImage("signsAreasMarkers-" + signsAreasMarker.getKey()) == null)
                                mapboxMapWO.getStyle().addImage("signsAreasMarkers-" + signsAreasMarker.getKey(), sign1);

                            // Marker layers are put just above their own "signsAreas-" layer with
                            // the same key, so each area's marker draws over its fill. The pattern
                            // fills are processed first so those layers already exist here.
                            SymbolLayer signsAreasMarkerLayer = new SymbolLayer("signsAreasMarkers-" + signsAreasMarker.getKey(), "signsAreasMarkers-" + signsAreasMarker.getKey());
                            signsAreasMarkerLayer.setProperties(
                                    iconImage("signsAreasMarkers-" + signsAreasMarker.getKey()),
                                    iconSize(.25f),
                                    iconAllowOverlap(true),
                                    iconOffset(literal(new float[]{0f, -.5f}))
                            );
                            signsAreasMarkerLayer.setMinZoom(10);
                            if (mapboxMapWO.getStyle().getLayer("signsAreas-" + signsAreasMarker.getKey()) != null) {
                                mapboxMapWO.getStyle().addLayerAbove(signsAreasMarkerLayer, "signsAreas-" + signsAreasMarker.getKey());
                            } else {
                                if (mapboxMapWO.getStyle().getLayer("areas-0") != null) {
                                    mapboxMapWO.getStyle().addLayerAbove(signsAreasMarkerLayer, "areas-0");
                                } else {
                                    mapboxMapWO.getStyle().addLayer(signsAreasMarkerLayer);
                                }
                            }
                            // Marker keys are added to signsAreasIds, the same list as area keys.
                            // One key can therefore appear twice, once for the fill and once for
                            // the marker.
                            signsAreasIds.add(signsAreasMarker.getKey());
                        }
                    }
                }
            }
            // Posted on every run, even when nothing was drawn, to signal that loading has
            // finished.
            EventBus.getDefault().post(new LoadingEvent(true));
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds buoy and trace features off the main thread, then adds or refreshes the regatta, buoy
     * and trace sources and layers on the map style in onPostExecute.
     */
    static class RegattasRacesAsync extends AsyncTask<ArrayList<RegattaRace>, Void, Map<Point, Feature>> {
        MapboxMap mc;
        boolean show;
        Map<Point, Feature> buoysData = new HashMap<>();
        ArrayList<Map<Point, Feature>> raceData = new ArrayList<>();
        /**
         * Traces are keyed by race, so each race contributes at most one line feature.
         */
        Map<RegattaRace, Feature> dataTrace = new HashMap<>();

        RegattasRacesAsync(MapboxMap mc, boolean show) {
            this.mc = mc;
            this.show = show;
        }

        @SafeVarargs
        @Override
        protected final Map<Point, Feature> doInBackground(ArrayList<RegattaRace>... arrays) {
            try {
                if (arrays[0].size() > 0) {
                    for (RegattaRace rr : arrays[0]) {
                        // Races without a location are skipped entirely: no buoys and no trace.
                        if (rr.location != null) {
                            Point point;
                            Feature feature;

                            //start buoy
                            point = Point.fromLngLat(rr.finishBuoys.get(0).getCoordinate().x, rr.finishBuoys.get(0).getCoordinate().y);
                            // The start marker takes its coordinate from finishBuoys index 0, and
                            // the end marker from index 1.
                            feature = Feature.fromGeometry(point);
                            feature.addStringProperty("id", Integer.toString(rr.id));
                            // buoyType is matched as a string by the icon expression in
                            // onPostExecute: "1" and "2" pick their own images, and any other
                            // value falls back to regattaRacesBuoys-0.
                            feature.addStringProperty("buoyType", "1"); //start
                            // Features are keyed by Point, so a buoy at the same coordinates as an
                            // earlier one replaces it. Only one marker survives per position,
                            // whatever its race or type.
                            buoysData.put(point, feature);

                            //the inner buoys
                            for (com.vividsolutions.jts.geom.Point bouy : rr.buoys) {
                                point = Point.fromLngLat(bouy.getCoordinate().x, bouy.getCoordinate().y);
                                feature = Feature.fromGeometry(point);
                                feature.addStringProperty("id", Integer.toString(rr.id));
                                feature.addStringProperty("buoyType", "0"); //inner
                                buoysData.put(point, feature);
                            }

                            //end buoy
                            point = Point.fromLngLat(rr.finishBuoys.get(1).getCoordinate().x, rr.finishBuoys.get(1).getCoordinate().y);
                            feature = Feature.fromGeometry(point);
                            feature.addStringProperty("id", Integer.toString(rr.id));
                            feature.addStringProperty("buoyType", "2"); //end
                            buoysData.put(point, feature);

                            // The same buoysData map is added once per race, so every entry of
                            // raceData refers to one shared map.
                            raceData.add(buoysData);

                            //trace
                            if (rr.trace != null) {
                                List<Point> linePoints = new ArrayList<>();
                                // JTS points carry x as longitude and y as latitude, which matches
                                // the order of Point.fromLngLat.
                                for (int i = 0; i < rr.trace.getNumPoints(); i++) {
                                    linePoints.add(Point.fromLngLat(rr.trace.getPointN(i).getX(), rr.trace.getPointN(i).getY()));
                                }
                                feature = Feature.fromGeometry(LineString.fromLngLats(linePoints));
                                feature.addStringProperty("id", Integer.toString(rr.id));
                                dataTrace.put(rr, feature);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the buoy map even after a failure. onPostExecute then shows whatever was
            // collected, or an empty collection.
            return buoysData;
        }

        @Override
        protected void onPostExecute(Map<Point, Feature> mapPointFeature) {
            List<Feature> listBuoys = new ArrayList<>();
            List<Feature> listLines = new ArrayList<>();
            // Nothing is drawn when show is false, or when the map has gone meanwhile. In that
            // case, existing sources keep their previous data.
            if (show && mapPointFeature != null && mc != null && mc.getStyle() != null) {
                if (Sailing.getInstance().regattas.size() > 0) {
                    List<Feature> regattasData = new ArrayList<>();
                    for (Regatta r : Sailing.getInstance().regattas) {
                        Point point = Point.fromLngLat(r.location.getCoordinate().x, r.location.getCoordinate().y);
                        String regattaDayValue = "";
                        // Produces a label such as "3 Jun - 5 Jun 2021": day and month name for
                        // each end, with the year taken only from the end date. The label stays
                        // empty unless both dates are set.
                        if (r.start != null && r.end != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(r.start);
                            String month = MONTH_FORMAT.format(c.getTime());
                            regattaDayValue = DAY_FORMAT.format(c.getTime())
                                    + " " + getMonthName(Integer.parseInt(month), true);
                            c.setTime(r.end);
                            month = MONTH_FORMAT.format(c.getTime());
                            regattaDayValue += " - "
                                    + DAY_FORMAT.format(c.getTime())
                                    + " " + getMonthName(Integer.parseInt(month), true)
                                    + " "
                                    + YEAR_FORMAT.format(c.getTime());
                        }
                        Feature feature = Feature.fromGeometry(point);
                        feature.addStringProperty("id", Integer.toString(r.id));
                        feature.addStringProperty("date", regattaDayValue);
                        feature.addStringProperty("name", r.name);
                        feature.addStringProperty("desc", r.description);
                        regattasData.add(feature);
                    }

                    FeatureCollection regattasCollection = FeatureCollection.fromFeatures(regattasData);
                    // The regattas source is created once. Later runs only replace its data, and
                    // only when at least one feature exists.
                    if (mc.getStyle().getSource("regattas") != null) {
                        GeoJsonSource source = (GeoJsonSource) mc.getStyle().getSourceAs("regattas");
                        if (source != null && regattasData.size() > 0) {
                            source.setGeoJson(regattasCollection);
                        }
                    } else {
                        GeoJsonSource geoJsonSource = new GeoJsonSource("regattas", regattasCollection,
                                new GeoJsonOptions()
                                        .withCluster(true)
                                        .withClusterMaxZoom(12)
                                        .withClusterRadius(16)
                        );
                        mc.getStyle().addSource(geoJsonSource);
                        Bitmap bitmapRegatta = regattasBitmap;
                        mc.getStyle().addImage("regattas", bitmapRegatta);
                        SymbolLayer layerRegatta = new SymbolLayer("regattas", "regattas");
                        layerRegatta.setProperties(
                                iconImage("regattas"),
                                iconAllowOverlap(true),
                                PropertyFactory.iconOffset(literal(new float[]{0f, -14f}))
                        );
                        // The layer is placed above clusteredPoi when that layer exists, otherwise
                        // on top of the style.
                        if (mc.getStyle().getLayer("clusteredPoi") != null) {
                            mc.getStyle().addLayerAbove(layerRegatta, "clusteredPoi");
                        } else {
                            mc.getStyle().addLayer(layerRegatta);
                        }
                    }
                } else {
                    // With no regattas, the source is removed but the regattas layer and image
                    // stay. A later run then takes the creation branch and adds them again.
                    if (mc.getStyle().getSource("regattas") != null) {
                        mc.getStyle().removeSource("regattas");
                    }
                }

                // The first run creates the buoy source, images and layer. Later runs only replace
                // the source data.
                if (mc.getStyle() != null && mc.getStyle().getSource("regattasBuoys") == null) {
                    Feature feature;
                    for (Map.Entry<Point, Feature> pointFeatureEntry : mapPointFeature.entrySet()) {
                        feature = pointFeatureEntry.getValue();
                        listBuoys.add(feature);
                    }

                    FeatureCollection transitCollection = FeatureCollection.fromFeatures(listBuoys);
                    GeoJsonSource geoJsonSource = new GeoJsonSource("regattasBuoys", transitCollection);
                    mc.getStyle().addSource(geoJsonSource);
                    Bitmap bitmap1 = buoysBitmap.get(0);
                    Bitmap bitmap2 = buoysBitmap.get(1);
                    Bitmap bitmap3 = buoysBitmap.get(2);

                    // Images are added only when absent, so bitmaps registered earlier under these
                    // names are kept.
                    if (mc.getStyle().getImage("regattaRacesBuoys-0") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-0", bitmap1);
                    }

                    if (mc.getStyle().getImage("regattaRacesBuoys-1") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-1", bitmap2);
                    }

                    if (mc.getStyle().getImage("regattaRacesBuoys-2") == null) {
                        mc.getStyle().addImage("regattaRacesBuoys-2", bitmap3);
                    }

                    SymbolLayer layerRegattaBuoys = new SymbolLayer("regattasBuoys", "regattasBuoys");
                    layerRegattaBuoys.setProperties(
                            iconImage(
                                    match(Expression.get("buoyType"), literal("regattaRacesBuoys-0"),
                                            stop("1", literal("regattaRacesBuoys-1")),
                                            stop("2", literal("regattaRacesBuoys-2")))
                            ),
                            iconSize(.75f),
                            iconAllowOverlap(true),
                            PropertyFactory.iconOffset(literal(new float[]{4f, -12f}))
                    );

                    // Buoys are drawn above the regattas layer when it exists, so they are not
                    // hidden under regatta icons.
                    if (mc.getStyle().getLayer("regattas") != null) {
                        mc.getStyle().addLayerAbove(layerRegattaBuoys, "regattas");
                    } else {
                        mc.getStyle().addLayer(layerRegattaBuoys);
                    }
                } else if (mc.getStyle() != null) {
                    GeoJsonSource geoJsonSource = (GeoJsonSource) mc.getStyle().getSourceAs("regattasBuoys");
                    if (geoJsonSource != null) {
                        Feature feature;
                        for (Map.Entry<Point, Feature> pointFeatureEntry : mapPointFeature.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listBuoys.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listBuoys);
                        geoJsonSource.setGeoJson(transitCollection);
                    }
                }

                if (mc.getStyle() != null && mc.getStyle().getSource("regattasLines") == null) {
                    // The line source and layer are created only when at least one race has a
                    // trace. Until then, each run retries creation.
                    if (dataTrace.size() > 0) {
                        Feature feature;
                        for (Map.Entry<RegattaRace, Feature> pointFeatureEntry : dataTrace.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listLines.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listLines);
                        GeoJsonSource geoJsonSource = new GeoJsonSource("regattasLines", transitCollection);
                        mc.getStyle().addSource(geoJsonSource);

                        Style s = mc.getStyle();
                        LineLayer routeLine = new LineLayer("regattasLines", "regattasLines");
                        routeLine.setProperties(
                                lineColor(MainActivity.regattaRaceColor),
                                lineWidth(5f),
                                lineOpacity(0.2f)
                        );
                        // The trace layer goes below regattasBuoys, which the block above
                        // guarantees exists by now, so lines never cover the buoy icons.
                        s.addLayerBelow(routeLine, "regattasBuoys");
                    }
                } else if (mc.getStyle() != null) {
                    GeoJsonSource geoJsonSource = (GeoJsonSource) mc.getStyle().getSourceAs("regattasLines");
                    if (geoJsonSource != null) {
                        Feature feature;
                        // On refresh, an empty dataTrace clears the lines, because an empty
                        // collection replaces the old data.
                        for (Map.Entry<RegattaRace, Feature> pointFeatureEntry : dataTrace.entrySet()) {
                            feature = pointFeatureEntry.getValue();
                            listLines.add(feature);
                        }
                        FeatureCollection transitCollection = FeatureCollection.fromFeatures(listLines);
                        geoJsonSource.setGeoJson(transitCollection);
                    }
                }
            }
        }
    }
}

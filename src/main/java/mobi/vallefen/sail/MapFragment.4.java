package mobi.vallefen.sail;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.KeepScreenOnEvent;
import mobi.vallefen.callbacks.LocationPermissionCallback;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.WaterObject;
import mobi.vallefen.models.objects.WaterObjects;
import mobi.vallefen.models.objects.Weather;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMWaterObject;
import mobi.vallefen.models.rest.Rest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MapFragment extends Fragment {

    public static SharedPreferences sharedPreferences;

    public MapboxMap mapboxMap;

    public LocationManager locationManager;
    public LocationListener locationListener;
    public Location location;
    public Location initLocation;

    public ImageButton playActionButton;
    public ImageButton stopActionButton;
    public ImageButton targetActionButton;

    public ArrayList<Point> meTracePoints = new ArrayList<>();

    int testLocationMax = 3;
    int testLocationCount = 0;

    boolean permissionChecked = false;

    int permissionCheckCount = 0;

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

}

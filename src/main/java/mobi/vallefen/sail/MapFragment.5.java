package mobi.vallefen.sail;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.PopupWindow;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.Calcs;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMEmergencyLocations;
import mobi.vallefen.models.realmObjects.RMLocation;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMNotification;

public class MapFragment extends Fragment {
    PopupWindow popupWindow;
    NotificationManager notificationManager;
    public MapboxMap mapboxMap;
    public Date mapChangedDate;

    public static boolean loadingData = false;
    public Location location;
    Location kalmanPrevLocation;
    public Location initLocation;
    public boolean mapReady = false;
    public boolean firstLocation = false;

    public boolean comebackLocation = true;
    public int comebackCounter = 1;

    public boolean fixToLocation = false;
    public boolean dragging = false;

    public ArrayList<Point> meTracePoints = new ArrayList<>();
    public int maxTracePoints = 1800;

    public static SharedPreferences sharedPreferences;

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
                Location newLoc = Calcs.getPointFromDistanceBearing(location, d * 5, bearing);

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
     * filter location jumps
     */
    float kalmanErrorDistance = 20; //max legal distance in 1 second
    float kalmanErrorSpeed = 10;    //speed above which the legal distance is doubled
    int kalmanErrorCounter = 0;     //counter for errors in location
    int kalmanErrorMax = 2;         //when do we let it push through
    float kalmanDistance = 0;

    /**
     * Rejects single jumps by comparing the fix with where the previous fix would be after one
     * second at its speed and bearing.
     */
    public void filterLocation() {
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

}

/*
 * Runs MainActivity with its map fragment under Robolectric, with a signed-in account and synced
 * data. Tests drive it as the device would: GPS fixes through the shadow location manager, touches
 * on the map view, and clicks on the fragment's buttons and bottom sheets. start() clears the
 * activity's timers and the remembered trace and home locations of the Sailing singleton. It then
 * waits until the map is ready and water objects are stored in Realm. Results are read from the
 * map's views, its style layers and sources, Realm, shared preferences and the backend's history
 * calls.
 */
package mobi.vallefen.map;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKBReader;

import java.time.Duration;
import java.util.Base64;
import java.util.Date;

import io.realm.Realm;
import io.realm.RealmObject;
import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMAreaSign;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMLocationTimes;
import mobi.vallefen.models.realmObjects.RMNotification;
import mobi.vallefen.models.realmObjects.RMWaterObject;
import mobi.vallefen.sail.MapFragment;

/** The map screen as MainActivity hosts it: trace recording, position, taps and alerts. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /** Open water on Śniardwy, away from the regatta, the marks and the danger area of the data. */
    static final double LAT = 53.78, LON = 21.79;

    ActivityController<MainActivity> controller;
    /**
     * The fragment tagged "sail" in the current activity; it is looked up again after each
     * restart.
     */
    MapFragment map;
    /**
     * The signed-in session's token, used for the backend's history calls.
     */
    String token;
    /**
     * Time of the last simulated fix in milliseconds; zero until a test's first fix.
     */
    long lastFix;

    @Before
    public void start() throws Exception {
        token = TestSupport.signIn("Ala");
        // Location permissions are granted before setup, so the activity can ask for location
        // updates as soon as it starts.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        // a fresh start: every timer runs on its first tick, no destination or home port kept in memory by an earlier test
        MainActivity.timers.clear();
        // Sailing is a singleton that outlives each test's activity, so values left by an earlier
        // test must be cleared here.
        Sailing.getInstance().traceLocation = null;
        Sailing.getInstance().homeLocation = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        map = (MapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sail");
        // The map must be usable and the synced water objects stored before any tap or fix can
        // meet them.
        TestSupport.waitFor(() -> map.mapReady && waterObjects() > 0);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void playCollectsPositionsAndStopSavesTheTrace() throws Exception {
        map.playActionButton.performClick();
        assertEquals(View.VISIBLE, map.stopActionButton.getVisibility());
        // At this latitude a step of 0.00003° of longitude is about 2 m, matching 2 m/s over fixes
        // a second apart. The 0.00009° of latitude is about 10 m.
        for (int i = 0; i < 5; i++) {
            // the fourth fix jitters 10 m north of the track
            fix(LAT + (i == 3 ? 0.00009 : 0), LON + i * 0.00003, 2f, 90f);
        }

        stop();
        assertEquals(View.VISIBLE, map.playActionButton.getVisibility());

        // the lines follow the summary on the next run of the traces timer
        TestSupport.waitFor(() -> {
            // Each poll clears the traces timer's date, as start() does for all timers, then idles
            // a second so the timer can run before the backend is asked again.
            MainActivity.updateTimerDate("traces", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return lines().length() > 0;
        });
        // The first line of the first history trace is a Base64 WKB geometry. Decoding it gives
        // one coordinate per fix, with x as longitude and y as latitude.
        Coordinate[] points = new WKBReader().read(Base64.getDecoder().decode(lines().getJSONObject(0).getString("lineBase64")))
                .getCoordinates();
        assertEquals(5, points.length);
        // The first point must be exactly the first fix, and longitude must grow along the track.
        assertEquals(LON, points[0].x, 1e-9);
        assertTrue(points[4].x > points[2].x && points[2].x > points[0].x);
        // the Kalman filter damps the 10 m jitter
        assertTrue(metres(points[3].y, points[3].x, LAT, points[3].x) < 7.5);
    }

    @Test
    public void ownPositionShowsSpeedAndFollowModeKeepsTheBoatAhead() throws Exception {
        fix(LAT, LON, 2.5f, 90f);
        // The speed text shows the reported 2.5 as it is.
        assertEquals("2.5", map.speedTextView.getText().toString());
        // The boat is drawn from the GeoJSON source "me", whose single feature must sit at the
        // fix's longitude.
        Point me = (Point) ((GeoJsonSource) map.mapboxMap.getStyle().getSource("me")).querySourceFeatures(null).get(0).geometry();
        assertEquals(LON, me.longitude(), 1e-9);

        // Follow mode is on, and the next fix is about 66 m further east heading 90°. The camera
        // must turn to bearing 90 and centre east of the boat, keeping it ahead.
        map.targetActionButton.performClick();
        fix(LAT, LON + 0.001, 2.5f, 90f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        CameraPosition camera = map.mapboxMap.getCameraPosition();
        assertEquals(90, camera.bearing, 0.01);
        assertTrue(camera.target.getLongitude() > LON + 0.001);

        // A second click turns follow mode off, so a later fix must leave the camera target where
        // it was.
        map.targetActionButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LatLng still = map.mapboxMap.getCameraPosition().target;
        fix(LAT, LON + 0.002, 2.5f, 90f);
        assertEquals(still, map.mapboxMap.getCameraPosition().target);
    }

    @Test
    public void aTapOnOpenWaterOpensTheTapMenuWhoseHomeRowSetsTheHomePort() throws Exception {
        // A point away from any feature, so the tap opens the general tap menu.
        LatLng spot = new LatLng(53.77, 21.75);
        tap(spot);
        DialogFragment menu = dialog("MapTapBottomSheetDialogFragment");
        menu.requireView().findViewById(R.id.dialogHomeConstraintLayout).performClick();
        TestSupport.idle();
        // The home port is stored as strings in preferences. Parsed back, it must match the tapped
        // point within 1e-4°, about 11 m north-south.
        assertEquals(53.77, Double.parseDouble(TestSupport.prefs().getString("homeLat", "")), 1e-4);
        assertEquals(21.75, Double.parseDouble(TestSupport.prefs().getString("homeLon", "")), 1e-4);

        // the home marker now lies there: a tap on it opens the home port's sheet
        tap(spot);
        assertNotNull(dialog("HomeBottomSheetDialogFragment"));
    }

    @Test
    public void aRouteToATappedPointShowsTheDistanceToGo() throws Exception {
        // A first fix gives the route a starting position before the destination is chosen.
        fix(LAT, LON, 0f, 0f);
        tap(new LatLng(53.77, 21.75));
        dialog("MapTapBottomSheetDialogFragment").requireView().findViewById(R.id.dialogTraceToConstraintLayout).performClick();
        TestSupport.waitFor(() -> Sailing.getInstance().isRoute());

        // After the route exists, two more fixes update the distance label. The straight line from
        // the fix to the tapped point is about 2.86 km, within the 2.x km the pattern accepts.
        fix(LAT, LON, 0f, 0f);
        fix(LAT, LON, 0f, 0f);
        assertEquals(View.VISIBLE, map.toDestTextView.getVisibility());
        assertTrue(map.toDestTextView.getText().toString().matches("2\\.\\d km"));
    }

    @Test
    public void enteringAStoredDangerAreaRaisesItsNotification() throws Exception {
        // Waits for the synced danger area with id 3 to reach Realm before sailing into it.
        TestSupport.waitFor(() -> count(RMDangerArea.class, "id", 3) > 0);
        // three fixes inside may be noise
        for (int i = 0; i < 3; i++) {
            fix(53.76, 21.805, 0f, 0f);
        }
        String entered = app().getString(R.string.map_alert_danger_area_entered);
        assertNotEquals(entered, map.messageTextView.getText().toString());
        // The fourth fix inside raises the alert, and exactly one notification is stored for that
        // area.
        fix(53.76, 21.805, 0f, 0f);
        assertEquals(entered, map.messageTextView.getText().toString());
        assertEquals(1, count(RMNotification.class, "idObject", 3));
    }

    @Test
    public void speedingInASpeedLimitZoneRaisesItsAlertUntilTheBoatSlowsDown() throws Exception {
        // Waits for the sign with id 1 to reach Realm before the fixes.
        TestSupport.waitFor(() -> count(RMAreaSign.class, "id", 1) > 0);
        // 10 km/h on this stretch of Bełdany; 5 m/s is 18 km/h
        for (int i = 0; i < 4; i++) {
            fix(53.68, 21.575, 5f, 0f);
        }
        assertEquals(app().getString(R.string.map_area_sign_alert_speed), map.messageTextView.getText().toString());
        // 2 m/s is 7.2 km/h, under the limit, so the alert must go.
        fix(53.68, 21.575, 2f, 0f);
        assertEquals(View.GONE, map.messageTextView.getVisibility());
    }

    @Test
    public void losingGpsShowsABannerAndHidesTheBoatUntilItReturns() throws Exception {
        // A fix comes first, so there is a boat layer for the lost GPS to hide.
        fix(LAT, LON, 0f, 0f);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.idle();
        assertEquals(app().getString(R.string.map_no_gps), map.messageTextView.getText().toString());
        assertNull(style().getLayer("me"));

        // Turning the provider back on must hide the banner again.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestSupport.idle();
        assertEquals(View.GONE, map.messageTextView.getVisibility());
    }

    @Test
    public void aTraceLeftRunningByACrashIsOfferedAfterARestart() throws Exception {
        // A trace is started and given two fixes, then the activity is destroyed without stopping,
        // the state a crash would leave.
        map.playActionButton.performClick();
        fix(LAT, LON, 2f, 90f);
        fix(LAT, LON + 0.00003, 2f, 90f);
        controller.pause().stop().destroy();

        View prompt = restartedPrompt(R.string.map_dialog_trace_active_info_continue_old);

        // "No" ends the interrupted trace and saves it
        prompt.findViewById(R.id.cancelButton).performClick();
        // 1.5 s of idling lets the ended trace be saved before the backend's history is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.waitFor(() -> history().length() > 0);
        assertEquals(View.VISIBLE, map.playActionButton.getVisibility());
    }

    @Test
    public void aTraceInterruptedOverAnHourAgoIsEndedAndANewOneOffered() throws Exception {
        // The running activity is destroyed before the stale record is written, so the next start
        // is the first to see it.
        controller.pause().stop().destroy();
        // left open by a run of the app that died two hours ago
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // A record with a start time and no pause stands for a trace still running.
        RMLocationTimes times = new RMLocationTimes();
        times.realmSet$start(new Date(System.currentTimeMillis() - 2 * 3600_000L));
        times.realmSet$isPause(false);
        realm.insert(times);
        realm.commitTransaction();
        realm.close();

        // The record is two hours old, so the prompt offers a new trace. The old trace is ended
        // and saved without asking, as the history check shows before any button is pressed.
        View prompt = restartedPrompt(R.string.map_dialog_trace_active_info_start_new);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.waitFor(() -> history().length() > 0);

        // "Yes" starts a new one
        prompt.findViewById(R.id.confirmButton).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, map.stopActionButton.getVisibility());
        // stop() ends the new trace so that it is not left running.
        stop();
    }

    @Test
    public void arrivingAtTheEndOfARouteEndsTheTraceEveryTime() throws Exception {
        // Two rounds check that arrival ends the trace every time, not only the first.
        for (int round = 0; round < 2; round++) {
            fix(LAT, LON, 0f, 0f);
            // The destination lies 0.01° east, about 660 m away. The fixes at 0.0095° stop about
            // 33 m short of it.
            tap(new LatLng(LAT, LON + 0.01));
            dialog("MapTapBottomSheetDialogFragment").requireView().findViewById(R.id.dialogTraceToConstraintLayout).performClick();
            TestSupport.waitFor(() -> Sailing.getInstance().isRoute());
            map.playActionButton.performClick();

            fix(LAT, LON, 2f, 90f);
            fix(LAT, LON + 0.0095, 2f, 90f);
            fix(LAT, LON + 0.0095, 2f, 90f);
            // Arrival shows the trace-end alert. Dismissing it and idling must leave recording
            // stopped and the route cleared for the next round.
            TextView alert = dialog("SimpleBottomSheetDialogFragment").requireView().findViewById(R.id.basicAlertTextView);
            assertEquals(app().getString(R.string.map_trace_end), alert.getText().toString());
            ((DialogFragment) dialog("SimpleBottomSheetDialogFragment")).dismiss();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(View.VISIBLE, map.playActionButton.getVisibility());
            assertFalse(Sailing.getInstance().isRoute());
        }
    }

    @Test
    public void layersAreDrawnFromSyncedDataAndATapOnAPoiOpensItsDetails() throws Exception {
        // Waits until the water-object, first-area and first-POI layers, built from the synced
        // data, are in the style.
        TestSupport.waitFor(() -> style().getLayer("waterObjects") != null && style().getLayer("areas-0") != null
                && style().getLayer("poi-1") != null);

        // A tap on a synced POI must open the "menu" sheet, and the test waits until its texts
        // include the POI's name.
        tap(new LatLng(53.7985, 21.5745));
        TestSupport.waitFor(() -> dialog("menu") != null && texts(dialog("menu").requireView()).contains("Marina Mikołajki"));
    }

    @Test
    public void aSailorWithoutProIsOfferedItAfterTenSecondsOnTheMap() throws Exception {
        // Once the purchase check exists, the Pro offer must not show at once but must show after
        // ten seconds of main-looper time.
        TestSupport.waitFor(() -> Sailing.getInstance().purchasesCheck != null);
        assertNull(dialog("ProFragment"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(dialog("ProFragment"));
    }

    /** Reports a GPS fix as the location manager does, a second after the previous one. */
    void fix(double lat, double lon, float speed, float bearing) throws InterruptedException {
        // Each fix is stamped one second after the previous one, and the loop sleeps until the
        // wall clock reaches that stamp, so no fix is dated in the future. If the second fix is
        // called 300 ms after the first, it sleeps about 700 ms.
        lastFix = lastFix == 0 ? System.currentTimeMillis() : lastFix + 1000;
        while (System.currentTimeMillis() < lastFix) {
            Thread.sleep(10);
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5f);
        location.setTime(lastFix);
        // The elapsed-realtime stamp is read after the wait, so it advances with the same real
        // time as the fix's clock time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // A second of looper time lets the fragment handle the fix before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger down and up on the map where the point lies, zoomed in there as a user would. */
    void tap(LatLng point) throws InterruptedException {
        // until the POI categories are in, the map's POI query names no layer and so finds any feature, a lake too
        TestSupport.waitFor(() -> !MapFragment.poiCategoriesIds.isEmpty());
        // Centring the camera on the point at zoom 14 puts it on screen, where the projection can
        // turn it into pixels.
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(point).zoom(14).build());
        TestSupport.idle();
        PointF at = map.mapboxMap.getProjection().toScreenLocation(point);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same pixel, 50 ms apart and sharing one down time, make a short tap
        // rather than a drag.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    void stop() {
        map.stopActionButton.performClick();
        // Stopping asks for confirmation. Its confirm button is clicked, and 1.5 s of idling lets
        // the trace be saved.
        dialog("ConfirmBottomSheetDialogFragment").requireView().findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    Style style() {
        return map.mapboxMap.getStyle();
    }

    static String texts(View view) {
        // Depth first: each TextView adds its text followed by "|", and children follow their
        // parent; other views add nothing of their own.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Starts the app again; the prompt about the open trace ends with the text. */
    View restartedPrompt(int text) throws InterruptedException {
        // Replaces the controller and map with a fresh start, so the earlier activity must already
        // be destroyed.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        map = (MapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sail");
        TestSupport.waitFor(() -> dialog("ConfirmBottomSheetDialogFragment") != null);
        View prompt = dialog("ConfirmBottomSheetDialogFragment").requireView();
        // Only the end of the prompt is compared, so the text is matched whatever precedes it.
        assertTrue(((TextView) prompt.findViewById(R.id.confirmTextView)).getText().toString().endsWith(app().getString(text)));
        return prompt;
    }

    DialogFragment dialog(String tag) {
        // Idling first lets pending fragment transactions commit, so a sheet just shown is found;
        // null if no fragment has the tag.
        TestSupport.idle();
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    JSONArray lines() {
        try {
            JSONArray traces = TestSupport.call("history", token).getJSONArray("traces");
            // With no traces an empty array comes back, so a poll keeps waiting. Checked
            // exceptions are wrapped so the method can be used inside lambdas.
            return traces.length() == 0 ? new JSONArray() : TestSupport.call("history_trace", token, "id",
                    traces.getJSONObject(0).getString("id")).getJSONObject("trace").getJSONArray("lines");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static float metres(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    JSONArray history() {
        try {
            return TestSupport.call("history", token).getJSONArray("traces");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call opens its own Realm instance and closes it after counting the objects of the type
     * whose field equals the value.
     */
    static long count(Class<? extends RealmObject> type, String field, int value) {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(type).equalTo(field, value).findAll().size();
        realm.close();
        return count;
    }

    static long waterObjects() {
        Realm realm = Realm.getDefaultInstance();
        long count = realm.where(RMWaterObject.class).findAll().size();
        realm.close();
        return count;
    }
}

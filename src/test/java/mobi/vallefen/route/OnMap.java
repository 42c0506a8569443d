/*
 * Builds the map screen of a signed-in sailor at a simulated GPS position, and offers the gestures
 * and waits that the route tests use on it. open resets the shared Sailing state and
 * MainActivity's timers, grants location permissions, seeds a fix and clears stored route and race
 * points. It then runs the activity to visible and feeds fixes until the app has matched the
 * position to a water object. The other methods feed further fixes, advance the main looper's
 * clock, tap or pan the map, and wait for tagged sheets and for the screens inside them. Every
 * step ends by running the looper, so the callers can assert right after it.
 */
package mobi.vallefen.route;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import io.realm.Realm;
import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMRaceLocation;
import mobi.vallefen.models.realmObjects.RMRoutePoints;
import mobi.vallefen.sail.MapFragment;

/** The map screen of a signed-in sailor at a GPS position, and the gestures the route tests make on it. */
final class OnMap {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * The map screen is the fragment the activity adds under the tag "sail".
     */
    final MapFragment map;

    private OnMap(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail");
    }

    /** Starts the app as after a fresh launch (no session state, every sync due) at the position. */
    static OnMap open(double lat, double lon) throws Exception {
        // Sailing is a singleton that outlives a test. Clearing it, and the water object in
        // particular, lets the loop below see the new position being matched.
        Sailing.getInstance().clearInstance();
        Sailing.getInstance().waterObject = null;
        // With no timer dates left, every sync counts as due on the first tick.
        MainActivity.timers.clear();
        // The permissions are granted before the activity is created, so the map can ask for
        // location as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        // The fix is seeded before the activity exists, so the location manager already has a
        // position when the map subscribes.
        shadowOf(locationManager()).simulateLocation(fix(lat, lon));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Realm realm = Realm.getDefaultInstance(); // no route or race positions left from earlier runs
        // The deletion happens between create and start, so the screen starts without a route or
        // race points.
        realm.beginTransaction();
        realm.delete(RMRoutePoints.class);
        realm.delete(RMRaceLocation.class);
        realm.commitTransaction();
        // The lifecycle calls run in Android's order, ending with visible so the map view is
        // attached and can load its style.
        OnMap on = new OnMap(controller.start().postCreate(null).resume().visible());
        TestSupport.waitFor(() -> on.map.mapboxMap != null && on.map.mapboxMap.getStyle() != null);
        // Feeds the same fix up to 100 times, 50 ms apart, about five seconds in all, until the
        // app names the water the sailor is on. The assertion below fails the test if it never
        // does.
        for (int i = 0; i < 100 && Sailing.getInstance().waterObject == null; i++) {
            on.moveTo(lat, lon);
            Thread.sleep(50);
        }
        assertNotNull("on the water", Sailing.getInstance().waterObject);
        // The sailor zooms in on the position (the map stand-in has no pinch gesture).
        on.map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(12).build());
        // Runs the looper so the new camera is applied before a caller projects points to the
        // screen.
        TestSupport.idle();
        return on;
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS fix 5 m accurate and stamped with the current wall clock and elapsed time, so
     * it is taken as a fresh fix.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A new GPS fix, a second after the last (the location manager hands on one a second). */
    void moveTo(double lat, double lon) {
        // The clock is advanced by a second before the fix, so consecutive fixes are a second
        // apart.
        tick();
        shadowOf(locationManager()).simulateLocation(fix(lat, lon));
        TestSupport.idle();
    }

    /** A second passes on the main looper's clock (MainActivity's timers run due syncs). */
    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger tap on the map where the point is drawn. */
    void tap(LatLng point) throws InterruptedException {
        // until the POI categories are in, the map's POI query names no layer and so finds any feature, a lake too
        TestSupport.waitFor(() -> !MapFragment.poiCategoriesIds.isEmpty());
        // Turns the geographic point into screen pixels with the current camera, so the tap lands
        // where the point is drawn.
        PointF at = map.mapboxMap.getProjection().toScreenLocation(point);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same pixel, 50 ms apart and with no move between them, which the
        // map takes as a tap.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        TestSupport.idle();
    }

    /** The user pans a map until the point is under its centre. */
    static void panTo(MapboxMap mapboxMap, LatLng point) {
        // Only the target is set, so the zoom stays as it was.
        mapboxMap.setCameraPosition(new CameraPosition.Builder().target(point).build());
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown(String tag) throws InterruptedException {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Waits until the tagged fragment both exists and has a view. The unchecked cast means a
        // wrong type only fails where the caller uses it.
        TestSupport.waitFor(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
        return (T) fm.findFragmentByTag(tag);
    }

    /** The screen a sheet hosts in its menuFrameLayout. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T child(Fragment sheet, Class<T> type) throws InterruptedException {
        // A sheet swaps screens in its frame, so this waits until the frame's current fragment is
        // of the requested type and has a view, which keeps an earlier screen from being returned.
        TestSupport.waitFor(() -> type.isInstance(current(sheet)) && current(sheet).getView() != null);
        return (T) current(sheet);
    }

    private static Fragment current(Fragment sheet) {
        return sheet.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    static void click(Fragment fragment, int id) {
        View view = fragment.requireView().findViewById(id);
        // A hidden view fails the test here, instead of being clicked without effect.
        assertTrue("shown", view.isShown());
        view.performClick();
        TestSupport.idle();
    }

    void close() {
        // Runs the lifecycle down in reverse order, so the next test's open starts with no
        // activity left.
        controller.pause().stop().destroy();
        TestSupport.idle();
    }
}

/*
 * Checks the home-port flow on the map: setting a home by tapping the map, then showing,
 * following, editing and deleting it from the home sheet. A home port lives in shared preferences
 * as latitude and longitude strings, and the map draws it on a "homeLocation" style layer. Tapping
 * the home point opens the home sheet while a home exists, and the generic map-tap sheet once it
 * is gone.
 */
package mobi.vallefen.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.HomeFragment;
import mobi.vallefen.sail.LocationPickerFragment;

@RunWith(RobolectricTestRunner.class)
public class HomePortTest {
    /**
     * The home port used by every test. openWithHome writes the same coordinates as strings.
     */
    static final LatLng HOME = new LatLng(53.74, 21.715);
    OnMap on;

    @After
    public void close() {
        if (on != null) on.close();
    }

    /** Signs in with a home port stored as the app keeps it, and opens the map on Śniardwy. */
    void openWithHome() throws Exception {
        TestSupport.signIn("Ola");
        // The home port is stored as strings, the way the app reads it back in setHomePort, so the
        // map draws it without going through the tap sheet.
        TestSupport.prefs().edit().putString("homeLat", "53.74").putString("homeLon", "21.715").apply();
        on = OnMap.open(53.745, 21.70);
        TestSupport.waitFor(() -> on.map.mapboxMap.getStyle().getLayer("homeLocation") != null);
    }

    @Test
    public void setHomePort() throws Exception {
        TestSupport.signIn("Ola");
        on = OnMap.open(53.745, 21.70);
        // No home port is stored yet, so the tap opens the generic map-tap sheet. That sheet
        // offers the home option.
        on.tap(HOME);
        Fragment sheet = on.shown("MapTapBottomSheetDialogFragment");
        OnMap.click(sheet, R.id.dialogHomeConstraintLayout);

        // The preference holds a string, which is parsed back and compared with a tolerance of one
        // millionth of a degree.
        assertEquals(53.74, Double.parseDouble(TestSupport.prefs().getString("homeLat", "")), 1e-6);
        assertEquals(21.715, Double.parseDouble(TestSupport.prefs().getString("homeLon", "")), 1e-6);
        TestSupport.waitFor(() -> on.map.mapboxMap.getStyle().getLayer("homeLocation") != null);
    }

    @Test
    public void goToHomePort() throws Exception {
        openWithHome();
        on.tap(HOME);
        HomeFragment home = OnMap.child(on.shown("HomeBottomSheetDialogFragment"), HomeFragment.class);
        // The coordinates are shown with five decimals each, for example 53.74 as "53.74000".
        assertEquals("53.74000, 21.71500", ((TextView) home.requireView().findViewById(R.id.homeLocationTextView)).getText().toString());
        OnMap.click(home, R.id.goHomeButton);

        TestSupport.waitFor(() -> Sailing.getInstance().isRoute());
        // Index 1 of the route is the home port. The route runs from the current position to home.
        assertEquals(HOME.getLatitude(), Sailing.getInstance().routePoints.get(1).getLatitude(), 1e-6);
        // The label is checked only after two fixes at the same spot. From 53.745/21.70 to
        // 53.74/21.715 is about 0.56 km north–south and 0.99 km east–west, roughly 1.13 km in all,
        // shown as "1.1 km".
        on.moveTo(53.745, 21.70);
        on.moveTo(53.745, 21.70);
        assertEquals(View.VISIBLE, on.map.toDestTextView.getVisibility());
        assertEquals("1.1 km", on.map.toDestTextView.getText().toString());
    }

    @Test
    public void editHomePort() throws Exception {
        openWithHome();
        on.tap(HOME);
        Fragment sheet = on.shown("HomeBottomSheetDialogFragment");
        OnMap.click(OnMap.child(sheet, HomeFragment.class), R.id.editHomeButton);
        LocationPickerFragment picker = OnMap.child(sheet, LocationPickerFragment.class);
        TestSupport.waitFor(() -> picker.mapboxMap != null && picker.mapboxMap.getStyle() != null);
        // The picker opens centred on the stored home, so panning it moves the home from there.
        assertEquals(53.74, picker.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        OnMap.panTo(picker.mapboxMap, new LatLng(53.73, 21.76));
        OnMap.click(picker, R.id.setButton);

        HomeFragment home = OnMap.child(sheet, HomeFragment.class);
        assertEquals("53.73000, 21.76000", ((TextView) home.requireView().findViewById(R.id.homeLocationTextView)).getText().toString());
        assertEquals(53.73, Double.parseDouble(TestSupport.prefs().getString("homeLat", "")), 1e-6);
        assertEquals(21.76, Double.parseDouble(TestSupport.prefs().getString("homeLon", "")), 1e-6);
    }

    @Test
    public void deleteHomePort() throws Exception {
        openWithHome();
        on.tap(HOME);
        OnMap.click(OnMap.child(on.shown("HomeBottomSheetDialogFragment"), HomeFragment.class), R.id.deleteHomeButton);

        // Deleting clears the preference, the in-memory home in Sailing and the drawn layer.
        assertFalse(TestSupport.prefs().contains("homeLat"));
        assertNull(Sailing.getInstance().homeLocation);
        TestSupport.waitFor(() -> on.map.mapboxMap.getStyle().getLayer("homeLocation") == null);
        // With no home left, the same tap falls through to the generic map-tap sheet.
        on.tap(HOME);
        assertNotNull(on.shown("MapTapBottomSheetDialogFragment"));
    }
}

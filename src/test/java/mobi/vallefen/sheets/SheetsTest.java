/*
 * Robolectric tests that drive MainActivity's map fragment through its bottom sheets and then
 * check the result both on screen and on the backend, which is read with TestSupport.call. Each
 * test calls openMap first, which fills the controller, activity, map and token fields that the
 * other helpers read. The helpers tap the map through its projection, look sheets up by fragment
 * tag, and look their content up in the child fragment manager. Because Sailing's lists, Realm and
 * the timer dates outlive a single test, the tests clear them or undo their backend changes before
 * finishing.
 */
package mobi.vallefen.sheets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.Entry;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Property;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.menu.ProFragment;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMEmergencyCall;
import mobi.vallefen.sail.MapFragment;
import mobi.vallefen.sail.WeatherFragment;

/** The map's sheets: weather, safety, notes and danger areas added to the map, and the layers menu. */
@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    /** A point on Śniardwy (a water object of the backend's data) away from its regatta, signs and areas. */
    static final double WATER_LAT = 53.73, WATER_LON = 21.80;

    /**
     * Built by openMap; stays null when a test fails before the activity exists, which is why
     * close checks it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MapFragment map;
    /**
     * Session of the user that openMap signs in; areas() and the backend checks in the tests read
     * with it.
     */
    String token;

    @After
    public void close() {
        // Skips teardown when openMap threw before building the activity.
        if (controller != null) {
            // Walks the activity down the lifecycle in order, so its fragments and the map stop
            // before the next test builds a new one.
            controller.pause().stop().destroy();
        }
    }

    /** Signs a new user in (buying PRO first if asked) and opens the map with location granted. */
    void openMap(String name, boolean pro) throws Exception {
        token = TestSupport.signIn(name);
        if (pro) {
            TestSupport.buyPro(token);
        }
        // Permissions are granted before the activity is built, so the map already has location
        // access when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The purchases timer is reset here, and the wait below needs purchasesCheck to be set and
        // isPro to equal the pro flag. A PRO state left over from an earlier user therefore can't
        // satisfy it.
        MainActivity.updateTimerDate("purchases", null);
        // notes, areas and reports an earlier test's map saw stay in memory until the next sync
        Sailing.getInstance().userNotes.clear();
        Sailing.getInstance().userDangerAreas.clear();
        Sailing.getInstance().userReports.clear();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The map fragment is found under its "sail" tag, so any later casts and field reads
        // depend on that tag.
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail");
        // Blocks until the style has loaded, because layer lookups and rendered-feature queries on
        // the map need it.
        TestSupport.waitFor(() -> map.mapReady && map.mapboxMap.getStyle() != null
                && Sailing.getInstance().purchasesCheck != null && Sailing.getInstance().isPro == pro);
    }

    /**
     * A fix with zero speed.
     */
    void locate(double lat, double lon) {
        locate(lat, lon, 0);
    }

    /** A GPS fix at the point, as the location manager hands it to the map. */
    void locate(double lat, double lon, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy is 5 m. Both the wall clock and the elapsed-realtime clock are stamped with the
        // current time.
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the queued main-thread work, so the map has handled the fix when this returns.
        TestSupport.idle();
    }

    /** A finger tap on the map at the point. */
    void tap(double lat, double lon) throws InterruptedException {
        // until the POI categories are in, the map's POI query names no layer and so finds any feature, a lake too
        TestSupport.waitFor(() -> !MapFragment.poiCategoriesIds.isEmpty());
        // The pixel position depends on the current camera, so callers set the camera first when
        // it matters.
        PointF p = map.mapboxMap.getProjection().toScreenLocation(new LatLng(lat, lon));
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same pixel, 50 ms apart, make a single tap rather than a drag or
        // a long press.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        TestSupport.idle();
    }

    /**
     * Returns null when no fragment has the tag. A wrong T only fails at the caller's cast.
     */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T sheet(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T child(Fragment parent) {
        // Every sheet here hosts its content fragment in menuFrameLayout; the result is null until
        // that content is attached.
        return (T) parent.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The map's feature of the layer at the point, if any. */
    Feature onMap(String layer, double lat, double lon) {
        PointF p = map.mapboxMap.getProjection().toScreenLocation(new LatLng(lat, lon));
        // A 2×2-pixel box around the point, limited to one layer. Only the first feature found is
        // returned.
        List<Feature> found = map.mapboxMap.queryRenderedFeatures(new RectF(p.x - 1, p.y - 1, p.x + 1, p.y + 1), layer);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The note the map shows at the test point, if any. */
    String noteOnMap() {
        Feature note = onMap("user-notes", WATER_LAT, WATER_LON);
        // Null both when no note is rendered there and when the feature has no "note" property.
        return note == null ? null : note.getStringProperty("note");
    }

    String alert() {
        // Needs a SimpleBottomSheetDialogFragment to be showing; otherwise sheet returns null and
        // the cast-and-call fails.
        return text(((DialogFragment) sheet("SimpleBottomSheetDialogFragment")).requireView(), R.id.basicAlertTextView);
    }

    /** Taps the map at the point (zoomed in) and chooses "add to map": the add sheet. */
    DialogFragment addSheet(double lat, double lon) throws InterruptedException {
        // Centres the camera on the point at zoom 14 before tapping, so the tap lands on the
        // point.
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(14).build());
        TestSupport.idle();
        tap(lat, lon);
        // The tap sheet opens asynchronously, so the test polls for it instead of reading it right
        // after idle.
        TestSupport.waitFor(() -> sheet("MapTapBottomSheetDialogFragment") != null);
        ((DialogFragment) sheet("MapTapBottomSheetDialogFragment")).requireView().findViewById(R.id.dialogAddToMapConstraintLayout).performClick();
        TestSupport.idle();
        // Null if "add to map" did not open the add sheet.
        return sheet("MapAddBottomSheetDialogFragment");
    }

    /** The add sheet's form behind the tile. */
    Fragment form(DialogFragment add, int tile) {
        // Clicking a tile replaces the add sheet's child with that tile's form, so the child is
        // looked up again after idle.
        child(add).requireView().findViewById(tile).performClick();
        TestSupport.idle();
        return child(add);
    }

    /** The danger areas the backend lists for the user. */
    List<JSONObject> areas() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Each call fetches fresh data from the backend; nothing is cached between calls.
        JSONArray areas = TestSupport.call("user_driven_data", token).getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            list.add(areas.getJSONObject(i));
        }
        return list;
    }

    @Test
    public void weatherSheetDrawsTheHourlyForecastOfTheUsersPlace() throws Exception {
        openMap("Weather", true);
        // The user's fix; the backend call below asks for the forecast at the same point.
        locate(53.80, 21.57);
        map.weatherRelativeLayout.performClick();
        TestSupport.idle();
        DialogFragment sheet = sheet("WeatherBottomSheetDialogFragment");
        // The forecast arrives asynchronously, and the chart data is null until it has been drawn.
        TestSupport.waitFor(() -> child(sheet) != null && ((WeatherFragment) child(sheet)).temperatureLineChart.getData() != null);
        WeatherFragment weather = child(sheet);

        // The backend's own forecast for that point, read as x = latitude and y = longitude, is
        // the expected data.
        JSONArray hours = TestSupport.call("weather", token, "x", "53.8", "y", "21.57").getJSONObject("weather").getJSONArray("3");
        List<Entry> temperatures = weather.temperatureLineChart.getData().getDataSets().get(0).getValues();
        List<? extends Entry> winds = weather.windBarChart.getData().getDataSets().get(0).getValues();
        // The chart has one point per hour in the list.
        assertEquals(hours.length(), temperatures.size());
        for (int i = 0; i < hours.length(); i++) {
            JSONObject hour = hours.getJSONObject(i);
            // The backend sends whole tenths, so a temperature of 215 must be drawn as 21.5.
            assertEquals(hour.getInt("temperature") / 10f, temperatures.get(i).getY(), 0.001);
            assertEquals(hour.getInt("wind") / 10f, winds.get(i).getY(), 0.001);
        }
        assertEquals("Clear sky", weather.weatherDescriptionTextView.getText().toString());
        assertEquals("Mikołajki", weather.actualCityTextView.getText().toString());
        // the hour's icon comes by its own request: it is let in here, not in the next test
        TestSupport.waitFor(() -> weather.actualImageView.getDrawable() != null);
    }

    @Test
    public void emergencyCallIsConfirmedThenStoredSentAndDialed() throws Exception {
        openMap("Safety", false);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The table is emptied inside a transaction, so the assertions below count only this
        // test's call.
        realm.where(RMEmergencyCall.class).findAll().deleteAllFromRealm(); // an earlier test's call would be extended
        realm.commitTransaction();
        // Every poll sends a new fix, until the map has resolved the water object under the point.
        TestSupport.waitFor(() -> {
            locate(WATER_LAT, WATER_LON);
            return Sailing.getInstance().waterObject != null;
        });
        map.safetyActionButton.performClick();
        TestSupport.idle();
        View safety = ((DialogFragment) sheet("SafetyBottomSheetDialogFragment")).requireView();
        // Coordinates are shown to six decimals, so 53.73 reads as "53.730000".
        assertEquals("53.730000", text(safety, R.id.safetyLatitudeTextView));
        assertEquals("21.800000", text(safety, R.id.safetyLongitudeTextView));
        assertEquals("Śniardwy", text(safety, R.id.safetyLocationWOTextView));

        safety.findViewById(R.id.safetyCallButton).performClick();
        TestSupport.idle();
        // Before the confirmation nothing has been stored or dialed, so the call button on its own
        // only asks for confirmation.
        assertEquals(0, realm.where(RMEmergencyCall.class).findAll().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((DialogFragment) sheet("ConfirmBottomSheetDialogFragment")).requireView().findViewById(R.id.confirmButton).performClick();
        TestSupport.idle();

        // Confirming both starts the dialer and stores the call.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number dialed is the one in the string resource, as a tel: data string.
        assertEquals(activity.getString(R.string.safety_modal_call_tel), dial.getDataString());
        RMEmergencyCall call = realm.where(RMEmergencyCall.class).findAll().first();
        assertEquals(WATER_LAT, call.realmGet$latitude(), 1e-9);
        // Waits until the call has been sent and the server's id has been written back to the
        // Realm object.
        TestSupport.waitFor(() -> call.synced && call.realmGet$id() != null);
        JSONObject sent = TestSupport.call("emergency_get", token).getJSONObject("emergency");
        // The emergency the server returns for this user is the same call the phone stored.
        assertEquals((int) call.realmGet$id(), sent.getInt("id"));
        assertEquals(WATER_LAT, sent.getDouble("latitude"), 1e-9);
        assertEquals(WATER_LON, sent.getDouble("longitude"), 1e-9);

        // the call ends on the phone and on the server, or later tests' maps would show it at their test point
        realm.beginTransaction();
        // Local copy first; the backend call below then ends the call on the server with the sent
        // id and point.
        realm.where(RMEmergencyCall.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        TestSupport.call("emergency_call", token, "id", String.valueOf(sent.getInt("id")), "x", String.valueOf(WATER_LAT),
                "y", String.valueOf(WATER_LON), "s", "60", "se", "1");
    }

    @Test
    public void noteAddedAtATappedPointShowsOnTheMapAndIsEditedAndDeleted() throws Exception {
        openMap("Notes", false);
        // The point is on the water and clear of other features, so the tap opens the tap sheet
        // and not a feature sheet.
        DialogFragment add = addSheet(WATER_LAT, WATER_LON);
        Fragment note = form(add, R.id.noteConstraintLayout);
        ((EditText) note.requireView().findViewById(R.id.infoDescEditText)).setText("Shallow by the reeds");
        note.requireView().findViewById(R.id.addButton).performClick();
        // Saving closes the add sheet, and that is the signal that the save has been done.
        TestSupport.waitFor(() -> !add.isAdded());

        JSONArray notes = TestSupport.call("user_driven_data", token).getJSONArray("notes");
        // The user is new, so there is exactly one note.
        assertEquals(1, notes.length());
        assertEquals("Shallow by the reeds", notes.getJSONObject(0).getString("note"));
        // The map layer updates separately from the backend save, so the test polls for it.
        TestSupport.waitFor(() -> "Shallow by the reeds".equals(noteOnMap()));
        // Tapping the rendered note opens the note sheet instead of the tap sheet.
        tap(WATER_LAT, WATER_LON);
        DialogFragment shown = sheet("MapNoteBottomSheetDialogFragment");
        assertEquals("Shallow by the reeds", text(shown.requireView(), R.id.descriptionAlertTextView));

        // Edit reopens the add sheet with the note's form already filled in.
        shown.requireView().findViewById(R.id.editButton).performClick();
        TestSupport.idle();
        DialogFragment edit = sheet("MapAddBottomSheetDialogFragment");
        View form = child(edit).requireView();
        assertEquals("Shallow by the reeds", text(form, R.id.infoDescEditText));
        ((EditText) form.findViewById(R.id.infoDescEditText)).setText("Shallow, keep east");
        form.findViewById(R.id.addButton).performClick();
        TestSupport.waitFor(() -> !edit.isAdded());
        // An edit changes the existing note rather than adding a second one, since index 0 holds
        // the new text.
        assertEquals("Shallow, keep east", TestSupport.call("user_driven_data", token).getJSONArray("notes").getJSONObject(0).getString("note"));

        TestSupport.waitFor(() -> "Shallow, keep east".equals(noteOnMap()));
        tap(WATER_LAT, WATER_LON);
        ((DialogFragment) sheet("MapNoteBottomSheetDialogFragment")).requireView().findViewById(R.id.editButton).performClick();
        TestSupport.idle();
        DialogFragment delete = sheet("MapAddBottomSheetDialogFragment");
        MaterialToolbar toolbar = child(delete).requireView().findViewById(R.id.materialToolbar);
        // Delete comes from the form's toolbar menu and asks for confirmation before doing
        // anything.
        toolbar.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        TestSupport.idle();
        ((DialogFragment) sheet("ConfirmBottomSheetDialogFragment")).requireView().findViewById(R.id.confirmButton).performClick();
        TestSupport.waitFor(() -> !delete.isAdded());
        assertEquals(0, TestSupport.call("user_driven_data", token).getJSONArray("notes").length());
        // The note has left the rendered layer too, not only the backend.
        TestSupport.waitFor(() -> noteOnMap() == null);
    }

    @Test
    public void weatherWithoutAFixAsksForOneAndRetriesOnceThereIsOne() throws Exception {
        // No locate call, so the sheet opens without a fix.
        openMap("Weather", true);
        map.weatherRelativeLayout.performClick();
        TestSupport.idle();
        WeatherFragment weather = child(sheet("WeatherBottomSheetDialogFragment"));
        // With no fix the sheet shows its no-data error header instead of the charts.
        assertEquals(activity.getString(R.string.map_weather_no_data_2), text(weather.rootView, R.id.errorHeaderTextView));

        locate(53.80, 21.57);
        // The refresh button repeats the request with the fix that has now arrived.
        weather.rootView.findViewById(R.id.errorRefreshButton).performClick();
        TestSupport.waitFor(() -> weather.temperatureLineChart.getData() != null);
        // Once data loads, the error panel is hidden.
        assertEquals(View.GONE, weather.rootView.findViewById(R.id.errorConstraintLayout).getVisibility());
        assertEquals("Mikołajki", weather.actualCityTextView.getText().toString());
        // the hour's icon comes by its own request: it is let in here, not in the next test
        TestSupport.waitFor(() -> weather.actualImageView.getDrawable() != null);
    }

    @Test
    public void withoutProWeatherAndSatelliteLeadToThePro() throws Exception {
        openMap("Free", false);
        map.weatherRelativeLayout.performClick();
        TestSupport.idle();
        // Without PRO the weather button opens no weather sheet and opens the PRO sheet instead.
        assertNull(sheet("WeatherBottomSheetDialogFragment"));
        DialogFragment pro = sheet("ProFragment");
        assertTrue(child(pro) instanceof ProFragment);
        pro.dismiss();
        TestSupport.idle();

        // The layers sheet opens normally for a free user; only choosing satellite leads to PRO.
        activity.findViewById(R.id.layersImageButton).performClick();
        TestSupport.idle();
        DialogFragment layers = sheet("layers_map");
        assertNull(sheet("ProFragment"));
        layers.requireView().findViewById(R.id.satelliteConstraintLayout).performClick();
        TestSupport.idle();
        // Choosing satellite closes the layers sheet, opens PRO and leaves isOrto false.
        assertNull(sheet("layers_map"));
        assertTrue(child(sheet("ProFragment")) instanceof ProFragment);
        assertEquals(false, Sailing.getInstance().isOrto);
    }

    @Test
    public void layersWithProSwitchToSatelliteAndUnitsChangeTheSpeedShown() throws Exception {
        openMap("Pro", true);
        // Waits for the satellite layer to exist in the style before switching to it.
        TestSupport.waitFor(() -> map.mapboxMap.getStyle().getLayer("ortoLayer") != null);
        activity.findViewById(R.id.layersImageButton).performClick();
        TestSupport.idle();
        View layers = ((DialogFragment) sheet("layers_map")).requireView();
        // With PRO the upsell panel in the layers sheet is hidden.
        assertEquals(View.GONE, layers.findViewById(R.id.proConstraintLayout).getVisibility());
        layers.findViewById(R.id.satelliteConstraintLayout).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, layers.findViewById(R.id.satelliteSelectedImageView).getVisibility());
        // Choosing satellite makes the ortoLayer visible in the map style.
        assertEquals(Property.VISIBLE, map.mapboxMap.getStyle().getLayer("ortoLayer").getVisibility().value);

        ((TabLayout) layers.findViewById(R.id.unitsTabLayout)).getTabAt(1).select();
        layers.findViewById(R.id.closeButton).performClick();
        TestSupport.idle();
        // setSpeed is in metres per second, so 5 m/s × 3.6 gives the 18 km/h expected below.
        locate(WATER_LAT, WATER_LON, 5);
        assertEquals("18", map.speedTextView.getText().toString());
        assertEquals("km/h", map.speedUnitTextView.getText().toString());
    }

    @Test
    public void dangerAreaFormRefusesABlankTextAndAPointOffWater() throws Exception {
        openMap("Danger", false);
        // A point on land; the form still opens, and the point is only checked when the form is
        // saved.
        Fragment form = form(addSheet(53.90, 21.40), R.id.dangerAreaConstraintLayout); // on land
        EditText description = form.requireView().findViewById(R.id.infoDescEditText);
        form.requireView().findViewById(R.id.addButton).performClick();
        TestSupport.idle();
        // A blank description gives no alert; the field's hint stays as the prompt.
        assertEquals(activity.getString(R.string.danger_area_info_hint), description.getHint().toString());
        assertNull(sheet("SimpleBottomSheetDialogFragment"));

        description.setText("Rocks");
        form.requireView().findViewById(R.id.addButton).performClick();
        TestSupport.waitFor(() -> sheet("SimpleBottomSheetDialogFragment") != null);
        // With text, the point off water is refused with an alert and the form stays open.
        assertEquals(activity.getString(R.string.danger_error_not_wo), alert());
        assertTrue(form.isAdded());
        // None of the areas listed is the user's own, so nothing was saved.
        for (JSONObject area : areas()) {
            assertEquals(false, area.getBoolean("me"));
        }
    }

    @Test
    public void anotherUsersDangerAreaIsConfirmedByVote() throws Exception {
        String other = TestSupport.newAccount("Other");
        // The other account creates the area through the backend, with x = latitude, y = longitude
        // and a 500 radius.
        int id = TestSupport.call("add_area", other, "x", "53.74", "y", "21.79", "radius", "500", "description", "Wreck")
                .getJSONArray("areas").getJSONObject(0).getInt("id");
        // Clearing the timer date lets the first timer tick run the user-driven data sync.
        MainActivity.updateTimerDate("userDrivenData", null);
        openMap("Voter", false);
        // This helper takes longitude first, then latitude and zoom.
        map.animateCameraToLocation(21.79, 53.74, 14.0);
        TestSupport.waitFor(() -> {
            // the area comes with the user-driven data sync that MainActivity's timer starts on its next tick
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return onMap("user-danger-areas", 53.74, 21.79) != null;
        });
        tap(53.74, 21.79);
        TestSupport.waitFor(() -> sheet("MapDangerAreaBottomSheetDialogFragment") != null);
        View shown = ((DialogFragment) sheet("MapDangerAreaBottomSheetDialogFragment")).requireView();
        assertEquals("Wreck", text(shown, R.id.dialogTitleTextView));
        // The area belongs to another user, so the edit controls are hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.editConstraintLayout).getVisibility());
        shown.findViewById(R.id.confirmButton).performClick();
        TestSupport.waitFor(() -> sheet("SimpleBottomSheetDialogFragment") != null);
        assertEquals(activity.getString(R.string.danger_confirmed), alert());
        JSONObject area = null;
        for (JSONObject a : areas()) {
            // Keeps only the area with the new id; the assertions fail if it is missing.
            area = a.getInt("id") == id ? a : area;
        }
        // The vote counts once, and the user can't vote on the area again.
        assertEquals(1, area.getInt("yes"));
        assertEquals(false, area.getBoolean("canVote"));
        // The area is deleted so that later tests' maps don't show it near their points.
        TestSupport.call("delete_area", other, "id", String.valueOf(id));
    }

    @Test
    public void reportSheetKeepsItsReportWhenTheScreenIsRecreated() throws Exception {
        openMap("Reports", false);
        // A report made through the add sheet's info tile.
        View report = form(addSheet(WATER_LAT, WATER_LON), R.id.infoConstraintLayout).requireView();
        ((EditText) report.findViewById(R.id.infoDescEditText)).setText("Broken jetty");
        report.findViewById(R.id.addButton).performClick();
        // Waits for the report to show on the map's user-reports layer.
        TestSupport.waitFor(() -> onMap("user-reports", WATER_LAT, WATER_LON) != null);
        // The tap opens the report sheet before the recreation.
        tap(WATER_LAT, WATER_LON);
        controller.recreate(); // e.g. the phone turned
        // The old activity is destroyed, so activity is read again and sheets are looked up in the
        // new fragment manager.
        activity = controller.get();
        TestSupport.idle();

        View shown = ((DialogFragment) sheet("MapReportBottomSheetDialogFragment")).requireView();
        // The restored sheet still shows the report's text.
        assertEquals("Broken jetty", text(shown, R.id.descriptionAlertTextView));
    }

    @Test
    public void addSheetKeepsItsPointWhenTheScreenIsRecreated() throws Exception {
        openMap("Turn", false);
        // Leaves the add sheet open, with no form chosen yet.
        addSheet(WATER_LAT, WATER_LON);
        Thread.sleep(1500); // the map's one-second retries from its start post their work to it first
        TestSupport.idle();
        controller.recreate(); // e.g. the phone turned
        activity = controller.get();
        TestSupport.idle();

        // The add sheet has been restored after the recreation and still works.
        DialogFragment add = sheet("MapAddBottomSheetDialogFragment");
        View form = form(add, R.id.noteConstraintLayout).requireView();
        ((EditText) form.findViewById(R.id.infoDescEditText)).setText("Buoy missing");
        form.findViewById(R.id.addButton).performClick();
        TestSupport.waitFor(() -> !add.isAdded());
        JSONObject note = TestSupport.call("user_driven_data", token).getJSONArray("notes").getJSONObject(0);
        // The note is saved at the point tapped before the recreation, so the sheet kept its point
        // through it.
        assertEquals(WATER_LAT, note.getDouble("latitude"), 1e-9);
        assertEquals(WATER_LON, note.getDouble("longitude"), 1e-9);
    }
}

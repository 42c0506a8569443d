package mobi.vallefen.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.alerts.SimpleBottomSheetDialogFragment;
import mobi.vallefen.messages.MessagesUserFragment;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MapFragment;
import mobi.vallefen.sail.UsersFragment;

/** Other sailors: the users list with its item sheet, and a user's sheet opened from a boat on the map. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest extends ListsTest {
    /**
     * The base position for each test's boat; boatOnTheMap shifts only the latitude.
     */
    static final double BOAT_LAT = 53.95, BOAT_LON = 21.70;
    /** Each test's boat lies further north, away from the boats that earlier tests left on the water. */
    static int boats;
    /**
     * Set by boatOnTheMap and read by tapBoat and the camera check, so boatOnTheMap must run
     * first.
     */
    double boatLat;

    @Test
    public void usersListFavouritesAndWritesToASailor() throws Exception {
        openMap("Lists");
        // The nanoTime suffix keeps the name unique on the shared backend, so the search returns
        // exactly one row.
        String other = "Zefir" + System.nanoTime();
        TestSupport.newAccount(other);
        UsersFragment users = openList(R.id.usersConstraintLayout);
        menu(users, R.id.menu_search);
        ((EditText) users.requireView().findViewById(R.id.searchEditText)).setText(other);
        RecyclerView list = users.listRecyclerView;
        TestSupport.waitFor(() -> names(list, R.id.userNameTextView).equals(List.of(other)));

        row(list, R.id.userNameTextView, other).findViewById(R.id.userFavImageView).performClick();
        // Waits until the heart icon's drawable has switched to the closed heart, that is, until
        // the app has applied the favourite.
        TestSupport.waitFor(() -> shadowOf(((ImageView) rows(list).get(0).findViewById(R.id.userFavImageView)).getDrawable())
                .getCreatedFromResId() == R.drawable.heart_big_closed);
        // Checked directly on the backend with the signed-in token, so the favourite was stored
        // and not only drawn.
        assertEquals(1, TestSupport.call("users", token, "group", "1", "search", other).getJSONArray("users").length());

        row(list, R.id.userNameTextView, other).findViewById(R.id.userWrapperConstraintLayout).performClick();
        TestSupport.waitFor(() -> sheet("UserItemBottomSheetDialogFragment") != null
                && sheet("UserItemBottomSheetDialogFragment").getView() != null);
        View item = sheet("UserItemBottomSheetDialogFragment").requireView();
        assertEquals(other, text(item, R.id.userItemHeaderTextView));
        assertEquals("no position, no place on the map", View.GONE, item.findViewById(R.id.userItemOnMapConstraintLayout).getVisibility());
        item.findViewById(R.id.userItemWriteConstraintLayout).performClick();
        TestSupport.waitFor(() -> top() instanceof MessagesUserFragment);
        // Choosing to write also dismisses the item sheet.
        assertEquals(null, sheet("UserItemBottomSheetDialogFragment"));
    }

    @Test
    public void userItemSheetKeepsItsSailorWhenTheScreenIsRecreated() throws Exception {
        openMap("Lists");
        String name = "Halny" + System.nanoTime();
        boatOnTheMap(name);
        UsersFragment users = openList(R.id.usersConstraintLayout);
        menu(users, R.id.menu_search);
        ((EditText) users.requireView().findViewById(R.id.searchEditText)).setText(name);
        TestSupport.waitFor(() -> names(users.listRecyclerView, R.id.userNameTextView).equals(List.of(name)));
        row(users.listRecyclerView, R.id.userNameTextView, name).findViewById(R.id.userWrapperConstraintLayout).performClick();
        TestSupport.waitFor(() -> sheet("UserItemBottomSheetDialogFragment") != null);
        controller.recreate(); // e.g. the phone turned
        // The recreated activity is a new object, so the field is refreshed before sheets are
        // looked up through it.
        activity = controller.get();
        TestSupport.idle();

        View item = sheet("UserItemBottomSheetDialogFragment").requireView();
        assertEquals(name, text(item, R.id.userItemHeaderTextView));
        item.findViewById(R.id.userItemOnMapConstraintLayout).performClick();
        TestSupport.idle();
        // The map fragment is found in the new activity by its tag "sail"; its camera target must
        // match the boat to within 1e-6 degrees.
        LatLng target = ((MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail")).mapboxMap.getCameraPosition().target;
        assertEquals(boatLat, target.getLatitude(), 1e-6);
        assertEquals(BOAT_LON, target.getLongitude(), 1e-6);
    }

    /** Another sailor on the water, seen by the map's locations syncs (every few a full one); returns the sailor's id. */
    int boatOnTheMap(String name) throws Exception {
        String other = TestSupport.newAccount(name);
        // Post-increment: the third call in a JVM uses boats 2, so the boat lies at 53.95 + 0.02 =
        // 53.97.
        boatLat = BOAT_LAT + 0.01 * boats++;
        TestSupport.call("location", other, "x", String.valueOf(boatLat), "y", String.valueOf(BOAT_LON));
        // The search uses the signed-in user's token, and the unique name makes the first hit this
        // sailor.
        int id = TestSupport.call("users", token, "search", name).getJSONArray("users").getJSONObject(0).getInt("idUser");
        // Up to 40 rounds, each stopping once Sailing holds the sailor. A round calls
        // updateTimerDate for "location", advances the looper's clock a second, then idles it ten
        // times between 20 ms sleeps so the request thread's answers can land.
        for (int i = 0; i < 40 && Sailing.getInstance().users.stream().noneMatch(u -> u.id == id); i++) {
            MainActivity.updateTimerDate("location", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int j = 0; j < 10; j++) {
                Thread.sleep(20);
                TestSupport.idle();
            }
        }
        // Also waits for the map style to have a "users" source before any test taps the map.
        TestSupport.waitFor(() -> map.mapboxMap.getStyle().getSource("users") != null);
        return id;
    }

    /** Pans the map to the boat and taps it; returns the sheet's UserFragment. */
    Fragment tapBoat() throws InterruptedException {
        // Centres the camera on the boat at zoom 14; the boat's screen point is then read back
        // from the projection.
        map.mapboxMap.setCameraPosition(new CameraPosition.Builder().target(new LatLng(boatLat, BOAT_LON)).zoom(14).build());
        PointF p = map.mapboxMap.getProjection().toScreenLocation(new LatLng(boatLat, BOAT_LON));
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point make a single tap.
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        TestSupport.waitFor(() -> child("UserBottomSheetDialogFragment") != null && child("UserBottomSheetDialogFragment").getView() != null);
        return child("UserBottomSheetDialogFragment");
    }

    Fragment child(String tag) {
        DialogFragment sheet = sheet(tag);
        // Returns null while the sheet is missing or not yet added, so waitFor can poll it.
        // Otherwise it returns whatever fragment currently fills the sheet's menuFrameLayout.
        return sheet == null || !sheet.isAdded() ? null : sheet.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    @Test
    public void boatTappedOnTheMapOpensItsSailor() throws Exception {
        openMap("Lists");
        String name = "Boreasz" + System.nanoTime();
        int id = boatOnTheMap(name);
        View user = tapBoat().requireView();
        assertEquals(name, text(user, R.id.dialogUserNameTextView));
        // Hidden for an ordinary account; the rescuer test below expects it to be visible.
        assertEquals(View.GONE, user.findViewById(R.id.dialogUserEmergencyConstraintLayout).getVisibility());

        user.findViewById(R.id.favButton).performClick();
        // The label changes at once on click, while Sailing and the backend are then polled for
        // the stored favourite.
        assertEquals("Delete", text(user, R.id.favButton));
        TestSupport.waitFor(() -> Sailing.getInstance().users.stream().anyMatch(u -> u.id == id && u.fav));
        assertEquals(1, TestSupport.call("users", token, "group", "1", "search", name).getJSONArray("users").length());

        user.findViewById(R.id.messageButton).performClick();
        TestSupport.waitFor(() -> child("UserBottomSheetDialogFragment") instanceof MessagesUserFragment);
    }

    @Test
    public void rescuerReportsAnEmergencyAndCancelsIt() throws Exception {
        // Uses a fixed address; if register returns no token, as when the address was already
        // registered on this backend, it signs in with auth instead.
        JSONObject rescuer = TestSupport.call("register", null, "email", "ratownik@mopr.example", "password", "secret1");
        if (!rescuer.has("token")) {
            rescuer = TestSupport.call("auth", null, "email", "ratownik@mopr.example", "passwd", "secret1");
        }
        token = TestSupport.signIn("Ratownik", rescuer.getString("token"));
        // Built only after signIn, so the activity starts with the rescuer's session.
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = (mobi.vallefen.sail.MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail");
        TestSupport.waitFor(() -> map.mapReady && map.mapboxMap.getStyle() != null);

        String name = "Sos" + System.nanoTime();
        int id = boatOnTheMap(name);
        assertEquals(1, Sailing.getInstance().mopr);
        View user = tapBoat().requireView();
        assertEquals(View.VISIBLE, user.findViewById(R.id.dialogUserEmergencyConstraintLayout).getVisibility());

        user.findViewById(R.id.dialogUserEmergencyConstraintLayout).performClick();
        TestSupport.waitFor(() -> alerted("The emergency has been reported."));
        // The trailing comma in the match keeps, for example, id 12 from matching an entry for
        // 123.
        assertTrue(TestSupport.call("locations", token).getJSONArray("es").toString().contains("\"idUser\":" + id + ","));

        user.findViewById(R.id.dialogUserEmergencyCancelConstraintLayout).performClick();
        TestSupport.waitFor(() -> alerted("The emergency report has been cancelled."));
        assertFalse(TestSupport.call("locations", token).getJSONArray("es").toString().contains("\"idUser\":" + id + ","));
    }

    boolean alerted(String message) {
        // True once any SimpleBottomSheetDialogFragment in the activity has a view whose alert
        // text equals the message exactly.
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleBottomSheetDialogFragment
                && f.getView() != null && text(f.getView(), R.id.basicAlertTextView).equals(message));
    }
}

/*
 * Covers the regatta features: showing a regatta's details from its map pin, and joining a nearby
 * race and leaving it. It also covers parsing a race course with a single buoy. Race positions
 * reach the server only with MainActivity's regattas sync, so sync makes that timer due and waits
 * for fresh data. raceOnServer reads a user's race as another account sees it.
 */
package mobi.vallefen.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.RegattasFragment;

@RunWith(RobolectricTestRunner.class)
public class RegattaTest {
    /**
     * The name of the regatta the backend places near the map positions these tests use.
     */
    static final String REGATTA = "Regaty o Błękitną Wstęgę Śniardw";
    OnMap on;

    @After
    public void close() {
        if (on != null) on.close();
    }

    /**
     * The text of the TextView with the given id in the fragment's view.
     */
    static String text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void regattaPinShowsItsDetails() throws Exception {
        TestSupport.signIn("Ada");
        on = OnMap.open(53.76, 21.70);
        // Each poll advances the clock by a second, so the timer's sync can run and the "regattas"
        // layer can appear.
        TestSupport.waitFor(() -> {
            OnMap.tick(); // the regattas come with the sync that MainActivity's timer starts on its next tick
            return on.map.mapboxMap.getStyle().getLayer("regattas") != null;
        });
        // The tap lands on the regatta pin and opens a confirm sheet first. The details follow
        // after confirming.
        on.tap(new LatLng(53.75, 21.72));
        OnMap.click(on.shown("ConfirmBottomSheetDialogFragment"), R.id.confirmButton);

        RegattasFragment regatta = OnMap.child(on.shown("RegattasFragment"), RegattasFragment.class);
        assertEquals(REGATTA, text(regatta, R.id.regattaNameTextView));
        assertEquals("Regaty otwarte dla jachtów kabinowych.", text(regatta, R.id.regattaDescriptionTextView));
        assertTrue(text(regatta, R.id.regattaInfoTextView).contains("Klub Żeglarski Tramp"));
    }

    @Test
    public void joinRaceNearbyThenLeaveIt() throws Exception {
        // The name is made unique with the clock, so the users search in raceOnServer matches
        // exactly one account.
        String name = "Ula" + System.nanoTime();
        TestSupport.signIn(name);
        // A second account whose token runs the search, so the race is read as another sailor sees
        // it.
        String other = TestSupport.newAccount("Lena");
        on = OnMap.open(53.76, 21.70);
        TestSupport.waitFor(() -> on.map.regattaActionButton.getVisibility() == View.VISIBLE);
        on.map.regattaActionButton.performClick();
        RegattasFragment race = OnMap.child(on.shown("RegattasFragment"), RegattasFragment.class);
        assertEquals(REGATTA, text(race, R.id.regattaNameTextView));
        OnMap.click(race, R.id.joinButton);
        // Joining sets the active race at once, before any sync.
        assertEquals(Integer.valueOf(1), Sailing.getInstance().activeRace.id);

        // positions sailed in the race reach the server with the next regattas sync
        on.moveTo(53.761, 21.701);
        sync();
        // Polls until the server reports race 1 for the user. A search with no single match also
        // reads as 0.
        TestSupport.waitFor(() -> raceOnServer(other, name) == 1);

        on.map.regattaActionButton.performClick();
        race = OnMap.child(on.shown("RegattasFragment"), RegattasFragment.class);
        // Once joined, the race screen hides Join and offers Leave.
        assertEquals(View.GONE, race.requireView().findViewById(R.id.joinButton).getVisibility());
        OnMap.click(race, R.id.leaveButton);
        OnMap.click(on.shown("ConfirmBottomSheetDialogFragment"), R.id.confirmButton);
        assertNull(Sailing.getInstance().activeRace);

        sync();
        // The sync after leaving does not bring the race back.
        assertNull(Sailing.getInstance().activeRace);
    }

    /** A race whose course has a single buoy still loads, with the buoy and no course line. */
    @Test
    public void aRaceWithOneCourseBuoyLoads() throws Exception {
        RegattaRace race = new RegattaRace();
        // A one-element course. With a single buoy there is no line to draw, so trace stays null.
        race.setBuoys(new JSONArray("[{\"longitude\":\"21.7\",\"latitude\":\"53.76\",\"type\":1}]"));
        assertEquals(1, race.buoys.size());
        assertNull(race.trace);
    }

    /** MainActivity's regattas timer runs now; waits for its answer. */
    void sync() throws InterruptedException {
        // Keeps a reference to the current list. The wait below compares by identity, so a new
        // list with the same races still counts as an answer.
        List<RegattaRace> before = Sailing.getInstance().regattasRaces;
        // Clearing the timer's date makes the regattas sync due on the next tick.
        MainActivity.updateTimerDate("regattas", null);
        OnMap.tick();
        TestSupport.waitFor(() -> Sailing.getInstance().regattasRaces != before);
        TestSupport.idle();
    }

    /** The race the server counts the user as sailing in now, as other sailors see it (0: none). */
    static int raceOnServer(String token, String name) {
        try {
            JSONArray users = TestSupport.call("users", token, "search", name, "oa", "0").getJSONArray("users");
            // Returns the idRace only when the search finds exactly one user and that field is not
            // JSON null. Otherwise it returns 0.
            return users.length() == 1 && !users.getJSONObject(0).isNull("idRace") ? users.getJSONObject(0).getInt("idRace") : 0;
        } catch (Exception e) {
            // Checked exceptions are turned into an AssertionError, so the method can be called
            // inside a waitFor lambda.
            throw new AssertionError(e);
        }
    }
}

/*
 * Tests the logbook list in the menu sheet against the backend: day headers, paging, grouping a
 * day's traces, and deleting, by long press or from the details screen. Traces are made on the
 * server through trace, the list is opened and read as bracketed label text, and the server's
 * history is checked as well. The last test records a trace through the map's own play and stop
 * buttons, with the app's timers and its Realm data prepared first.
 */
package mobi.vallefen.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

import io.realm.Realm;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.WaterObject;
import mobi.vallefen.models.realmObjects.RMHistory;
import mobi.vallefen.models.realmObjects.RMLocationTimes;

/** The logbook list, reached from the map's menu sheet: traces by day, grouping, deleting. */
@RunWith(RobolectricTestRunner.class)
public class LogbookTest extends LogbookScreens {

    @Test
    public void tracesAreListedUnderTheirDays() throws Exception {
        token = TestSupport.signIn("Ola");
        // Two traces on different days: 1530 m over 5430 s shows as "1.5 km" and "1h 30m", since
        // 5430 s is 90.5 minutes, and 800 m over 1500 s shows as "800 m" and "0h 25m".
        trace("2024-06-01 10:15:00", 1530, 5430);
        trace("2024-05-30 08:00:00", 800, 1500);
        openLogbook();
        String screen = TestSupport.texts(sheet());
        assertTrue(screen, screen.contains("[1 June 2024] [No boat] [10:15] [Śniardwy] [1h 30m] [1.5 km] [5.7 m/s]"));
        // The newer trace's distance comes before the older day's header, so days are listed
        // newest first.
        assertTrue(screen, screen.indexOf("[1.5 km]") < screen.indexOf("[30 May 2024]"));
        assertTrue(screen, screen.contains("[30 May 2024] [No boat] [08:00] [Śniardwy] [0h 25m] [800 m]"));
    }

    @Test
    public void anEmptyLogbookSaysSo() throws Exception {
        token = TestSupport.signIn("Ola");
        start();
        showLogbook("[No trips in your logbook yet.]");
    }

    @Test
    public void olderTracesLoadAtTheEndOfTheList() throws Exception {
        token = TestSupport.signIn("Ola");
        // One older trace of 500 m, then 20 newer daily traces; the first page must not reach the
        // 500 m one.
        trace("2024-05-01 08:00:00", 500, 600);
        for (int day = 2; day <= 21; day++) {
            trace(String.format("2024-05-%02d 08:00:00", day), 1000, 3600);
        }
        openLogbook();
        RecyclerView list = current().requireView().findViewById(R.id.listRecyclerView);
        assertFalse(TestSupport.texts(list).contains("[500 m]"));
        scrollToEnd(list);
        // 42 items is 21 days, each a day header plus one trace row, so the older page has been
        // appended.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 42);
        // A second scroll brings the newly appended last rows into view before their text is read.
        scrollToEnd(list);
        assertTrue(TestSupport.texts(list), TestSupport.texts(list).contains("[1 May 2024] [No boat] [08:00] [Śniardwy] [0h 10m] [500 m]"));
    }

    @Test
    public void aDayIsGroupedAndUngrouped() throws Exception {
        token = TestSupport.signIn("Ola");
        trace("2024-06-03 09:00:00", 1000, 3600);
        int later = trace("2024-06-03 14:00:00", 2000, 3600);
        openLogbook();
        tap(sheet(), "Group");
        TestSupport.waitFor(() -> TestSupport.texts(sheet()).contains("[Ungroup]"));
        // Once grouped, the day shows a single entry, so the 1.0 km trace's own row is gone.
        assertFalse(TestSupport.texts(sheet()).contains("[1.0 km]"));
        JSONObject group = history().getJSONObject(0);
        // The group takes the later trace's id and is marked as parent on the server.
        assertEquals(later, group.getInt("id"));
        assertTrue(group.getBoolean("parent"));

        tap(sheet(), "Ungroup");
        TestSupport.waitFor(() -> TestSupport.texts(sheet()).contains("[Group]") && TestSupport.texts(sheet()).contains("[1.0 km]"));
        // Ungrouping brings back both traces as separate history entries.
        assertEquals(2, history().length());
    }

    @Test
    public void aGroupingTheServerRefusesShowsAnError() throws Exception {
        token = TestSupport.signIn("Ola");
        int one = trace("2024-06-04 09:00:00", 1000, 3600);
        trace("2024-06-04 14:00:00", 2000, 3600);
        openLogbook();
        // One trace is deleted behind the app's back after the list loaded, so the app asks to
        // group a trace the server no longer has.
        TestSupport.call("history_trace_delete", token, "id", String.valueOf(one));
        tap(sheet(), "Group");
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleBottomSheetDialogFragment") != null);
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleBottomSheetDialogFragment");
        assertTrue(TestSupport.texts(alert.requireView()).contains(activity.getString(R.string.rest_error)));
        // After the error the button still offers Group, so the failed request changed nothing on
        // screen.
        assertTrue(TestSupport.texts(sheet()).contains("[Group]"));
    }

    @Test
    public void aTraceIsDeletedFromItsDetailsAfterTheConfirmation() throws Exception {
        token = TestSupport.signIn("Ola");
        // Three traces on three days, each with its own distance label, so each can be found by
        // text.
        trace("2024-06-05 09:00:00", 3000, 3600);
        trace("2024-06-06 09:00:00", 2000, 3600);
        trace("2024-06-07 09:00:00", 1000, 3600);
        openLogbook();
        // the only trace of a day goes first, from the list, so the rows no longer match the first print
        longPress(sheet(), "1.0 km");
        confirm(true);
        // Waits until the deleted row is gone and the list has rebuilt.
        TestSupport.waitFor(() -> !TestSupport.texts(sheet()).contains("[1.0 km]") && TestSupport.texts(sheet()).contains("[3.0 km]"));
        tap(sheet(), "3.0 km");
        // "[Crew]" appears only on the details screen, so it marks the screen as loaded.
        TestSupport.waitFor(() -> current() instanceof LogbookDetailsFragment && TestSupport.texts(sheet()).contains("[Crew]"));
        menuItem(current().requireView(), R.id.menu_delete);
        confirm(true);
        String left = "[6 June 2024] [No boat] [09:00] [Śniardwy] [1h 0m] [2.0 km] [5.7 m/s]";
        // Back in the list, exactly one trace is left, both on the server and as the list's whole
        // text.
        TestSupport.waitFor(() -> current() instanceof LogbookFragment && history().length() == 1
                && TestSupport.texts(current().requireView().findViewById(R.id.listRecyclerView)).trim().equals(left));
    }

    @Test
    public void aLongPressDeletesATraceOnlyOnceConfirmed() throws Exception {
        token = TestSupport.signIn("Ola");
        trace("2024-06-06 09:00:00", 1000, 3600);
        openLogbook();
        longPress(sheet(), "1.0 km");
        // Cancelling must leave the row on screen and the trace on the server.
        confirm(false);
        assertTrue(TestSupport.texts(sheet()).contains("[1.0 km]"));
        assertEquals(1, history().length());

        longPress(sheet(), "1.0 km");
        confirm(true);
        TestSupport.waitFor(() -> !TestSupport.texts(sheet()).contains("[1.0 km]") && history().length() == 0);
    }

    /** A trace recorded with the map's play and stop buttons is uploaded and listed. */
    @Test
    public void aRecordedTraceIsUploadedAndListed() throws Exception {
        token = TestSupport.signIn("Ola");
        // Location permissions are granted up front so the play button can start recording without
        // a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // every timer runs at the start but the traces timer, run below once the trace is stopped: while its upload
        // of the open trace is on its way, the upload at the stop passes that trace over
        MainActivity.timers.clear();
        // Marking the traces timer as run just now keeps it from coming due until the test clears
        // its date below.
        MainActivity.updateTimerDate("traces", new Date());
        start();
        // the app's database is shared by the tests: a trace an earlier test left would be uploaded for this user
        Realm realm = Realm.getDefaultInstance();
        // Old location and history rows are deleted in one transaction before recording starts.
        realm.beginTransaction();
        realm.where(RMLocationTimes.class).findAll().deleteAllFromRealm();
        realm.where(RMHistory.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        activity.findViewById(R.id.playActionButton).performClick();
        // the lake under the boat, as the map finds it for each fix
        WaterObject lake = new WaterObject();
        lake.id = 1;
        Sailing.getInstance().waterObject = lake;
        // Four fixes 0.01° of latitude apart at 3 m/s; the short sleep keeps their timestamps
        // distinct.
        for (int i = 0; i < 4; i++) {
            Location fix = new Location("gps");
            fix.setLatitude(53.75 + i * 0.01);
            fix.setLongitude(21.7);
            fix.setSpeed(3f);
            fix.setTime(System.currentTimeMillis());
            Sailing.getInstance().addLocation(fix);
            Thread.sleep(5);
        }
        // The shared singleton is cleared so later code does not see this lake.
        Sailing.getInstance().waterObject = null;
        activity.findViewById(R.id.stopActionButton).performClick();
        confirm(true);
        // Idling the main looper runs the upload that stopping the trace posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> history().length() == 1);
        // once the app keeps the trace's server id, its lines go when the traces timer comes due again
        int id = history().getJSONObject(0).getInt("id");
        // Waits until the local history row holds the server's id, which the lines upload needs.
        TestSupport.waitFor(() -> Realm.getDefaultInstance().where(RMHistory.class).equalTo("id", id).findAll().size() == 1);
        // Clearing the date makes the traces timer due, so the next idle runs it.
        MainActivity.updateTimerDate("traces", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> detail(id).optJSONArray("lines").length() == 1);

        // Three steps of 0.01° latitude, about 1.1 km each, make 3.3 km; fixes milliseconds apart
        // round to "0h 0m".
        showLogbook("[Śniardwy] [0h 0m] [3.3 km]");
    }

    static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last item lets the list reach its end and ask for older traces.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Five idle seconds let the smooth-scroll animation and any follow-up loading finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}

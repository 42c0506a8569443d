/*
 * Follows an event from the Choose sheet's list into its details. The list must show three seeded
 * events in order, and tapping one opens EventsDetailsFragment. Its fields are compared with fixed
 * text and with the server's own event record, fetched with the user's token. The phone row must
 * then start a dial intent, and the heart must change both its drawable and the server's fav flag.
 */
package mobi.vallefen.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.sail.EventsDetailsFragment;
import mobi.vallefen.sail.EventsFragment;

/** The events list of the Choose sheet and an event's details. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends ListsTest {

    @Test
    public void eventOpenedFromTheListShowsItsDetails() throws Exception {
        openMap("Events");
        EventsFragment events = openList(R.id.eventsConstraintLayout);
        RecyclerView list = events.requireView().findViewById(R.id.listRecyclerView);
        // Rows are filled asynchronously, so the test waits until all three are bound before
        // comparing their order.
        TestSupport.waitFor(() -> names(list, R.id.itemNameTextView).size() == 3);
        assertEquals(List.of("Szanty w Mikołajkach", "Dni Giżycka", "Sprzątanie Bełdan"), names(list, R.id.itemNameTextView));

        row(list, R.id.itemNameTextView, "Szanty w Mikołajkach").performClick();
        // Waiting only for the fragment type is not enough: event stays null until it is loaded,
        // and the views are read after that.
        TestSupport.waitFor(() -> top() instanceof EventsDetailsFragment && ((EventsDetailsFragment) top()).event != null);
        View details = top().requireView();
        JSONObject event = TestSupport.call("event", token, "id", "1").getJSONObject("event");
        assertEquals("Szanty w Mikołajkach", text(details, R.id.eventNameTextView));
        assertEquals("Marina Mikołajki", text(details, R.id.eventCityTextView));
        assertEquals("Koncert szantowy na nabrzeżu.", text(details, R.id.descriptionTextView));
        // The expected date line is built by the same Names helper from the server's startDate and
        // endDate, so the check follows the server data instead of a fixed string.
        assertEquals(Names.getNiceDatesWithTimeNoTimeZone(Names.SIMPLE_DATE_TIME_FORMAT.parse(event.getString("startDate")),
                Names.SIMPLE_DATE_TIME_FORMAT.parse(event.getString("endDate")), true, false, true), text(details, R.id.eventInfoTextView));

        details.findViewById(R.id.phoneConstraintLayout).performClick();
        // Robolectric records started activities instead of launching them; this takes the one
        // that the phone click started.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 87 000 02 01", dial.getDataString());

        View heart = details.findViewById(R.id.eventFavImageView);
        heart.performClick();
        // The drawable switching to the closed heart shows the toggle took place; the server flag
        // is checked next.
        TestSupport.waitFor(() -> shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.heart_big_white_closed);
        assertTrue(TestSupport.call("event", token, "id", "1").getJSONObject("event").getBoolean("fav"));
    }
}

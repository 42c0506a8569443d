/*
 * Base for the list tests. openMap signs in a new user and resets the process-wide singletons
 * (current location and the three filters) so that earlier tests leave nothing behind, then builds
 * MainActivity and waits for the map style. openList and top navigate the "menu" dialog sheet,
 * whose menuFrameLayout hosts the current screen. rows and names read a RecyclerView by binding a
 * fresh holder for every adapter position, while row and shown work on the laid-out children.
 * close tears the activity down after each test.
 */
package mobi.vallefen.lists;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.sail.ChooseFragment;
import mobi.vallefen.sail.MapFragment;

/** What the lists' tests share: the map of a new user, the Choose sheet's rows, and reading list rows. */
abstract class ListsTest {
    /**
     * Set in openMap, or directly by a subclass, and read by close; it stays null when a test
     * fails before building the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    MapFragment map;
    /**
     * The signed-in user's token, passed to TestSupport.call for the server-side checks.
     */
    String token;

    @After
    public void close() {
        if (controller != null) {
            // Runs the rest of the lifecycle so the activity does not stay alive into the next
            // test.
            controller.pause().stop().destroy();
        }
    }

    /** Signs a new user in and opens the map, without a position and with the lists' filters cleared. */
    void openMap(String name) throws Exception {
        token = TestSupport.signIn(name);
        // These singletons outlive a test; without clearing them, a location or filter from an
        // earlier test would change what the lists show.
        Sailing.getInstance().currentLocation = null;
        PoiFilters.getInstance().reset();
        EventsFilters.getInstance().reset();
        UsersFilters.getInstance().reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail");
        // The map style loads asynchronously, and the tests that touch sources or the camera need
        // it to be there.
        TestSupport.waitFor(() -> map.mapReady && map.mapboxMap.getStyle() != null);
    }

    /** The map's choose button, then a row of the Choose sheet (poi, events or users); returns the screen it opens. */
    <T extends Fragment> T openList(int rowId) throws InterruptedException {
        map.chooseImageButton.performClick();
        TestSupport.waitFor(() -> top() instanceof ChooseFragment);
        top().requireView().findViewById(rowId).performClick();
        // Waits until a new screen has replaced ChooseFragment and its view exists, so callers can
        // call requireView on the result.
        TestSupport.waitFor(() -> !(top() instanceof ChooseFragment) && top().getView() != null);
        return top();
    }

    /**
     * Returns null when no fragment has the tag.
     */
    DialogFragment sheet(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The screen on top of the Choose sheet. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        DialogFragment sheet = sheet("menu");
        // Gives null both when the sheet is missing and while it is not added, so waitFor
        // conditions can poll it without throwing.
        return sheet == null || !sheet.isAdded() ? null
                : (T) sheet.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    static void menu(Fragment screen, int itemId) {
        Toolbar toolbar = screen.requireView().findViewById(R.id.materialToolbar);
        // performIdentifierAction runs the item's handler as a tap would, and idle lets the work
        // it posted run.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each item row of the list as it is drawn: the holder the adapter binds at that position. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Map<Integer, View> rows(RecyclerView list) {
        // A raw adapter type lets any list's adapter be read.
        RecyclerView.Adapter adapter = list.getAdapter();
        Map<Integer, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only view type 0 counts as an item row; positions with other view types are skipped.
            if (adapter.getItemViewType(i) == 0) {
                // Binding a fresh holder per position reads every item, including those off
                // screen, without scrolling. These views are never attached to the list, so clicks
                // on them need not reach the real row. Keys are adapter positions, in order.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                rows.put(i, holder.itemView);
            }
        }
        return rows;
    }

    static List<String> names(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list).values()) {
            // Rows without the name view are skipped, so the result holds only rows that show a
            // name.
            if (row.findViewById(nameId) != null) {
                names.add(text(row, nameId));
            }
        }
        return names;
    }

    /** Scrolls the list to the row whose name view shows the text and returns it as shown. */
    static View row(RecyclerView list, int nameId, String name) throws InterruptedException {
        TestSupport.waitFor(() -> names(list, nameId).contains(name));
        // If several rows carry the same name, each one is scrolled to in turn and the last of
        // them wins.
        rows(list).forEach((position, row) -> {
            if (row.findViewById(nameId) != null && text(row, nameId).equals(name)) {
                list.scrollToPosition(position);
            }
        });
        // scrollToPosition takes effect on the next layout pass, so the test waits until a
        // laid-out child shows the name. The view returned is attached, so a click on it reaches
        // the list's real listeners.
        TestSupport.waitFor(() -> shown(list, nameId, name) != null);
        return shown(list, nameId, name);
    }

    /**
     * Scans only the children currently laid out and returns null if none shows the name.
     */
    static View shown(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(nameId);
            if (view != null && view.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}

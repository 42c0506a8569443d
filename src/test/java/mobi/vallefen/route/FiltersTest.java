/*
 * Drives the Choose sheet's three lists (POIs, events and other sailors) through their filter
 * chips and filter screens, and checks which names each list holds afterwards. Each test signs in,
 * opens the map through OnMap, opens a list with openList, narrows it and then polls the list's
 * backing collection until it holds the expected names. The filter objects are singletons that
 * outlive a test, so they are reset before each one. The sailors are real accounts on the backend
 * with positions near the map's fix, so their names carry a per-run suffix.
 */
package mobi.vallefen.route;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.EventsFilters;
import mobi.vallefen.models.objects.PoiFilters;
import mobi.vallefen.models.objects.UsersFilters;
import mobi.vallefen.sail.ChooseFragment;
import mobi.vallefen.sail.EventsFragment;
import mobi.vallefen.sail.PoiFragment;
import mobi.vallefen.sail.UsersFragment;

/** Narrowing the lists of the Choose sheet (POIs, events, sailors) by distance, category, boat type and sort. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    /**
     * Suffix for the sailors' names, at most five digits, taken from the clock so that accounts
     * from earlier runs can be told apart. For example, nanoTime 123456789 gives "56789".
     */
    final String tag = Long.toString(System.nanoTime() % 100000);
    OnMap on;

    /**
     * The three filter singletons keep their choices across tests in the same JVM, so without this
     * reset a distance or sort set by one test would narrow the next test's lists.
     */
    @Before
    public void noFilters() {
        PoiFilters.getInstance().reset();
        EventsFilters.getInstance().reset();
        UsersFilters.getInstance().reset();
    }

    @After
    public void close() {
        if (on != null) on.close();
    }

    /** Another sailor with a boat type, online at the point. */
    static void sailor(String name, int boatType, double lat, double lon) throws Exception {
        String token = TestSupport.newAccount(name);
        // Each call carries the new account's token, so the boat type and the position belong to
        // that sailor alone and not to the user who signs in later.
        TestSupport.call("user_boat", token, "boatType", Integer.toString(boatType), "justType", "1");
        TestSupport.call("location", token, "x", Double.toString(lat), "y", Double.toString(lon));
    }

    <T extends Fragment> T openList(int row, Class<T> type) throws InterruptedException {
        // Opens the Choose sheet, taps the row with the given id in its ChooseFragment and waits
        // until the sheet's frame holds a list of the requested type with its view made.
        on.map.chooseImageButton.performClick();
        Fragment choose = on.shown("menu");
        OnMap.click(OnMap.child(choose, ChooseFragment.class), row);
        return OnMap.child(choose, type);
    }

    void closeList() {
        ((DialogFragment) on.activity.getSupportFragmentManager().findFragmentByTag("menu")).dismiss();
        // The dismiss only commits a fragment transaction; running the looper removes the "menu"
        // sheet, so the next openList cannot find the old sheet by its tag.
        TestSupport.idle();
    }

    /** Taps the distance chip (the first after the clear chip) and picks a distance. */
    void filterDistance(Fragment list, int distance) throws InterruptedException {
        ((LinearLayout) list.requireView().findViewById(R.id.filtersLinearLayout)).getChildAt(1).performClick();
        OnMap.click(on.shown("FilterDistanceBottomSheetDialogFragment"), distance);
    }

    /** Taps the toolbar's Filters item. */
    Fragment filtersScreen(Fragment list, String tag) throws InterruptedException {
        ((MaterialToolbar) list.requireView().findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(R.id.menu_filter, 0);
        return on.shown(tag);
    }

    /** Picks a row of the single-choice dialog a filter row opened. */
    static void choose(int row) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        TestSupport.idle();
    }

    /**
     * Reads the display name of each Poi, Event or User. Any other item is cast to User, so a list
     * of another type fails here with a ClassCastException.
     */
    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object o : items) {
            names.add(o instanceof mobi.vallefen.models.objects.Poi ? ((mobi.vallefen.models.objects.Poi) o).name
                    : o instanceof mobi.vallefen.models.objects.Event ? ((mobi.vallefen.models.objects.Event) o).name
                    : ((mobi.vallefen.models.objects.User) o).name);
        }
        return names;
    }

    @Test
    public void distanceNarrowsPoisEventsAndSailors() throws Exception {
        // Both sailors sit near the map's fix at 53.76/21.64. The distance filter keeps the first
        // one and drops the second.
        sailor("Near" + tag, 1, 53.74, 21.66);
        sailor("Far" + tag, 1, 53.805, 21.62); // 5.2 km away
        TestSupport.signIn("Jan");
        on = OnMap.open(53.76, 21.64);

        PoiFragment pois = openList(R.id.poiConstraintLayout, PoiFragment.class);
        // The list loads asynchronously, so the test polls it. With no distance filter set, it
        // must reach a far POI before the narrowing means anything.
        TestSupport.waitFor(() -> names(pois.pois).contains("Marina Mikołajki"));
        filterDistance(pois, R.id.distance5TextView);
        TestSupport.waitFor(() -> names(pois.pois).equals(List.of("Stacja paliw Śniardwy")));
        ((LinearLayout) pois.requireView().findViewById(R.id.filtersLinearLayout)).getChildAt(1).performClick(); // again: any distance
        TestSupport.waitFor(() -> names(pois.pois).contains("Marina Mikołajki"));
        closeList();

        EventsFragment events = openList(R.id.eventsConstraintLayout, EventsFragment.class);
        TestSupport.waitFor(() -> names(EventsFragment.events).contains("Dni Giżycka"));
        filterDistance(events, R.id.distance10TextView);
        // With 10 km picked, exactly these two events remain, in this order. The event seen before
        // the filter, which lies farther away, drops out.
        TestSupport.waitFor(() -> names(EventsFragment.events).equals(List.of("Szanty w Mikołajkach", "Sprzątanie Bełdan")));
        closeList();

        UsersFragment users = openList(R.id.usersConstraintLayout, UsersFragment.class);
        TestSupport.waitFor(() -> names(users.users).containsAll(List.of("Near" + tag, "Far" + tag)));
        filterDistance(users, R.id.distance5TextView);
        // Other sailors from earlier runs may also be online, so the test checks only its own two
        // accounts: one kept and one dropped.
        TestSupport.waitFor(() -> names(users.users).contains("Near" + tag) && !names(users.users).contains("Far" + tag));
    }

    @Test
    public void poiCategoryAndSortFromFiltersScreen() throws Exception {
        TestSupport.signIn("Kuba");
        on = OnMap.open(53.76, 21.64);
        PoiFragment pois = openList(R.id.poiConstraintLayout, PoiFragment.class);
        TestSupport.waitFor(() -> !pois.pois.isEmpty());

        // The tag is the one under which the POI filter screen is shown as a fragment.
        Fragment filters = filtersScreen(pois, "PoiFilterFragment");
        OnMap.click(filters, R.id.categoryRelativeLayout);
        // Row 8 of the category dialog and row 3 of the sort dialog together yield exactly the two
        // POIs below, in that order, once the filter button applies them.
        choose(8);
        OnMap.click(filters, R.id.sortRelativeLayout);
        choose(3);
        OnMap.click(filters, R.id.filterButton);
        TestSupport.waitFor(() -> names(pois.pois).equals(List.of("Serwis jachtowy Keja", "Przystań kajakowa Nida")));
    }

    @Test
    public void sailorsByBoatTypeAndSortFromFiltersScreen() throws Exception {
        // All three sailors share one spot. Two have boat type 2 and one has type 1, so the
        // boat-type filter is the only thing that separates them.
        sailor("Zy" + tag, 2, 53.74, 21.66);
        sailor("Zz" + tag, 2, 53.74, 21.66);
        sailor("Zx" + tag, 1, 53.74, 21.66);
        TestSupport.signIn("Lech");
        on = OnMap.open(53.76, 21.64);
        UsersFragment users = openList(R.id.usersConstraintLayout, UsersFragment.class);
        TestSupport.waitFor(() -> names(users.users).contains("Zx" + tag));

        Fragment filters = filtersScreen(users, "UsersFilterFragment");
        OnMap.click(filters, R.id.boatTypeRelativeLayout);
        choose(2);
        OnMap.click(filters, R.id.sortRelativeLayout);
        choose(3);
        OnMap.click(filters, R.id.filterButton);
        TestSupport.waitFor(() -> !names(users.users).contains("Zx" + tag) && names(users.users).contains("Zy" + tag));
        // The list may also hold sailors from other runs, so only names ending in this run's tag
        // are compared. The chosen sort puts Zz before Zy.
        List<String> mine = names(users.users).stream().filter(n -> n.endsWith(tag)).collect(Collectors.toList());
        assertEquals(List.of("Zz" + tag, "Zy" + tag), mine);
    }
}

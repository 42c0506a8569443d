/*
 * Exercises the POI list: search from the toolbar, favourite hearts across reloads and the
 * Favourites chip, the phone icon, the name sort set in the filter sheet with paging by 20 rows,
 * and a category chip whose result can be shown on the map. Expected lists come from the server's
 * own pois response wherever the test does not name seeded POIs. Helpers read rows through
 * ListsTest, find chips by their label, and collect the ids of the features in the map's
 * poi_source.
 */
package mobi.vallefen.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.sail.PoiFilterFragment;
import mobi.vallefen.sail.PoiFragment;

/** The POI list of the Choose sheet: search, favourites, calling, chips, sorting and paging. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest extends ListsTest {

    PoiFragment open() throws Exception {
        openMap("Pois");
        PoiFragment screen = openList(R.id.poiConstraintLayout);
        // Waits for the first rows so that each test starts with a loaded list.
        TestSupport.waitFor(() -> names(screen).size() > 0);
        return screen;
    }

    static List<String> names(PoiFragment screen) {
        return names(screen.listRecyclerView, R.id.itemNameTextView);
    }

    /**
     * Tells the heart's state from the drawable's resource id, which Robolectric's shadow records
     * when the drawable is created.
     */
    static boolean heartFull(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.itemFavImageView)).getDrawable()).getCreatedFromResId() == R.drawable.heart_big_closed;
    }

    static View chip(PoiFragment screen, String label) {
        ViewGroup chips = screen.requireView().findViewById(R.id.filtersLinearLayout);
        for (int i = 0; i < chips.getChildCount(); i++) {
            View filterText = chips.getChildAt(i).findViewById(R.id.filterTextView);
            // Children of filtersLinearLayout without filterTextView are skipped.
            if (filterText != null && text(chips.getChildAt(i), R.id.filterTextView).equals(label)) {
                return chips.getChildAt(i);
            }
        }
        // Failing here gives a clear message about the missing label instead of a
        // NullPointerException on the click.
        throw new AssertionError("no chip " + label);
    }

    @Test
    public void searchNarrowsTheListToTheMatchingPois() throws Exception {
        PoiFragment screen = open();
        int all = TestSupport.call("pois", token).getJSONArray("poi").length();
        // The first page holds at most 20 rows; with fewer POIs on the server, all of them show.
        TestSupport.waitFor(() -> names(screen).size() == Math.min(all, 20));

        menu(screen, R.id.menu_search);
        EditText search = screen.requireView().findViewById(R.id.searchEditText);
        search.setText("Giżycko");
        // Waits for the list to drop below a full page; the order is checked after that.
        TestSupport.waitFor(() -> names(screen).size() < 20);
        assertEquals(List.of("Tawerna", "Sklep Fok", "Pensjonat"), names(screen));

        search.setText("no such place");
        TestSupport.waitFor(() -> names(screen).isEmpty());
        // An empty result still leaves the list visible, only with no rows.
        assertEquals(View.VISIBLE, screen.listRecyclerView.getVisibility());

        // Tapping search a second time must close it: the full first page comes back and the
        // search field leaves the view.
        menu(screen, R.id.menu_search);
        TestSupport.waitFor(() -> names(screen).size() == Math.min(all, 20));
        assertNull(screen.requireView().findViewById(R.id.searchEditText));
    }

    @Test
    public void favouriteStaysWhenTheListReloads() throws Exception {
        PoiFragment screen = open();
        View marina = row(screen.listRecyclerView, R.id.itemNameTextView, "Marina Mikołajki");
        assertFalse(heartFull(marina));

        marina.findViewById(R.id.itemFavImageView).performClick();
        // Reads the first item row after the reload, which the test expects to be the favourited
        // marina with a full heart.
        TestSupport.waitFor(() -> heartFull(rows(screen.listRecyclerView).values().iterator().next()));
        assertTrue(TestSupport.call("poi", token, "id", "1").getJSONObject("poi").getBoolean("fav"));

        chip(screen, "Favourites").performClick();
        // With the chip on, only the favourite is listed.
        TestSupport.waitFor(() -> names(screen).equals(List.of("Marina Mikołajki")));
        assertTrue(heartFull(rows(screen.listRecyclerView).values().iterator().next()));

        // in the favourites list, taking the heart away takes the row away
        row(screen.listRecyclerView, R.id.itemNameTextView, "Marina Mikołajki").findViewById(R.id.itemFavImageView).performClick();
        TestSupport.waitFor(() -> names(screen).isEmpty());
        assertFalse(TestSupport.call("poi", token, "id", "1").getJSONObject("poi").getBoolean("fav"));

        // Turning the chip off brings back the full list; the marina is still first, but now with
        // an empty heart, matching the server.
        chip(screen, "Favourites").performClick();
        TestSupport.waitFor(() -> names(screen).size() > 1);
        assertEquals("Marina Mikołajki", names(screen).get(0));
        assertFalse(heartFull(rows(screen.listRecyclerView).values().iterator().next()));
    }

    @Test
    public void phoneIconDialsThePoi() throws Exception {
        PoiFragment screen = open();
        row(screen.listRecyclerView, R.id.itemNameTextView, "Marina Mikołajki").findViewById(R.id.itemPhoneImageView).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 87 000 01 01", dial.getDataString());
    }

    /** Sorted by name (the filter sheet's sort), a first page of 20, and scrolling to its end brings the rest. */
    @Test
    public void sortedSearchPagesOnAtTheEndOfTheList() throws Exception {
        PoiFragment screen = open();
        JSONArray stored = TestSupport.call("pois", token).getJSONArray("poi");
        List<JSONObject> byName = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            byName.add(stored.getJSONObject(i));
        }
        // Sorted case-insensitively by name, while the list shows shortName, so the order comes
        // from name but the compared strings are short names.
        byName.sort(Comparator.comparing(p -> p.optString("name").toLowerCase()));
        List<String> expected = new ArrayList<>();
        for (JSONObject poi : byName) {
            expected.add(poi.getString("shortName"));
        }
        // More than 20 POIs are needed for a second page to exist at all.
        assertTrue(expected.size() > 20);

        menu(screen, R.id.menu_filter);
        PoiFilterFragment filters = (PoiFilterFragment) sheet("PoiFilterFragment");
        TestSupport.waitFor(() -> filters.getView() != null);
        filters.requireView().findViewById(R.id.sortRelativeLayout).performClick();
        TestSupport.idle();
        AlertDialog sorts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks item 2 of the sort dialog, which this test uses as the sort by name; no item view
        // is passed.
        sorts.getListView().performItemClick(null, 2, 2);
        filters.requireView().findViewById(R.id.filterButton).performClick();
        // The first page must be exactly the first 20 entries of the expected order.
        TestSupport.waitFor(() -> names(screen).equals(expected.subList(0, 20)));

        RecyclerView list = screen.listRecyclerView;
        // Scrolling to the last loaded row is what must bring the next page.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.waitFor(() -> names(screen).size() > 20);
        // After paging, the whole sorted list must show, with no gaps or repeats between the
        // pages.
        assertEquals(expected, names(screen));
    }

    @Test
    public void categoryChipNarrowsTheListAndShowsItOnTheMap() throws Exception {
        PoiFragment screen = open();
        JSONArray stored = TestSupport.call("pois", token).getJSONArray("poi");
        List<String> marinas = new ArrayList<>();
        Set<String> marinaIds = new HashSet<>();
        for (int i = 0; i < stored.length(); i++) {
            // Category 1 is what the Marinas chip is expected to select; marinas keeps the
            // server's order, which the list must match.
            if (stored.getJSONObject(i).getInt("category") == 1) {
                marinas.add(stored.getJSONObject(i).getString("shortName"));
                marinaIds.add(stored.getJSONObject(i).getString("id"));
            }
        }
        chip(screen, "Marinas").performClick();
        TestSupport.waitFor(() -> names(screen).equals(marinas));
        // buttonsConstraintLayout must show once a category filter is on.
        assertEquals(View.VISIBLE, screen.buttonsConstraintLayout.getVisibility());

        screen.filterOnMapButton.performClick();
        TestSupport.waitFor(() -> sheet("menu") == null);
        assertEquals(View.VISIBLE, map.filterPoiActionButton.getVisibility());
        // Compared as sets: the map source must hold exactly the marina features, in any order.
        TestSupport.waitFor(() -> marinaIds.equals(poisOnMap()));
    }

    Set<String> poisOnMap() {
        // getSourceAs gives null while the source is missing; the set then stays empty and waitFor
        // keeps polling.
        GeoJsonSource source = map.mapboxMap.getStyle().getSourceAs("poi_source");
        Set<String> ids = new HashSet<>();
        if (source != null) {
            // querySourceFeatures with a null filter returns all of the source's features.
            for (Feature feature : source.querySourceFeatures(null)) {
                ids.add(feature.getStringProperty("id"));
            }
        }
        return ids;
    }
}

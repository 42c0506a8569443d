/*
 * Opens a POI's details through the list and exercises them: text and gallery, a rating set by
 * touching the RatingBar, the favourite heart, intents from the phone and web rows, the terms
 * screen, and the map and navigation rows that close the sheet. Results are checked in the views,
 * in the server's poi record fetched with the test user's token, and, after navigation, in the
 * shared Sailing state.
 */
package mobi.vallefen.lists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.menu.TermsFragment;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMPoi;
import mobi.vallefen.sail.PoiDetailsFragment;
import mobi.vallefen.sail.PoiFragment;

/** A POI's details, opened from the list: photos, rating, favourite, phone, web, terms, map and navigation. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest extends ListsTest {

    /** Opens the POI list and taps the row of the POI. */
    PoiDetailsFragment details(String shortName) throws Exception {
        PoiFragment list = openList(R.id.poiConstraintLayout);
        row(list.listRecyclerView, R.id.itemNameTextView, shortName).performClick();
        // poi is set after the fragment appears; waiting for it means the views are filled before
        // they are read.
        TestSupport.waitFor(() -> top() instanceof PoiDetailsFragment && ((PoiDetailsFragment) top()).poi != null);
        return top();
    }

    /**
     * Sends a down and an up at x, at half the view's height, 50 ms apart, so the view sees a
     * short tap at that horizontal position. Both events share one downTime, as one gesture must.
     */
    static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void rowOpensTheDetailsToRateAndFavourite() throws Exception {
        openMap("Rater");
        // Waits for the POI with id 1 to be stored in Realm before opening the list.
        TestSupport.waitFor(() -> Realm.getDefaultInstance().where(RMPoi.class).equalTo("id", 1).findAll().size() > 0);
        PoiDetailsFragment details = details("Marina Mikołajki");
        View root = details.requireView();
        assertEquals("Marina Mikołajki", text(root, R.id.poiNameTextView));
        assertEquals("Mikołajki", text(root, R.id.poiCityTextView));
        assertEquals("Marina z pełnym zapleczem sanitarnym.", text(root, R.id.descriptionTextView));
        // "1/2" means the first of two images; the count is polled because it changes as images
        // load.
        TestSupport.waitFor(() -> text(root, R.id.poiSliderTextView).equals("1/2")); // the gallery grows as images arrive
        assertEquals(View.VISIBLE, root.findViewById(R.id.galleryConstraintLayout).getVisibility());

        RatingBar stars = root.findViewById(R.id.ratingBar);
        // Taps at 70% of the bar's width; the assertions below expect this to set a rating of 4
        // and a count of one rating.
        touch(stars, stars.getWidth() * 0.7f);
        // Waits for the count to show one rating before the stars and the average are checked.
        TestSupport.waitFor(() -> text(root, R.id.ratedCountTextView).equals("(1)"));
        assertEquals(4f, stars.getRating(), 0);
        assertEquals("4.0", text(root, R.id.ratedItemTextView));
        JSONObject rate = TestSupport.call("poi", token, "id", "1").getJSONObject("poi").getJSONObject("rate");
        // rate_user in the server record holds this user's own rating.
        assertEquals(4, rate.getInt("rate_user"));

        ImageView heart = root.findViewById(R.id.poiFavImageView);
        heart.performClick();
        // The background can still be null right after the click, so it is checked before the
        // shadow is asked about it.
        TestSupport.waitFor(() -> heart.getBackground() != null
                && shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.heart_big_white_closed);
        assertTrue(TestSupport.call("poi", token, "id", "1").getJSONObject("poi").getBoolean("fav"));
    }

    @Test
    public void detailsCallOpenTheWebAndShowTheTerms() throws Exception {
        openMap("Caller");
        PoiDetailsFragment details = details("Marina Mikołajki");
        View root = details.requireView();

        root.findViewById(R.id.phoneConstraintLayout).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 87 000 01 01", dial.getDataString());

        root.findViewById(R.id.wwwConstraintLayout).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://poi.example/1", web.getDataString());

        root.findViewById(R.id.termsTextView).performClick();
        TestSupport.waitFor(() -> top() instanceof TermsFragment);
    }

    @Test
    public void showOnMapAndNavigateLeaveTheSheetForTheMap() throws Exception {
        openMap("Navigator");
        PoiDetailsFragment details = details("Sklep Fok");
        details.requireView().findViewById(R.id.mapConstraintLayout).performClick();
        // Both rows close the menu sheet; once it is gone, the map is in front again.
        TestSupport.waitFor(() -> sheet("menu") == null);
        assertEquals(View.VISIBLE, map.contextFragmentLinearLayout.getVisibility());
        assertEquals("Sklep Fok", map.contextNameTextView.getText().toString());
        // MainActivity.contextFragment is static, and the details screen must stay set there as
        // the map's context after the sheet has closed.
        assertEquals(details, MainActivity.contextFragment);
        // The camera moves by animation, so the test waits for zoom 16 before it reads the target
        // coordinates.
        TestSupport.waitFor(() -> map.mapboxMap.getCameraPosition().zoom == 16);
        CameraPosition camera = map.mapboxMap.getCameraPosition();
        assertEquals(54.04, camera.target.getLatitude(), 1e-6);
        assertEquals(21.77, camera.target.getLongitude(), 1e-6);

        // The sheet is closed by now, so details opens the Choose sheet and the list again from
        // the map.
        details("Marina Mikołajki").requireView().findViewById(R.id.goConstraintLayout).performClick();
        TestSupport.waitFor(() -> sheet("menu") == null);
        // The go row must put the POI's coordinates into Sailing's traceLocation; the tight
        // tolerance fits values that are set, not animated.
        assertEquals(53.7985, Sailing.getInstance().traceLocation.getLatitude(), 1e-9);
        assertEquals(21.5745, Sailing.getInstance().traceLocation.getLongitude(), 1e-9);
    }
}

/*
 * Covers route planning and following on the map. The tests plan a multi-point route once the user
 * has PRO, check that a point off the water is refused, and check that sailing away from a route
 * prompts for a new route or for ending it. The planner keeps its points in the static
 * RouteFragment.points. Starting a route moves them into Sailing's routePoints, with the current
 * position at index 0. pick and routed drive the planner's rows and the location picker inside the
 * route sheet, waiting at each step.
 */
package mobi.vallefen.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.LocationPickerFragment;
import mobi.vallefen.sail.RouteFragment;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
    OnMap on;

    @After
    public void close() {
        if (on != null) on.close();
    }

    @Test
    public void planMultiPointRouteWithProAndFollowIt() throws Exception {
        String token = TestSupport.signIn("Ewa");
        on = OnMap.open(53.745, 21.70);
        // Without PRO, the route button opens the PRO sheet instead of the route sheet.
        on.map.sailingConstraintLayout.performClick();
        DialogFragment pro = on.shown("ProFragment");
        assertNull(on.activity.getSupportFragmentManager().findFragmentByTag("RouteBottomSheetDialogFragment"));
        pro.dismiss();
        // The purchase is made on the backend, so the purchases timer is made due and ticked until
        // the app reads the new PRO state.
        TestSupport.buyPro(token);
        MainActivity.updateTimerDate("purchases", null);
        OnMap.tick();
        TestSupport.waitFor(() -> Sailing.getInstance().isPro);

        on.map.sailingConstraintLayout.performClick();
        Fragment sheet = on.shown("RouteBottomSheetDialogFragment");
        // Row 1 is the final-point row, so the first pick sets the destination.
        pick(sheet, 1, new LatLng(53.77, 21.78));
        // Adding a point and picking row 1 again puts the new point before the destination.
        OnMap.click(routed(sheet, 2), R.id.addPointButton);
        pick(sheet, 1, new LatLng(53.74, 21.76));
        RouteFragment planned = routed(sheet, 3);
        // Row 2 is the second picked point. The distance label below sums legs of roughly 4.0 km
        // and 3.6 km.
        assertEquals("Śniardwy", rowText(planned, 2));
        // the two straight legs, 53.745/21.70 to 53.74/21.76 to 53.77/21.78
        assertEquals("7587.9 m", ((TextView) planned.requireView().findViewById(R.id.distanceTextView)).getText().toString());
        OnMap.click(planned, R.id.startRouteButton);

        assertTrue(Sailing.getInstance().isRoute());
        // Three points: the start, then the added point at index 1, then the destination at index
        // 2.
        assertEquals(3, Sailing.getInstance().routePoints.size());
        assertEquals(53.74, Sailing.getInstance().routePoints.get(1).getLatitude(), 1e-6);
        assertEquals(53.77, Sailing.getInstance().routePoints.get(2).getLatitude(), 1e-6);
        // Starting the route closes the route sheet.
        TestSupport.waitFor(() -> on.activity.getSupportFragmentManager().findFragmentByTag("RouteBottomSheetDialogFragment") == null);
        on.moveTo(53.745, 21.70);
        // After a fix, the map draws the part of the route still to sail.
        assertNotNull(on.map.mapboxMap.getStyle().getLayer("routeToDo"));
    }

    /** Waits until the planner shows a route through n points (the loader gone, its start button active). */
    static RouteFragment routed(Fragment sheet, int n) throws InterruptedException {
        // Waits until there are n points and every point after index 0 is set, and until the start
        // button is shown with tag 1. For example, after the first pick n is 2: the start and the
        // picked destination.
        RouteFragment route = OnMap.child(sheet, RouteFragment.class);
        Button start = route.requireView().findViewById(R.id.startRouteButton);
        TestSupport.waitFor(() -> RouteFragment.points.size() == n && !RouteFragment.points.subList(1, n).contains(null)
                && start.isShown() && Integer.valueOf(1).equals(start.getTag()));
        return route;
    }

    static String rowText(RouteFragment route, int row) {
        RecyclerView list = route.requireView().findViewById(R.id.routeRecyclerView);
        // The row must already have a view holder. A row off screen has none and fails here.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.pointTextView)).getText().toString();
    }

    /** Taps a row of the route list, pans the picker to the point and sets it. */
    static void pick(Fragment sheet, int row, LatLng at) throws InterruptedException {
        RouteFragment route = OnMap.child(sheet, RouteFragment.class);
        RecyclerView list = route.requireView().findViewById(R.id.routeRecyclerView);
        // The list lays out rows asynchronously, so the test waits for the row before clicking it.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.pointTextView).performClick();
        LocationPickerFragment picker = OnMap.child(sheet, LocationPickerFragment.class);
        TestSupport.waitFor(() -> picker.mapboxMap != null && picker.mapboxMap.getStyle() != null);
        OnMap.panTo(picker.mapboxMap, at);
        OnMap.click(picker, R.id.setButton);
    }

    @Test
    public void plannerRefusesPointAwayFromWater() throws Exception {
        TestSupport.buyPro(TestSupport.signIn("Olek"));
        on = OnMap.open(53.745, 21.70);
        TestSupport.waitFor(() -> Sailing.getInstance().isPro);
        on.map.sailingConstraintLayout.performClick();
        Fragment sheet = on.shown("RouteBottomSheetDialogFragment");
        // This point is on land, so the planner shows an error sheet and keeps no point.
        pick(sheet, 1, new LatLng(53.90, 21.30));

        Fragment alert = on.shown("SimpleBottomSheetDialogFragment");
        assertEquals(on.activity.getString(R.string.route_error_not_water),
                ((TextView) alert.requireView().findViewById(R.id.basicAlertTextView)).getText().toString());
        assertTrue(RouteFragment.points.isEmpty());
        RouteFragment route = OnMap.child(sheet, RouteFragment.class);
        // Row 1 still invites adding a final point, so nothing was stored.
        assertEquals(on.activity.getString(R.string.route_add_final_point), rowText(route, 1));
    }

    @Test
    public void farFromRouteAsksToReplanOrEnd() throws Exception {
        TestSupport.signIn("Iga");
        on = OnMap.open(53.745, 21.70);
        // Tapping a point and choosing the trace-to option starts a one-leg route from the current
        // fix.
        on.tap(new LatLng(53.74, 21.715));
        OnMap.click(on.shown("MapTapBottomSheetDialogFragment"), R.id.dialogTraceToConstraintLayout);
        TestSupport.waitFor(() -> Sailing.getInstance().isRoute());

        // Two fixes at a spot off the route come before the far-away sheet is expected.
        on.moveTo(53.73, 21.65);
        on.moveTo(53.73, 21.65);
        Fragment far = on.shown("RouteFarBottomSheetDialogFragment");
        OnMap.click(far, R.id.newRouteButton);
        // A new route is planned from where the sailor is now, so its first point has the fix's
        // longitude.
        TestSupport.waitFor(() -> Math.abs(Sailing.getInstance().routePoints.get(0).getLongitude() - 21.65) < 1e-6);
        assertTrue(Sailing.getInstance().isRoute());
        on.moveTo(53.73, 21.65); // back on the (new) route: the prompt may come again

        // The second time, the sailor is farther off and ends the route instead.
        on.moveTo(53.78, 21.80);
        on.moveTo(53.78, 21.80);
        OnMap.click(on.shown("RouteFarBottomSheetDialogFragment"), R.id.endRouteButton);
        assertFalse(Sailing.getInstance().isRoute());
        on.moveTo(53.78, 21.80);
        // With no route, the distance-to-destination label is hidden.
        assertEquals(View.GONE, on.map.toDestTextView.getVisibility());
    }
}

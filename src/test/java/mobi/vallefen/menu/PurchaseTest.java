/*
 * Tests purchases made from the menu, where StandInLedger decides what the next billing flow
 * yields. A flow with nothing set leaves the user without pro, both in Sailing and on the backend.
 * After setNextPurchase, the same button grants pro and shows the success alert. In the shop, a
 * bought map is marked as bought and recorded as a backend order, and its contour layer on the map
 * becomes visible.
 */
package mobi.vallefen.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.StandInLedger;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private MenuSheet menu;

    @After
    public void close() {
        menu.close();
    }

    @Test
    public void proBoughtAfterACancelledFlowMakesTheUserPro() throws Exception {
        menu = new MenuSheet("Piotr");
        menu.open(R.id.premiumConstraintLayout, ProFragment.class);
        // The buy button is used only after the loader hides.
        TestSupport.waitFor(() -> menu.view(R.id.loaderConstraintLayout).getVisibility() == View.GONE);

        menu.click(R.id.buyButton);
        // With no purchase set, the flow yields nothing; two seconds of main-looper time let it
        // finish before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(Sailing.getInstance().isPro);
        assertFalse(TestSupport.call("get_maps", menu.token).getBoolean("pro"));

        // Sets the next flow to return the pro product, so the second click buys it.
        StandInLedger.setNextPurchase(menu.activity().getString(R.string.pro_product_id));
        menu.click(R.id.buyButton);
        menu.alert(menu.activity().getString(R.string.pro_success));
        assertTrue(TestSupport.call("get_maps", menu.token).getBoolean("pro"));
        // Sailing's isPro is updated after the server call, so the test advances the looper and
        // then polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> Sailing.getInstance().isPro);
        // With pro active, the lengthening panel is shown.
        assertEquals(View.VISIBLE, menu.view(R.id.lengtheningNestedScrollView).getVisibility());
    }

    @Test
    public void mapBoughtInTheShopIsMarkedBoughtAndItsContoursShown() throws Exception {
        menu = new MenuSheet("Paweł");
        // the region's contour layer, which the map's style (not served here) holds, hidden
        MapFragment map = (MapFragment) menu.activity().getSupportFragmentManager().findFragmentByTag("sail");
        // The layer id is the map layer prefix, an underscore and the region's name; it starts
        // hidden, so only the purchase can reveal it.
        Layer contours = new LineLayer(MainActivity.MAP_LAYER_PREFIX + "_Beldany", "contours");
        contours.setProperties(PropertyFactory.visibility(Property.NONE));
        // The layer is added to the live style before the shop opens.
        map.mapboxMap.getStyle().addLayer(contours);
        menu.open(R.id.shopConstraintLayout, ShopFragment.class);
        View beldany = menu.row(R.id.productsRecyclerView, "Bełdany");
        assertNotNull(MenuSheet.find(menu.view(R.id.productsRecyclerView), "Wielkie Jeziora Mazurskie"));
        // Before the purchase, the row's bought label is gone.
        assertEquals(View.GONE, beldany.findViewById(R.id.boughtTextView).getVisibility());

        StandInLedger.setNextPurchase("map_beldany");
        beldany.findViewById(R.id.buyButton).performClick();
        // The row is found again on each poll, because the list may rebind its views after the
        // purchase.
        TestSupport.waitFor(() -> {
            View row = menu.rowNow(R.id.productsRecyclerView, "Bełdany");
            return row != null && row.findViewById(R.id.boughtTextView).getVisibility() == View.VISIBLE;
        });
        assertEquals(2, TestSupport.call("get_maps", menu.token).getJSONArray("orders").getJSONObject(0).getInt("idMapProduct"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Polls until the contour layer's visibility property reads visible.
        TestSupport.waitFor(() -> Property.VISIBLE.equals(contours.getVisibility().value));
    }
}

/*
 * Checks the point-of-interest sync from start to end against the backend. It signs in, learns the
 * server's POI count with a direct call, and launches MainActivity so its syncs fill the local
 * Realm. It then empties the POI table and syncs with the stored date, expecting nothing to come
 * back. Finally it plants an extra row, drops the date and syncs again, expecting only the
 * server's rows.
 */
package mobi.vallefen.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.realm.Realm;
import mobi.vallefen.MainActivity;
import mobi.vallefen.TestSupport;
import mobi.vallefen.callbacks.LoadToMapEvent;
import mobi.vallefen.models.realmObjects.RMDangerArea;
import mobi.vallefen.models.realmObjects.RMEvent;
import mobi.vallefen.models.realmObjects.RMPoi;
import mobi.vallefen.models.realmObjects.RMSign;
import mobi.vallefen.models.realmObjects.RMWaterObject;
import mobi.vallefen.models.rest.Rest;

/**
 * The map data syncs (models/rest/Rest) that MapFragment starts as the main screen opens: the
 * server's rows land in the local database, an unchanged server date downloads nothing, and a new
 * download replaces what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class RestSyncTest {
    /**
     * Set when a "poi" LoadToMapEvent arrives on the bus. It tells the test that a sync has
     * finished even when no rows changed.
     */
    private boolean poiLoaded;

    @Subscribe
    public void onLoadToMapEvent(LoadToMapEvent event) {
        if (event.what.equals("poi")) poiLoaded = true;
    }

    @Test
    public void syncStoresRowsDownloadsOnlyOnANewDateAndReplaces() throws Exception {
        String token = TestSupport.signIn("Ola");
        int serverPois = TestSupport.call("pois", token).getJSONArray("poi").length();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = TestSupport.prefs();

        // Waits for all five tables and the stored POI date, so the first sync has finished before
        // its rows are touched.
        TestSupport.waitFor(() -> count(RMPoi.class) == serverPois && count(RMWaterObject.class) > 0
                && count(RMEvent.class) > 0 && count(RMDangerArea.class) > 0 && count(RMSign.class) > 0
                && prefs.contains("poisDate"));

        // the stored date matches the server's: nothing is downloaded, the local rows stay as they are
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(RMPoi.class);
        realm.commitTransaction();
        // Registered only after the first sync is done, so that sync's own event cannot set
        // poiLoaded early.
        EventBus.getDefault().register(this);
        Rest.poisSync(prefs);
        TestSupport.waitFor(() -> poiLoaded);
        assertEquals(0, count(RMPoi.class));

        // without a stored date the next sync downloads again and replaces the rows: a stale one is gone
        realm.beginTransaction();
        RMPoi renamed = new RMPoi();
        // The -1 id lets this planted row be looked up after the next sync.
        renamed.realmSet$id(-1);
        realm.insert(renamed);
        realm.commitTransaction();
        prefs.edit().remove("poisDate").apply();
        Rest.poisSync(prefs);
        // The count alone could match even if some server row were missing, so the planted row is
        // also looked up by id below.
        TestSupport.waitFor(() -> count(RMPoi.class) == serverPois);
        assertTrue(realm.where(RMPoi.class).equalTo("id", -1).findAll().isEmpty());

        EventBus.getDefault().unregister(this);
        realm.close();
        controller.pause().stop().destroy();
    }

    private static int count(Class<? extends io.realm.RealmObject> type) {
        // Opens and closes its own Realm instance on every call, so each count reads the latest
        // committed state.
        Realm realm = Realm.getDefaultInstance();
        int n = realm.where(type).findAll().size();
        realm.close();
        return n;
    }
}

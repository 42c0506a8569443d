package mobi.vallefen.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mobi.vallefen.MainActivity;
import mobi.vallefen.TestSupport;
import mobi.vallefen.callbacks.LogoutEvent;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.login.LoginActivity;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.sail.MapFragment;

/** The main screen's session handling: signing out on request and when the server no longer knows the token. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aLogoutEventEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        String token = TestSupport.signIn("Iga");
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        EventBus.getDefault().post(new LogoutEvent());
        TestSupport.idle();
        assertEquals(LoginActivity.class.getName(), nextScreen(controller.get()));
        assertTrue(controller.get().isFinishing());
        assertFalse(TestSupport.prefs().contains("token"));
        assertEquals("", RestClient.token);
        // the server forgot the session too
        TestSupport.waitFor(() -> unknown(token));
    }

    @Test
    public void aLocationsAnswerWithError102SignsOut() throws Exception {
        TestSupport.backendUrl();
        TestSupport.signIn("Iga", "no-such-token");
        // a fresh start: every timer runs on its first tick, the first locations call asks for all users
        MainActivity.timers.clear();
        Sailing.getInstance().refreshingI = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        String[] next = new String[1];
        TestSupport.waitFor(() -> (next[0] = nextScreen(controller.get())) != null);
        assertEquals(LoginActivity.class.getName(), next[0]);
        assertNull(TestSupport.prefs().getString("token", null));
    }

    @Test
    public void aMapRestoredAfterTheProcessEndedHasItsMarkerIcons() throws Exception {
        TestSupport.signIn("Iga");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        // the process ends in the background: its tables and the map's icons go with it
        MainActivity.buoysImages.clear();
        MapFragment.buoysBitmap.clear();

        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertFalse(MapFragment.buoysBitmap.isEmpty());
    }

    /** The next screen of the app started (the system's permission request is passed over). */
    static String nextScreen(MainActivity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    static boolean unknown(String token) {
        try {
            return TestSupport.call("user_boats", token).getJSONObject("error").getInt("code") == 102;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Checks where the splash screen sends the user. It goes to the intro when no complete session is
 * stored and to the map when a token and a name are. A map app link's place is saved to
 * preferences before it moves on.
 */
package mobi.vallefen.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.vallefen.MainActivity;
import mobi.vallefen.TestSupport;
import mobi.vallefen.helpers.RestClient;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends Screens {

    @Test
    public void withoutStoredTokenAndNameShowsTheIntro() throws Exception {
        TestSupport.backendUrl();
        next(open(SplashActivity.class, new Intent()), IntroActivity.class);

        // a token without a name is an unfinished sign-up: the intro again
        TestSupport.prefs().edit().putString("token", "t0").putString("name", "").commit();
        next(open(SplashActivity.class, new Intent()), IntroActivity.class);
    }

    @Test
    public void withStoredSessionGoesToTheMap() throws Exception {
        // signIn stores a session, so the splash must go to the map and hand the stored token to
        // RestClient.
        String token = TestSupport.signIn("Ala");
        SplashActivity splash = open(SplashActivity.class, new Intent());

        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertEquals(token, RestClient.token);
    }

    @Test
    public void appLinkStoresThePlaceToShow() throws Exception {
        // The link's last path segment holds latitude, longitude and zoom, separated by commas.
        // Each is saved as a float under al_b, al_l and al_z.
        SplashActivity splash = open(SplashActivity.class, link("54.1,18.6,12"));

        assertEquals(54.1f, TestSupport.prefs().getFloat("al_b", 0), 0);
        assertEquals(18.6f, TestSupport.prefs().getFloat("al_l", 0), 0);
        assertEquals(12f, TestSupport.prefs().getFloat("al_z", 0), 0);
        // No session is stored here, so the link still leads to the intro.
        assertEquals(IntroActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void appLinkWithoutThreePartsChangesNothing() throws Exception {
        TestSupport.prefs().edit().putFloat("al_b", 50f).commit();
        // With only two parts the whole link is ignored: the earlier al_b keeps 50 and al_l is
        // never written.
        SplashActivity splash = open(SplashActivity.class, link("54.1,18.6"));

        assertEquals(50f, TestSupport.prefs().getFloat("al_b", 0), 0);
        assertFalse(TestSupport.prefs().contains("al_l"));
        assertEquals(IntroActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    private static Intent link(String place) {
        // Builds a VIEW intent for a map link whose last path segment is the place.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sailmap.example/map/" + place));
    }
}

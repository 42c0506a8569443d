/*
 * Gives the login area's tests a shared base for following screen changes. open builds an activity
 * and records its controller; next waits for the intent the current screen starts, checks its
 * target class and opens it, so a test walks splash, intro and the screens after them. Alerts are
 * read from the simple bottom sheet, with polling helpers for slow server answers. After each test
 * every opened activity is destroyed and the Facebook test account and access token are cleared.
 */
package mobi.vallefen.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.TestSupport;

/**
 * What the login area's tests share: following the screens a user is sent to, the alerts shown,
 * and no Facebook account or session left for the next test.
 */
abstract class Screens {
    /**
     * Holds every controller opened by open, so all of them are torn down after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // The Facebook test account and token are static, so clearing them keeps one test's login
        // out of the next.
        LoginManager.setTestAccount(null);
        AccessToken.setCurrentAccessToken(null);
    }

    <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Waits for the screen that `from` starts (timers and server answers included), checks its class and opens it. */
    <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Blocks through waitFor until some screen is started, then checks that it is the expected
        // class before opening it.
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** Clicks the view and opens the screen that follows. */
    <T extends Activity> T next(Activity from, Class<T> type, int click) throws InterruptedException {
        from.findViewById(click).performClick();
        return next(from, type);
    }

    static Intent started(Activity from) throws InterruptedException {
        // A one-element array lets the lambda store the found intent, since a captured local must
        // be effectively final.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = startedNow(from)) != null);
        return next[0];
    }

    static Intent startedNow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents started from the application context are queued on the application's shadow, not
        // the activity's, so both are checked.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A new user's way in: the splash screen, then the intro. */
    IntroActivity intro() throws Exception {
        // The backend address is set before the splash screen starts, so its first requests reach
        // the test server.
        TestSupport.backendUrl();
        return next(open(SplashActivity.class, new Intent()), IntroActivity.class);
    }

    /** The text of the alert sheet shown on the screen, or null. */
    static String alert(FragmentActivity activity) {
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("SimpleBottomSheetDialogFragment");
        // This returns null both when no sheet is shown and when its view is not created yet.
        return sheet == null || sheet.getView() == null ? null
                : ((TextView) sheet.requireView().findViewById(R.id.basicAlertTextView)).getText().toString();
    }

    /** Waits (up to 5 s) for the alert sheet to show the text. */
    static void assertAlert(FragmentActivity activity, int text) throws InterruptedException {
        String expected = activity.getString(text);
        // 250 tries of 20 ms make the 5-second limit; the loop stops early once the text matches.
        for (int i = 0; i < 250 && !expected.equals(alert(activity)); i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        assertEquals(expected, alert(activity));
    }

    /** Lets answers that might come arrive (for checking that nothing happens). */
    static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give about half a second for late answers to land.
        for (int i = 0; i < 25; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
    }

    static String email() {
        // The nanoTime part gives each call a new address, so sign-ups never collide with earlier
        // ones.
        return "sailor" + System.nanoTime() + "@example.com";
    }
}

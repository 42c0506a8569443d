/*
 * Starts the app at SplashActivity and walks the chain of activities it launches, up to six of
 * them. For each one it prints the class, the fragment tree and the visible texts. When the
 * start.session property is set, TestSupport first signs in a fresh account, so the walk begins
 * with a stored session.
 */
package mobi.vallefen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import mobi.vallefen.login.SplashActivity;

/**
 * The start command (README): starts the backend stand-in, launches SplashActivity in Robolectric,
 * follows the activities it starts and prints each screen reached. -Dstart.session=NAME first stores
 * a signed-in session for a new account of that name. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + TestSupport.backendUrl());
        String session = System.getProperty("start.session", "");
        if (!session.isEmpty()) {
            TestSupport.signIn(session);
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each hop prints the current activity, waits for the intent it starts, and builds the
        // activity that intent names. When no intent arrives, the walk ends.
        for (int hop = 0; activity != null && hop < 6; hop++) {
            print(activity);
            Intent next = null;
            // Up to 150 tries of about 20 ms each, roughly three seconds. Each try checks the
            // activity's own started intents first, then the application's.
            for (int i = 0; i < 150 && next == null; i++) {
                TestSupport.idle();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                Thread.sleep(20);
            }
            // An intent with no component names no class to build, so the walk stops there.
            if (next != null && next.getComponent() == null) {
                System.out.println("== (left the app) " + next);
                break;
            }
            // The next activity is built with the captured intent, so it receives the same extras.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity activity) throws InterruptedException {
        // About half a second of looper drains lets the new screen load and settle before its
        // texts are read.
        for (int i = 0; i < 25; i++) {
            TestSupport.idle();
            Thread.sleep(20);
        }
        System.out.println("== " + activity.getClass().getName());
        if (activity instanceof FragmentActivity) {
            printFragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), "   fragment ");
        }
        System.out.println("   texts:" + TestSupport.texts(activity.getWindow().getDecorView()));
    }

    private static void printFragments(List<Fragment> fragments, String prefix) {
        for (Fragment fragment : fragments) {
            System.out.println(prefix + fragment.getClass().getSimpleName() + (fragment.getTag() != null ? " (" + fragment.getTag() + ")" : ""));
            // Child fragments are printed under their parent, two more spaces in for each level.
            printFragments(fragment.getChildFragmentManager().getFragments(), "  " + prefix);
        }
    }
}

/*
 * Runs two Robolectric scenarios. The first starts a trace from the map and stops it, checking the
 * window's keep-screen-on flag, the foreground notification and the service's static flag. The
 * second delivers a push intent to the receiver the manifest registers, then checks the
 * notification that receiver posts and the activity its tap intent names. Only the trace test
 * builds an activity, and the teardown closes it. Static helpers deliver a push, read a
 * notification's tap target and test the window flag.
 */
package mobi.vallefen.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.login.SplashActivity;
import mobi.vallefen.sail.MapFragment;
import mobi.vallefen.services.FirebaseMessageReceiver;
import mobi.vallefen.services.ForegroundService;

/** The foreground service a trace keeps running, and push messages turned into notifications. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Only the trace test assigns this, so in the push test it stays null.
     */
    ActivityController<MainActivity> controller;

    @After
    public void finish() {
        // A null controller means no activity was built, so there is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aTraceKeepsTheScreenOnAndRunsTheForegroundServiceUntilItStops() throws Exception {
        TestSupport.signIn("Ewa");
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions, background included, are granted before the activity is set up, so
        // the trace starts with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MapFragment map = (MapFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sail");
        // The play button is used only after the map reports ready; waitFor polls the flag.
        TestSupport.waitFor(() -> map.mapReady);

        map.playActionButton.performClick();
        // Runs pending main-looper work so that the window flag and the recorded service start
        // reflect the click.
        TestSupport.idle();
        assertTrue(keepsScreenOn(controller.get()));
        // Robolectric records started services instead of running them, so the test builds the
        // service itself from the captured intent to run the app's own start command.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        // Uses startId 1; the stop command later goes to this same instance with startId 2.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // foregroundActive is static, so it outlives this instance; the stop step below must clear
        // it.
        assertTrue(ForegroundService.foregroundActive);

        // Stopping goes through a confirmation dialog tagged "ConfirmBottomSheetDialogFragment",
        // which is looked up and confirmed after idling.
        map.stopActionButton.performClick();
        TestSupport.idle();
        ((androidx.fragment.app.DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("ConfirmBottomSheetDialogFragment")).requireView().findViewById(R.id.confirmButton).performClick();
        TestSupport.idle();
        assertFalse(keepsScreenOn(controller.get()));
        // The next recorded start is the stop request; fed to the same instance, it must make the
        // service stop itself and clear the static flag.
        Intent stop = shadowOf(app).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(ForegroundService.foregroundActive);

        // Advances the main looper by 1.5 s, so work delayed up to that long runs inside the test
        // and not during teardown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void aPushMessageNotifiesAndItsTapOpensSplashOrTheRunningMap() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the messaging action within the app's package, so the test checks the manifest
        // registration and not just that the class exists.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo registered = app.getPackageManager().resolveService(push, 0);
        assertEquals(FirebaseMessageReceiver.class.getName(), registered.serviceInfo.name);

        // With no foreground service running, a tap on the push notification opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), opens(deliver(push.putExtra("message", "Sztorm idzie"))));

        // Starting the service with the "startforeground" action puts it in the running state; the
        // next push must then open MainActivity and use the message as its title.
        ServiceController<ForegroundService> foreground = Robolectric.buildService(ForegroundService.class,
                new Intent(app, ForegroundService.class).setAction("startforeground")).create().startCommand(0, 1);
        // The same push intent is reused; putExtra overwrites the earlier "message" value.
        Notification notification = deliver(push.putExtra("message", "Port zamknięty"));
        assertEquals("Port zamknięty", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), opens(notification));
        // Stops the service so the static flag does not carry into other tests.
        foreground.withIntent(new Intent(app, ForegroundService.class).setAction("stopforeground")).startCommand(0, 2);
    }

    /** Hands the push to the receiver registered for it, as the Firebase stand-in does; returns the notification it posts. */
    static Notification deliver(Intent push) {
        Robolectric.buildService(FirebaseMessageReceiver.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes are read under id 0, so the second read returns the later post.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        return notification;
    }

    static String opens(Notification notification) {
        PendingIntent tap = notification.contentIntent;
        // Robolectric's PendingIntent shadow keeps the wrapped intent; its component class is what
        // a tap would open.
        return shadowOf(tap).getSavedIntent().getComponent().getClassName();
    }

    static boolean keepsScreenOn(MainActivity activity) {
        // Masks the window flags; a non-zero result means FLAG_KEEP_SCREEN_ON is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}

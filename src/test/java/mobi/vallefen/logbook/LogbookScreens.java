/*
 * Gives the logbook tests a shared base: one MainActivity per test, the map's menu sheet and the
 * screens it hosts, and server calls made with the signed-in token. start and openLogbook create
 * the activity, showLogbook opens the sheet, and current names the screen shown in it; click,
 * type, tap and menuItem then act on that screen. Each test sets token itself before it calls
 * trace, history or detail. Before each test the FileProvider cache is emptied, and after it the
 * activity is torn down.
 */
package mobi.vallefen.logbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;

/** What the logbook tests share: the app started on the map, the menu sheet's screens, the user's traces. */
abstract class LogbookScreens {
    /**
     * This is set only by start, so it stays null in tests that never open the app.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Each test sets the token after signing in; every server helper here sends it.
     */
    String token;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the folders it resolved in a static cache, while each test has new app folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must make it readable before it can be
        // cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void close() {
        // Skips the teardown when the test never started the activity.
        if (controller != null) {
            // Moves the activity through pause, stop and destroy in lifecycle order, so its
            // observers and timers are released before the next test.
            controller.pause().stop().destroy();
        }
    }

    JSONArray history() {
        try {
            // Checked exceptions are rethrown unchecked, so the lambdas handed to waitFor can call
            // this without a try block.
            return TestSupport.call("history", token).getJSONArray("traces");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    JSONObject detail(int id) {
        try {
            return TestSupport.call("history_trace", token, "id", String.valueOf(id)).getJSONObject("trace");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A trace on Śniardwy as the app uploads one (trace_data); returns its id. */
    int trace(String start, int metres, int seconds) throws Exception {
        // The nanoTime lid keeps each upload distinct; start and end are the same time, and the
        // server's id for the new trace is returned.
        return TestSupport.call("trace_data", token, "lid", "t" + System.nanoTime(), "start", start, "end", start,
                "distance", String.valueOf(metres), "seconds", String.valueOf(seconds), "avgSpeed", "57", "maxSpeed", "80",
                "wos", "1", "closed", "1").getInt("id");
    }

    void start() {
        // setup takes the activity through create, start and resume, so its views exist once this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void openLogbook() throws Exception {
        start();
        // Any trace row ends its speed label with "m/s]", so this waits until at least one row is
        // listed.
        showLogbook("m/s]");
    }

    /** The map's menu button, then the sheet's Logbook row; waits for the text to show. */
    void showLogbook(String shown) throws Exception {
        activity.findViewById(R.id.menuImageButton).performClick();
        // Both the sheet and its Logbook row must exist before the click, because the sheet's
        // content comes in after the fragment is added.
        TestSupport.waitFor(() -> menu() != null && sheet().findViewById(R.id.logbookConstraintLayout) != null);
        sheet().findViewById(R.id.logbookConstraintLayout).performClick();
        TestSupport.waitFor(() -> current() instanceof LogbookFragment && TestSupport.texts(sheet()).contains(shown));
    }

    DialogFragment menu() {
        // This is null until the menu button has opened the sheet.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
    }

    View sheet() {
        // requireDialog throws if the sheet has no dialog yet, so call this only after menu() is
        // non-null.
        return menu().requireDialog().getWindow().getDecorView();
    }

    /** The screen shown in the menu sheet. */
    Fragment current() {
        // Screens replace one another in the sheet's menuFrameLayout through the child fragment
        // manager, so this always returns the one shown now.
        return menu().getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    void confirm(boolean yes) throws Exception {
        confirm(activity, yes);
    }

    /** Answers the confirmation sheet shown over the activity. */
    static void confirm(FragmentActivity host, boolean yes) throws Exception {
        // The sheet is added asynchronously, so it is awaited before its buttons are used.
        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("ConfirmBottomSheetDialogFragment") != null);
        DialogFragment sheet = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("ConfirmBottomSheetDialogFragment");
        sheet.requireView().findViewById(yes ? R.id.confirmButton : R.id.cancelButton).performClick();
        // Waiting for the sheet to go makes sure its answer has been handled before the test goes
        // on.
        TestSupport.waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("ConfirmBottomSheetDialogFragment") == null);
    }

    /** The latest activity started with the action or class; others started meanwhile (e.g. permission requests) are passed over. */
    static Intent started(Activity host, String actionOrClass) {
        // Each call removes the next started intent, so intents that do not match are dropped for
        // good.
        for (Intent next; (next = shadowOf(host).getNextStartedActivity()) != null; ) {
            // Matches an implicit intent by action, or an explicit one by component class; the
            // null check skips intents that name no component.
            if (actionOrClass.equals(next.getAction())
                    || next.getComponent() != null && actionOrClass.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(actionOrClass + " not started");
    }

    /** Clicks a view of the screen shown in the menu sheet. */
    void click(int id) {
        // findViewById returns null, and the click throws, when the shown screen has no such view.
        current().requireView().findViewById(id).performClick();
    }

    void type(int id, String text) {
        ((EditText) current().requireView().findViewById(id)).setText(text);
    }

    /**
     * performIdentifierAction runs the item's handler without the menu ever being shown.
     */
    static void menuItem(View screen, int item) {
        ((MaterialToolbar) screen.findViewById(R.id.materialToolbar)).getMenu()
                .performIdentifierAction(item, 0);
    }

    /** Clicks the first label showing the text, or the clickable view that holds it. */
    static void tap(View root, String text) {
        View view = TestSupport.find(root, text);
        // Climbs from the label to the first ancestor with a click listener, such as a list row;
        // without one it runs past the root and fails.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void longPress(View root, String text) {
        View view = TestSupport.find(root, text);
        // Climbs the same way but stops at the first long-clickable ancestor.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }
}

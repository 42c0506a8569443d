/*
 * Drives the menu the way a user reaches it, on top of a signed-in MainActivity with the menu
 * sheet already open. The sheet is found by the tag "menu", and its current screen is whatever
 * fragment sits in menuFrameLayout. Every lookup re-reads the live activity and sheet. The waits
 * poll TestSupport.waitFor until a condition holds, because screens and backend replies arrive
 * asynchronously. Text lookups walk only visible views, row lookups climb from the matching text
 * to the RecyclerView's item, and callers must close() to tear the activity down.
 */
package mobi.vallefen.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.alerts.SimpleBottomSheetDialogFragment;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

/** The menu as a user reaches it: a signed-in MainActivity, the map's menu button, the sheet's screens. */
final class MenuSheet {
    /**
     * Session token that signIn returns; tests use it for direct backend calls.
     */
    final String token;
    final ActivityController<MainActivity> controller;

    MenuSheet(String name) throws Exception {
        // Creates a new backend account under the name, then signs in with the token it returns.
        this(name, TestSupport.newAccount(name));
    }

    /** The menu of the account this token signs in. */
    MenuSheet(String name, String token) throws Exception {
        this.token = TestSupport.signIn(name, token);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The menu button is looked for only after it exists, because clicking before would
        // dereference null.
        TestSupport.waitFor(() -> activity().findViewById(R.id.menuImageButton) != null);
        activity().findViewById(R.id.menuImageButton).performClick();
        // The constructor returns only once the menu's first screen is resumed with its view
        // created.
        waitScreen(MenuFragment.class);
    }

    /** The activity (a new one once it was recreated). */
    MainActivity activity() {
        return controller.get();
    }

    MenuBottomSheetDialogFragment sheet() {
        return (MenuBottomSheetDialogFragment) activity().getSupportFragmentManager().findFragmentByTag("menu");
    }

    /** The screen shown in the sheet. */
    Fragment screen() {
        MenuBottomSheetDialogFragment sheet = sheet();
        // Null when no sheet is shown, for example after it was dismissed.
        return sheet == null ? null : sheet.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T waitScreen(Class<T> type) throws InterruptedException {
        // Requires the requested type, a created view and the resumed state. screen() is re-read
        // on each check because the fragment can change between polls.
        TestSupport.waitFor(() -> type.isInstance(screen()) && screen().getView() != null && screen().isResumed());
        return (T) screen();
    }

    <T extends View> T view(int id) {
        // requireView throws if the current screen has no view yet, so call this after waitScreen.
        return screen().requireView().findViewById(id);
    }

    /** The back key, as the sheet takes it. */
    void back() {
        ((ComponentDialog) sheet().requireDialog()).getOnBackPressedDispatcher().onBackPressed();
    }

    void click(int id) {
        view(id).performClick();
    }

    /** Opens a menu row's screen and waits for it. */
    <T extends Fragment> T open(int row, Class<T> type) throws InterruptedException {
        click(row);
        return waitScreen(type);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The row of a list that shows this text, once it is there. */
    View row(int listId, String text) throws InterruptedException {
        TestSupport.waitFor(() -> rowNow(listId, text) != null);
        // Searches again after the wait instead of keeping the value the poll found.
        return rowNow(listId, text);
    }

    /** The row of a list that shows this text now, or null. */
    View rowNow(int listId, String text) {
        View child = find(view(listId), text);
        // Climbs from the matched text view to the ancestor whose parent is the RecyclerView, so
        // callers get the whole item and can find its buttons by id.
        while (child != null && !(child.getParent() instanceof RecyclerView)) {
            child = (View) child.getParent();
        }
        return child;
    }

    /** Waits for an alert showing this text. */
    void alert(String text) throws InterruptedException {
        TestSupport.waitFor(() -> alertShown(text));
    }

    boolean alertShown(String text) {
        return activity().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SimpleBottomSheetDialogFragment && find(f.getView(), text) != null);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits for a check on the backend's state (calls the app makes arrive asynchronously). */
    static void waitServer(Check check) throws InterruptedException {
        TestSupport.waitFor(() -> {
            // A check that throws, such as a backend call whose reply lacks a field, counts as not
            // yet true, so polling goes on.
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The shown view holding this text, if any. */
    static View find(View view, String text) {
        // A view that is invisible or gone is skipped along with its children, so hidden text
        // never matches.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches on a substring, and the first hit in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** A dialog fragment the activity shows, by tag, once its view is there. */
    static Fragment dialog(FragmentActivity activity, String tag) throws InterruptedException {
        TestSupport.waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            // Waits for both the fragment and its view, because a tagged fragment can be added
            // before its view is created.
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    void close() {
        controller.pause().stop().destroy();
    }
}

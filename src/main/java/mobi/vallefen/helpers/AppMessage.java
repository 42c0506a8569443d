/*
 * Static helpers that build bottom-sheet dialogs for alerts, confirmations, terms acceptance and
 * map signs, and show them on a given FragmentManager. The action codes (1 to 8) and message-type
 * codes (0 to 4) are plain ints passed into the dialogs. Each call creates a new dialog instance
 * and shows it under a fixed tag.
 */
package mobi.vallefen.helpers;

import androidx.fragment.app.FragmentManager;

import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.alerts.SimpleBottomSheetDialogFragment;
import mobi.vallefen.sail.MapSignBottomSheetDialogFragment;

/**
 * Klasa powiadomień
 **/

public class AppMessage {

    /**
     * Action codes passed to the dialogs as their action argument; the values in this group are
     * all distinct.
     */
    public static final int DELETE_BOAT_ACTION = 1;
    public static final int DELETE_TRACE_ACTION = 2;
    public static final int DELETE_LOGBOOK_IMAGE_ACTION = 3;
    public static final int SAFETY_CALL_ACTION = 4;
    public static final int DELETE_DANGER_AREA_ACTION = 5;

    public static final int DELETE_NOTE_ACTION = 6;
    public static final int DELETE_REPORT_ACTION = 7;

    public static final int CONFIRM_TERMS_ACTION = 8;

    /**
     * Message-type codes use a separate numbering from the action codes. For example, 1 is both
     * ERROR and DELETE_BOAT_ACTION, so the argument position decides which one is meant.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int NONE = 4;


    /**
     * This is the only helper here that skips showing when the FragmentManager is destroyed; the
     * others call show unconditionally. show commits a fragment transaction, which throws
     * IllegalStateException if the host has already saved its state.
     */
    public static void displaySimpleAlert(FragmentManager fragmentManager, String message, int action) {
        SimpleBottomSheetDialogFragment mBottomSheetDialogFragment = new SimpleBottomSheetDialogFragment(action, message);
        if(!fragmentManager.isDestroyed()){
            mBottomSheetDialogFragment.show(fragmentManager, "SimpleBottomSheetDialogFragment");
        }
    }

    /**
     * Same as displaySimpleAlert, but passes true as the dialog's third argument and does not
     * check whether the manager is destroyed.
     */
    public static void displaySimpleAlertNight(FragmentManager fragmentManager, String message, int action) {
        SimpleBottomSheetDialogFragment mBottomSheetDialogFragment = new SimpleBottomSheetDialogFragment(action, message, true);
        mBottomSheetDialogFragment.show(fragmentManager, "SimpleBottomSheetDialogFragment");

    }

    /**
     * Builds the confirm dialog from the action, a true flag and the url instead of from a message
     * text.
     */
    public static void displayConfirmTerms(FragmentManager fragmentManager, int action, String url) {
        ConfirmBottomSheetDialogFragment mBottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(action, true, url);
        mBottomSheetDialogFragment.show(fragmentManager, "ConfirmBottomSheetDialogFragment");
    }


    /**
     * Uses the same tag as the simple alerts, so a tag lookup for SimpleBottomSheetDialogFragment
     * can also return this dialog.
     */
    public static void displayMapSignDialog(FragmentManager fragmentManager, String gps, String cooActual) {
        MapSignBottomSheetDialogFragment mBottomSheetDialogFragment = new MapSignBottomSheetDialogFragment(gps, cooActual);
        mBottomSheetDialogFragment.show(fragmentManager, "SimpleBottomSheetDialogFragment");
    }

    /**
     * The two overloads differ only in the type of param, int or String. Java chooses between them
     * at compile time from the argument's static type.
     */
    public static void displayConfirmAlert(FragmentManager fragmentManager, String message, int action, int param, int action2) {
        ConfirmBottomSheetDialogFragment mBottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(message, action, param, action2);
        mBottomSheetDialogFragment.show(fragmentManager, "ConfirmBottomSheetDialogFragment");
    }

    public static void displayConfirmAlert(FragmentManager fragmentManager, String message, int action, String param, int action2) {
        ConfirmBottomSheetDialogFragment mBottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(message, action, param, action2);
        mBottomSheetDialogFragment.show(fragmentManager, "ConfirmBottomSheetDialogFragment");
    }

    /**
     * Takes a long param and always passes 3 as the last argument, which equals
     * DELETE_LOGBOOK_IMAGE_ACTION, instead of a caller-supplied second action.
     */
    public static void deleteLogbookImageConfirmAlert(FragmentManager fragmentManager, String message, int action, long param) {
        ConfirmBottomSheetDialogFragment mBottomSheetDialogFragment = new ConfirmBottomSheetDialogFragment(message, action, param, 3);
        mBottomSheetDialogFragment.show(fragmentManager, "ConfirmBottomSheetDialogFragment");
    }
}

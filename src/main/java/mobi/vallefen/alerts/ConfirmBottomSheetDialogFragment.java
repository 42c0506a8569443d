/*
 * Shows a confirmation bottom sheet whose wording, buttons and outcome depend on an integer action
 * code passed to one of the constructors, along with the ids, text, position or map feature that
 * action needs. onCreateView inflates a day or night layout and fills the message and button
 * labels per action. It then wires the buttons: confirm posts one EventBus event per action, built
 * from the stored fields, and then dismisses. The two crash actions instead record the choice in
 * setActive and report it from onDismiss. The static MapFragment.isModalVisible flag is set true
 * in onCreate and false in onDestroy.
 */
package mobi.vallefen.alerts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mapbox.geojson.Feature;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.AppCloseCallback;
import mobi.vallefen.callbacks.AppCrashCallback;
import mobi.vallefen.callbacks.AppExpiredCallback;
import mobi.vallefen.callbacks.ConfirmTermsCallback;
import mobi.vallefen.callbacks.DeleteAccountCallback;
import mobi.vallefen.callbacks.DeleteBoatEvent;
import mobi.vallefen.callbacks.DeleteLogbookImageCallback;
import mobi.vallefen.callbacks.DeleteTraceCallback;
import mobi.vallefen.callbacks.EndTraceCallback;
import mobi.vallefen.callbacks.LocationPermissionCallback;
import mobi.vallefen.callbacks.RegattasLeaveCallback;
import mobi.vallefen.callbacks.RegattasTapCallback;
import mobi.vallefen.callbacks.SafetyCallback;
import mobi.vallefen.callbacks.UserDangerAreaDeleteCallback;
import mobi.vallefen.callbacks.UserNoteDeleteCallback;
import mobi.vallefen.callbacks.UserReportDeleteCallback;
import mobi.vallefen.register.TermsActivity;
import mobi.vallefen.sail.MapFragment;

import org.greenrobot.eventbus.EventBus;

public class ConfirmBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "ConfirmBottomSheetDialogFragment";
    /**
     * Action codes 1 to 17 pick both the text setup in onCreateView and the event posted on
     * confirm. Any other value, such as the 0 left by the no-arg constructor, takes the default
     * text branch and posts nothing on confirm.
     */
    public static final int DELETE_BOAT_ACTION = 1;
    public static final int DELETE_TRACE_ACTION = 2;
    public static final int DELETE_LOGBOOK_IMAGE_ACTION = 3;
    public static final int SAFETY_CALL_ACTION = 4;
    public static final int DELETE_DANGER_AREA_ACTION = 5;
    public static final int DELETE_NOTE_ACTION = 6;
    public static final int DELETE_REPORT_ACTION = 7;
    public static final int CONFIRM_TERMS_ACTION = 8;
    public static final int DELETE_ACCOUNT_ACTION = 9;
    public static final int LOCATION_PERMISSION_ACTION = 10;
    public static final int END_TRACE_ACTION = 11;
    public static final int APP_CRASH_CONTINUE_ACTION = 12;
    public static final int APP_CRASH_START_ACTION = 13;
    public static final int REGATTAS_LEAVE = 14;
    public static final int REGATTAS_TAP = 15;
    public static final int APP_CLOSE = 16;
    public static final int APP_EXPIRED = 17;
    /**
     * Record id passed to the delete events; it stays 0 when the chosen constructor does not set
     * it.
     */
    int id = 0;
    /**
     * Second id, read only when posting the logbook image delete event.
     */
    long id2 = 0;
    int action = 0;
    /**
     * Passed on in ConfirmTermsCallback; only the (action, isNight, type) constructor sets it.
     */
    public String type;
    /**
     * Main message; how it is joined with additionalText depends on the action branch in
     * onCreateView.
     */
    String dialogText = "";
    /**
     * User or regatta name from the constructors. It starts empty, so when a constructor does not
     * set it, the default branch shows dialogText alone.
     */
    String additionalText = "";
    /**
     * List position, sent only with the trace delete event.
     */
    int pos;
    /**
     * Map feature handed back in RegattasTapCallback when regatta details are confirmed.
     */
    Feature feature;
    public View rootView;
    TextView confirmTextView;
    ImageView confirmImageView;
    Button confirmButton;
    Button cancelButton;
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    /**
     * Picks the night layout; only the (action, isNight, type) constructor can set it.
     */
    boolean isNight = false;
    /**
     * Result of the crash dialogs: confirm sets it true, cancel sets it false, and onDismiss
     * reports it. It starts true, so closing the sheet in any other way reports true.
     */
    boolean setActive = true;

    public ConfirmBottomSheetDialogFragment() {
    }

    /**
     * For deletes that need both an id and a list position, such as the trace delete.
     */
    public ConfirmBottomSheetDialogFragment(String dialogText, int id, int pos, int action) {
        this.id = id;
        this.dialogText = dialogText;
        this.pos = pos;
        this.action = action;
    }

    /**
     * Leaves dialogText and additionalText empty and id at 0, so the layout's own text stays
     * unless the action branch sets it.
     */
    public ConfirmBottomSheetDialogFragment(int action, boolean isNight, String type) {
        this.isNight = isNight;
        this.action = action;
        this.type = type;
    }

    /**
     * additionalText holds the user name here; the default branch turns "Delete boat" and "Wind"
     * into "Delete boat Wind?".
     */
    public ConfirmBottomSheetDialogFragment(String dialogText, int id, String userName, int action) {
        this.id = id;
        this.dialogText = dialogText;
        this.additionalText = userName;
        this.action = action;
    }

    /**
     * Carries the second id that the logbook image delete event needs.
     */
    public ConfirmBottomSheetDialogFragment(String dialogText, int id, long id2, int action) {
        this.id = id;
        this.dialogText = dialogText;
        this.id2 = id2;
        this.action = action;
    }

    /**
     * Keeps the regatta feature so that confirming REGATTAS_TAP can post it back.
     */
    public ConfirmBottomSheetDialogFragment(String dialogText, int id, String regattaName, Feature feature, int action) {
        this.id = id;
        this.dialogText = dialogText;
        this.additionalText = regattaName;
        this.action = action;
        this.feature = feature;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here and cleared in onDestroy, so the map treats the modal as open for the
        // fragment's whole create-to-destroy span, not only while it is shown.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        MapFragment.isModalVisible = false;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog; the dialog
        // is returned unchanged.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a clone of the inflater wrapped in AppTheme gives the sheet that theme
        // whatever theme the host activity uses.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        localInflater = inflater.cloneInContext(contextThemeWrapper);

        if (isNight) {
            rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_confirm_night, container, false);
        } else {
            rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_confirm, container, false);
        }

        confirmImageView = rootView.findViewById(R.id.confirmImageView);
        confirmTextView = rootView.findViewById(R.id.confirmTextView);

        cancelButton = rootView.findViewById(R.id.cancelButton);
        confirmButton = rootView.findViewById(R.id.confirmButton);

        // set dialog text
        if (getActivity() != null) {
            // Each branch sets the message and, where the layout's labels don't fit, the button
            // texts. CONFIRM_TERMS_ACTION leaves all layout text as it is.
            switch (action) {
                case ConfirmBottomSheetDialogFragment.DELETE_BOAT_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_NOTE_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_REPORT_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_DANGER_AREA_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_TRACE_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_LOGBOOK_IMAGE_ACTION:
                case ConfirmBottomSheetDialogFragment.DELETE_ACCOUNT_ACTION:
                default:
                    // Example: "Delete boat" and "Wind" give "Delete boat Wind?". With
                    // additionalText empty only dialogText is shown, and with dialogText empty the
                    // layout's text remains.
                    if (!dialogText.equals("") && !additionalText.equals("")) {
                        String confirmText = dialogText + " " + additionalText + "?";

                        confirmTextView.setText(confirmText);
                    } else if (!dialogText.equals("")) {
                        confirmTextView.setText(dialogText);
                    }
                    break;
                case ConfirmBottomSheetDialogFragment.LOCATION_PERMISSION_ACTION:
                    confirmTextView.setText(dialogText);
                    confirmButton.setText(getString(R.string.map_dialog_background_perm_open_2));
                    break;
                case ConfirmBottomSheetDialogFragment.END_TRACE_ACTION:
                    confirmTextView.setText(dialogText);
                    confirmButton.setText(getString(R.string.common_yes));
                    cancelButton.setText(getString(R.string.common_no));
                    break;
                case ConfirmBottomSheetDialogFragment.APP_CRASH_CONTINUE_ACTION:
                    String confirmText3 = dialogText + "\n\n" + additionalText;
                    confirmTextView.setText(confirmText3);
                    confirmButton.setText(getString(R.string.map_dialog_trace_active_info_continue));
                    cancelButton.setText(getString(R.string.common_no));
                    break;
                case ConfirmBottomSheetDialogFragment.APP_CRASH_START_ACTION:
                    String confirmText4 = dialogText + "\n\n" + additionalText;
                    confirmTextView.setText(confirmText4);
                    confirmButton.setText(getString(R.string.common_yes));
                    cancelButton.setText(getString(R.string.common_no));
                    break;
                case ConfirmBottomSheetDialogFragment.APP_EXPIRED:
                    confirmTextView.setText(dialogText);
                    confirmButton.setText(getString(R.string.map_dialog_close));

                    // hide cancel button
                    cancelButton.setVisibility(View.GONE);
                    break;
                case ConfirmBottomSheetDialogFragment.APP_CLOSE:
                    confirmTextView.setText(dialogText);
                    confirmButton.setText(getString(R.string.map_dialog_close));
                    cancelButton.setText(getString(R.string.common_cancel));
                    break;
                case CONFIRM_TERMS_ACTION:
                    break;
                case SAFETY_CALL_ACTION:
                    // Only this action swaps the icon; every other action keeps the layout's
                    // image.
                    confirmImageView.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.phone_call));
                    String confirmText2 = dialogText + "\n\n" + additionalText;
                    confirmTextView.setText(confirmText2);
                    confirmButton.setText(getString(R.string.map_dialog_call));
                    break;
                case ConfirmBottomSheetDialogFragment.REGATTAS_LEAVE:
                    String confirmText6 = dialogText + "\n\n" + additionalText;
                    confirmTextView.setText(confirmText6);
                    confirmButton.setText(getString(R.string.common_yes));
                    cancelButton.setText(getString(R.string.common_no));
                    break;
                case ConfirmBottomSheetDialogFragment.REGATTAS_TAP:
                    String confirmText7 = dialogText + "\n\n" + additionalText;
                    confirmTextView.setText(confirmText7);
                    confirmButton.setText(getString(R.string.regattas_dialog_details));
                    cancelButton.setText(getString(R.string.regattas_dialog_close));
                    break;
            }
        }

        // Cancel posts no event. For the two crash actions it records false, so onDismiss reports
        // the refusal.
        cancelButton.setOnClickListener(v -> {

            // With no attached activity the click does nothing, not even dismiss.
            if (getActivity() != null) {
                switch (action) {
                    case APP_CRASH_CONTINUE_ACTION:
                        setActive = false;
                        break;
                    case APP_CRASH_START_ACTION:
                        setActive = false;
                        break;
                }

                dismiss();
            }
        });

        // Terms links are made visible only for this action; each opens TermsActivity with a
        // "type" extra of terms or privacy.
        if (action == CONFIRM_TERMS_ACTION) {
            TextView confirm1TextView = rootView.findViewById(R.id.confirm1TextView);
            TextView confirm3TextView = rootView.findViewById(R.id.confirm3TextView);
            confirm1TextView.setVisibility(View.VISIBLE);
            confirm3TextView.setVisibility(View.VISIBLE);

            confirm1TextView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                intent.putExtra("type", "terms");
                startActivity(intent);
            });

            confirm3TextView.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), TermsActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            });
        }

        // Each action posts its own event from the fields its constructor stored. The crash
        // actions post nothing here because onDismiss reports them.
        confirmButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                switch (action) {
                    case DELETE_BOAT_ACTION:
                        EventBus.getDefault().post(new DeleteBoatEvent(id, false));
                        break;
                    case DELETE_TRACE_ACTION:
                        EventBus.getDefault().post(new DeleteTraceCallback(id, pos, true));
                        break;
                    case DELETE_LOGBOOK_IMAGE_ACTION:
                        EventBus.getDefault().post(new DeleteLogbookImageCallback(id, id2, false));
                        break;
                    case REGATTAS_TAP:
                        EventBus.getDefault().post(new RegattasTapCallback(feature));
                        break;
                    case REGATTAS_LEAVE:
                        EventBus.getDefault().post(new RegattasLeaveCallback());
                        break;
                    case APP_CLOSE:
                        EventBus.getDefault().post(new AppCloseCallback());
                        break;
                    case APP_EXPIRED:
                        EventBus.getDefault().post(new AppExpiredCallback());
                        break;
                    case APP_CRASH_CONTINUE_ACTION:
                        setActive = true;
                        break;
                    case APP_CRASH_START_ACTION:
                        setActive = true;
                        break;
                    case CONFIRM_TERMS_ACTION:
                        EventBus.getDefault().post(new ConfirmTermsCallback(type));
                        break;
                    case DELETE_ACCOUNT_ACTION:
                        EventBus.getDefault().post(new DeleteAccountCallback());
                        break;
                    case LOCATION_PERMISSION_ACTION:
                        EventBus.getDefault().post(new LocationPermissionCallback());
                        break;
                    case END_TRACE_ACTION:
                        EventBus.getDefault().post(new EndTraceCallback());
                        break;
                    case SAFETY_CALL_ACTION:
                        EventBus.getDefault().post(new SafetyCallback());
                        break;
                    case DELETE_NOTE_ACTION:
                        EventBus.getDefault().post(new UserNoteDeleteCallback(id));
                        break;
                    case DELETE_DANGER_AREA_ACTION:
                        EventBus.getDefault().post(new UserDangerAreaDeleteCallback(id));
                        break;
                    case DELETE_REPORT_ACTION:
                        EventBus.getDefault().post(new UserReportDeleteCallback(id));
                        break;
                }
            }

            // Runs even with no attached activity, unlike the cancel button, so confirm always
            // closes the sheet.
            dismiss();
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // report the crash dialog result, whichever way it was closed
        switch (action) {
            case ConfirmBottomSheetDialogFragment.APP_CRASH_CONTINUE_ACTION:
                // setActive is false only after cancel; after confirm, back or swipe it is still
                // true.
                EventBus.getDefault().post(new AppCrashCallback(AppCrashCallback.CONTINUE, setActive));
                break;
            case APP_CRASH_START_ACTION:
                EventBus.getDefault().post(new AppCrashCallback(AppCrashCallback.START, setActive));
                break;
        }
    }
}

/*
 * Shows an emergency bottom sheet that displays the current position and offers a call to a help
 * number. onCreateView inflates the layout, parses the WKT polygon into moprRange and then calls
 * safety(). safety() fills the coordinate labels, tests whether the position lies inside the
 * polygon to choose between two sets of texts, and wires both call controls to a confirmation
 * alert. A SafetyCallback event on the EventBus, received only between onStart and onStop, runs
 * callAction(), which records or extends an emergency-call entry in Realm and then opens the
 * dialer. The static MapFragment.isModalVisible flag stays true for the fragment's lifetime.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.SafetyCallback;
import mobi.vallefen.helpers.Analytics;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.models.Refresher;
import mobi.vallefen.models.objects.Sailing;
import mobi.vallefen.models.realmObjects.RMEmergencyCall;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SafetyBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "SafetyBottomSheetDialogFragment";

    LayoutInflater localInflater;

    Context contextThemeWrapper;

    TextView safetyLatitudeTextView;
    TextView safetyLongitudeTextView;
    TextView safetyLocationWOTextView;
    TextView safetyCallTextView;
    TextView safetyNumberTextView;
    Button safetyCallButton;
    Button closeButton;
    LinearLayout rootLinearLayout;
    ConstraintLayout safetyConstraintLayout;

    /**
     * Set by safety() from the point-in-polygon test and read later by the click listeners, so the
     * alert title follows the position as it was when the sheet was built, not a later fix.
     */
    boolean isMopr = false;

    FrameLayout bottomSheet;

    View rootView;

    SharedPreferences sharedPreferences;

    /**
     * WKT takes x then y, so each pair must be longitude then latitude to match the Coordinate
     * built in safety(); the ring repeats its first point at the end to close, as WKT requires.
     */
    String moprPolygon = "POLYGON((21.567958904476427 54.253058267472056, 21.434861900063765 54.11703516402267, 21.42548887158344 53.919889175678065, 21.447984139935045 53.702946941556974, 21.51921915638073 53.516101830217366, 21.819156067733445 53.508298669252866, 22.015989665808377 53.65853498501485, 21.961626100626404 53.78720068886625, 21.950378466450616 53.94637640902036, 22.015989665808377 54.216902264759256, 21.567958904476427 54.253058267472056))";
    /**
     * Parsed from moprPolygon in onCreateView before safety() runs, which needs it non-null for
     * the within() test.
     */
    Polygon moprRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised while this fragment exists and cleared in onDestroy; the flag is one static field
        // that other sheet fragments set the same way.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet view exists only once the dialog is shown, so expansion happens in the show
        // listener; skipping the collapsed state makes a downward drag go straight to hidden
        // instead of stopping halfway.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Kept in the field so navigateBack() can resize it; it stays null until the
                // dialog has been shown.
                bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (this.getActivity() != null) {
            // Left null when there is no activity; callAction() passes it on to Refresher.
            sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }

        // Inflating through a clone of the inflater with this themed context applies AppTheme to
        // the layout regardless of the dialog's own theme.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_safety, container, false);

        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        safetyConstraintLayout = rootView.findViewById(R.id.safetyConstraintLayout);
        safetyCallButton = rootView.findViewById(R.id.safetyCallButton);
        safetyLatitudeTextView = rootView.findViewById(R.id.safetyLatitudeTextView);
        safetyLongitudeTextView = rootView.findViewById(R.id.safetyLongitudeTextView);
        safetyLocationWOTextView = rootView.findViewById(R.id.safetyLocationWOTextView);
        safetyCallTextView = rootView.findViewById(R.id.safetyCallTextView);
        safetyNumberTextView = rootView.findViewById(R.id.safetyNumberTextView);

        WKTReader wktReader = new WKTReader();

        // Parsed again on every view creation; a malformed string fails at once as an unchecked
        // exception rather than leaving moprRange null.
        try {
            moprRange = (Polygon) wktReader.read(moprPolygon);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Must run after the views are bound and moprRange is parsed, because it writes to the
        // text views and tests the position against the polygon.
        safety();

        // Stretches the root to the full window height so the expanded sheet covers the screen.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = windowHeight;
        }
        rootLinearLayout.setLayoutParams(params);

        CoordinatorLayout.LayoutParams safetyParams = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        int dp = 16;
        int pixels = Pop.dpToPx(dp, this.getResources().getDisplayMetrics());

        // Pins the call button to the bottom centre, lifted by the 16 dp margin converted above.
        safetyParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        safetyParams.bottomMargin = pixels;

        safetyCallButton.setLayoutParams(safetyParams);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so SafetyCallback events posted while the sheet is
        // stopped never reach callAction().
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Pops the child back stack when it holds more than one entry, first restoring the sheet to
     * full window height; otherwise closes the sheet. bottomSheet must already have been set by
     * the show listener.
     */
    public void navigateBack() {
        if (this.getChildFragmentManager().getBackStackEntryCount() > 1) {
            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            int windowHeight = Pop.getWindowHeight(getContext());
            if (params != null) {
                params.height = windowHeight;
            }
            bottomSheet.setLayoutParams(params);
            this.getChildFragmentManager().popBackStack();
        } else {
            this.dismiss();
        }
    }

    public void safety() {
        // Without an activity nothing is filled in, and both call controls are left without click
        // listeners.
        if (this.getActivity() != null) {

            Analytics.sendStat("emergency", 0, "view", null);

            if (Sailing.getInstance().currentLocation != null) {

                GeometryFactory geometryFactory = new GeometryFactory();
                // JTS coordinates are x then y, so longitude goes first to match the order of the
                // polygon's pairs.
                Point point = geometryFactory.createPoint(new Coordinate(Sailing.getInstance().currentLocation.getLongitude(), Sailing.getInstance().currentLocation.getLatitude()));

                // True only when the point lies inside the polygon's interior; under within() a
                // point exactly on the boundary counts as outside.
                isMopr = point.within(moprRange);

                safetyCallTextView.setText(isMopr ? getString(R.string.safety_call_2_text_view) : getString(R.string.safety_call_text_view));
                // %1$f prints six decimals, and ENGLISH keeps a dot as separator; for example
                // 54.1234567 becomes "54.123457".
                safetyLatitudeTextView.setText(String.format(Locale.ENGLISH, "%1$f", Sailing.getInstance().currentLocation.getLatitude()));
                safetyLongitudeTextView.setText(String.format(Locale.ENGLISH, "%1$f", Sailing.getInstance().currentLocation.getLongitude()));
                // The water-object label is shown only for a non-null object with a non-empty
                // name; otherwise its visibility is left as the layout set it.
                if (Sailing.getInstance().waterObject != null && !Sailing.getInstance().waterObject.name.equals("")) {
                    safetyLocationWOTextView.setText(Sailing.getInstance().waterObject.name);
                    safetyLocationWOTextView.setVisibility(TextView.VISIBLE);
                }
            } else {
                if (this.getActivity() != null) {
                    safetyLatitudeTextView.setText(this.getActivity().getString(R.string.safety_no_location));
                    safetyLongitudeTextView.setText(this.getActivity().getString(R.string.safety_no_location));
                }
            }

            // The button and the number label open the same confirmation alert, titled from
            // isMopr; dialing happens only later, in callAction().
            safetyCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SafetyBottomSheetDialogFragment.this.getActivity() != null) {
                        AppMessage.displayConfirmAlert(
                                SafetyBottomSheetDialogFragment.this.getActivity().getSupportFragmentManager(),
                                isMopr ? getString(R.string.safety_modal_call_title_2) : getString(R.string.safety_modal_call_title),
                                0,
                                getString(R.string.safety_modal_call_message),
                                4
                        );
                    }
                }
            });

            safetyNumberTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SafetyBottomSheetDialogFragment.this.getActivity() != null) {
                        AppMessage.displayConfirmAlert(
                                SafetyBottomSheetDialogFragment.this.getActivity().getSupportFragmentManager(),
                                isMopr ? getString(R.string.safety_modal_call_title_2) : getString(R.string.safety_modal_call_title),
                                0,
                                getString(R.string.safety_modal_call_message),
                                4
                        );
                    }
                }
            });
        }
    }

    /**
     * Runs in one Realm transaction: an emergency call whose time-to-endTime window contains now
     * is extended, otherwise a new one is inserted. Any exception is only printed, and the dialer
     * is opened in either case.
     */
    public void callAction() {
        try {
            Realm realm = Realm.getDefaultInstance();
            realm.beginTransaction();

            Date time = new Date();
            // Matches records with time <= now <= endTime, both ends inclusive.
            RealmResults<RMEmergencyCall> results = realm
                .where(RMEmergencyCall.class)
                .lessThanOrEqualTo("time", time)
                .greaterThanOrEqualTo("endTime", time)
                .findAll();

            if (results.size() > 0) {

                // Moves the first active record's end to 30 minutes after now and marks it
                // unsynced; for example, a call open from 11:50 to 12:10 that is repeated at 12:05
                // now ends at 12:35.
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(time);
                endTime.add(Calendar.SECOND, 30 * 60);

                results.get(0).realmSet$endTime(endTime.getTime());
                results.get(0).realmSet$synced(false);
                // Writes the whole result list back, of which only the first entry was changed.
                realm.insertOrUpdate(results);

            } else {

                RMEmergencyCall call = new RMEmergencyCall();

                // A new record gets the position only when a fix exists; with no fix, latitude and
                // longitude are not set here.
                if (Sailing.getInstance().currentLocation != null) {
                    call.realmSet$latitude(Sailing.getInstance().currentLocation.getLatitude());
                    call.realmSet$longitude(Sailing.getInstance().currentLocation.getLongitude());
                }

                call.realmSet$time(new Date());
                realm.insertOrUpdate(call);
            }

            realm.commitTransaction();
            realm.close();

            // Reached only after the commit succeeded; if any earlier step throws, the refresh is
            // skipped.
            Refresher.emergencyCalls(sharedPreferences);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // ACTION_DIAL opens the dialer with the number from the string resource and leaves placing
        // the call to the user; this runs even when the Realm write failed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(getString(R.string.safety_modal_call_tel)));
        startActivity(intent);
    }

    /*
     * EVENTS
     */

    @Subscribe
    public void onSafetyCallback(SafetyCallback callback) {
        // Under EventBus's default posting mode this runs on the thread that posted the event, and
        // callAction() opens Realm and starts an activity on that thread.
        callAction();
    }
}

/*
 * Builds the regatta screen from its arguments and shared state, then shows only the buttons that
 * fit the race. onCreateView fills the texts and picks a RegattaRace only when the screen did not
 * come from a pin and MapFragment.raceToFragment matches the id. printButtons works out each
 * button's visibility from that race, Sailing.activeRace and the open and finished flags. Join and
 * leave change Sailing's activeRace and availableRace directly and announce the change with bus
 * events. The last of those events closes the host sheet.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.LoadRegattasEvent;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.callbacks.RegattaJoinEvent;
import mobi.vallefen.callbacks.RegattasLeaveCallback;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.models.objects.Regatta;
import mobi.vallefen.models.objects.RegattaRace;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows a regatta (opened from a pin or a notice, id is a regatta) or the race near the boat (opened
 * by the regatta button, id is MapFragment.raceToFragment). A race can be joined while it is open
 * and no other race is active, and left while it is the active one. Joining makes it
 * Sailing.activeRace, whose positions MapFragment logs and Refresher.regattas sends with
 * regatta_log.
 */
public class RegattasFragment extends Fragment {
    public static final String TAG = "RegattasFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    TextView regattaNameTextView, regattaInfoTextView, regattaDescriptionTextView, regattaStatusTextView;
    Button joinButton, leaveButton, closeButton;
    /**
     * Stays empty when the bundle has no name, so the title and the name passed to the leave
     * dialog are never null.
     */
    String name = "";
    boolean open, finished;
    /**
     * Null unless the screen was opened for the race near the boat. The click listeners rely on
     * printButtons hiding join and leave while it is null.
     */
    RegattaRace race;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_regattas, container, false);

        regattaNameTextView = rootView.findViewById(R.id.regattaNameTextView);
        regattaInfoTextView = rootView.findViewById(R.id.regattaInfoTextView);
        regattaDescriptionTextView = rootView.findViewById(R.id.regattaDescriptionTextView);
        regattaStatusTextView = rootView.findViewById(R.id.regattaStatusTextView);
        joinButton = rootView.findViewById(R.id.joinButton);
        leaveButton = rootView.findViewById(R.id.leaveButton);
        closeButton = rootView.findViewById(R.id.closeButton);

        // Missing arguments read as an empty bundle, which gives id 0, open and finished false,
        // and an empty description.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        int id = bundle.getInt("id");
        if (bundle.getString("name") != null) name = bundle.getString("name");
        open = bundle.getBoolean("open");
        finished = bundle.getBoolean("finished");
        regattaNameTextView.setText(name);
        regattaDescriptionTextView.setText(bundle.getString("desc", ""));

        // A pin shows the stored Regatta's dates and host but leaves race null. Such a screen
        // never offers join or leave, and its status line is hidden.
        if (bundle.getBoolean("fromPin")) {
            Regatta regatta = Sailing.getInstance().getRegattaById(id);
            if (regatta != null) {
                String info = Names.getNiceDatesWithTime(regatta.start, regatta.end, true, true, false);
                if (regatta.host != null && regatta.host.name != null) {
                    info += "\n" + getString(R.string.regattas_host) + " " + regatta.host.name;
                }
                regattaInfoTextView.setText(info);
            }
        } else if (MapFragment.raceToFragment != null && MapFragment.raceToFragment.id == id) {
            race = MapFragment.raceToFragment;
            regattaInfoTextView.setText(Names.getNiceDateWithTime(race.start, true, true, false));
        }

        joinButton.setOnClickListener(v -> {
            // The race turns into the active one; availableRace is cleared so that
            // MapFragment.processRegattas takes the active race and starts its button's pulse.
            race.joined = true;
            Sailing.getInstance().activeRace = race;
            Sailing.getInstance().availableRace = null;
            EventBus.getDefault().post(new RegattaJoinEvent());
            EventBus.getDefault().post(new LoadRegattasEvent());
            // Posted last, so the host sheet closes only after the join and reload events have
            // gone out.
            EventBus.getDefault().post(new NavigateBackCallback());
        });
        leaveButton.setOnClickListener(v -> {
            if (getActivity() != null) {
                // The leave button is only visible when this race is the active one, so race is
                // set here.
                new ConfirmBottomSheetDialogFragment(getString(R.string.regattas_leave_question), race.id, name,
                        ConfirmBottomSheetDialogFragment.REGATTAS_LEAVE)
                        .show(getActivity().getSupportFragmentManager(), ConfirmBottomSheetDialogFragment.TAG);
            }
        });
        closeButton.setOnClickListener(v -> EventBus.getDefault().post(new NavigateBackCallback()));

        printButtons();
        return rootView;
    }

    public void printButtons() {
        RegattaRace activeRace = Sailing.getInstance().activeRace;
        // Compares ids rather than objects, so a different RegattaRace instance for the same race
        // still counts as joined.
        boolean joined = race != null && activeRace != null && activeRace.id.equals(race.id);
        // Join needs an open, unfinished race and no active race at all. For example, with another
        // race active, both join and leave are hidden.
        joinButton.setVisibility(race != null && !joined && activeRace == null && open && !finished ? View.VISIBLE : View.GONE);
        leaveButton.setVisibility(joined ? View.VISIBLE : View.GONE);
        if (race == null) {
            regattaStatusTextView.setVisibility(View.GONE);
        } else if (finished) {
            regattaStatusTextView.setText(getString(R.string.regattas_finished));
        } else if (!open) {
            regattaStatusTextView.setText(getString(R.string.regattas_not_open));
        } else {
            regattaStatusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by the confirm sheet opened with the leave button.
     */
    @Subscribe
    public void onRegattasLeaveCallback(RegattasLeaveCallback event) {
        // The joined flag is cleared before the reference is dropped, so the old race object does
        // not stay marked as joined.
        if (Sailing.getInstance().activeRace != null) Sailing.getInstance().activeRace.joined = false;
        Sailing.getInstance().activeRace = null;
        Sailing.getInstance().availableRace = null;
        // As with joining, the reload is posted before the event that closes the sheet.
        EventBus.getDefault().post(new LoadRegattasEvent());
        EventBus.getDefault().post(new NavigateBackCallback());
    }

    @Override
    public void onStart() {
        super.onStart();
        // RegattasLeaveCallback is received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}

/*
 * Shows the home location stored in the Sailing singleton as latitude and longitude, and turns
 * each of the three buttons into EventBus posts. Go and delete post their MyPortCallback action
 * and then a NavigateBackCallback. Edit posts its action and then swaps in a
 * LocationPickerFragment inside the parent sheet, starting from the current home.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.MyPortCallback;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.models.objects.Sailing;

import org.greenrobot.eventbus.EventBus;

/**
 * Root screen of MapHomeBottomSheetDialogFragment: the home port with go to, edit and delete. Each
 * choice posts a MyPortCallback for MapFragment.homeAction; edit also opens the picker in home mode,
 * whose result MapFragment stores as the new home.
 */
public class HomeFragment extends Fragment {
    public static final String TAG = "HomeFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    TextView homeLocationTextView;
    Button goHomeButton, editHomeButton, deleteHomeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_home, container, false);

        homeLocationTextView = rootView.findViewById(R.id.homeLocationTextView);
        goHomeButton = rootView.findViewById(R.id.goHomeButton);
        editHomeButton = rootView.findViewById(R.id.editHomeButton);
        deleteHomeButton = rootView.findViewById(R.id.deleteHomeButton);

        // Read on every view creation, so the screen shows the new point after the picker pops.
        Location home = Sailing.getInstance().homeLocation;
        if (home != null) {
            // Five decimals with Locale.ENGLISH, so the separator is always a dot; for example,
            // 43.5 and 16.44 show "43.50000, 16.44000". With no home, the text keeps its layout
            // value.
            homeLocationTextView.setText(String.format(Locale.ENGLISH, "%.5f, %.5f", home.getLatitude(), home.getLongitude()));
        }

        goHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is posted before the back request, so its subscribers are reached
                // first.
                EventBus.getDefault().post(new MyPortCallback(MyPortCallback.TRACE_TO_ACTION));
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        editHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MyPortCallback(MyPortCallback.EDIT_ACTION));
                // With no parent fragment, edit only posts the event and the picker does not open.
                MapHomeBottomSheetDialogFragment parent = (MapHomeBottomSheetDialogFragment) getParentFragment();
                if (parent != null) {
                    // home was read when the view was created, so the picker starts from that
                    // value, or from 0, 0 when no home is set.
                    double lat = home != null ? home.getLatitude() : 0;
                    double lon = home != null ? home.getLongitude() : 0;
                    // HOME_MODE with a null second argument; the picker takes this screen's place
                    // inside the parent sheet under its own TAG.
                    parent.replaceChildFragment(new LocationPickerFragment(LocationPickerFragment.HOME_MODE, null, lat, lon), LocationPickerFragment.TAG);
                }
            }
        });

        deleteHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete follows the same order as go: the action first, then the back request.
                EventBus.getDefault().post(new MyPortCallback(MyPortCallback.DELETE_ACTION));
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        return rootView;
    }
}

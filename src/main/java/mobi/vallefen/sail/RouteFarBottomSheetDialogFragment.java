/*
 * Offers a choice in a bottom sheet and reports it once, when the sheet goes away. Each button
 * only records its action in a field and dismisses the sheet. onDismiss then posts that action in
 * a RouteFarCallback, so the result reaches subscribers however the sheet was closed. Like the
 * other sheets, it keeps MapFragment.isModalVisible true from onCreate to onDestroy.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.RouteFarCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks what to do when the boat has drifted far from the route: plan a new route from here (action
 * 1) or end the route (action 2). The choice is posted as a RouteFarCallback when the sheet closes;
 * closing without a choice posts action 0, which MapFragment only uses to allow the next prompt.
 */
public class RouteFarBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "RouteFarBottomSheetDialogFragment";
    public static final int NEW_ROUTE_ACTION = 1;
    public static final int END_ROUTE_ACTION = 2;
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    Button newRouteButton, endRouteButton, cancelButton;
    /**
     * Stays 0 unless a choice button is pressed, so the cancel button, the back button and
     * dragging the sheet away all report 0.
     */
    int action = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_route_far, container, false);

        newRouteButton = rootView.findViewById(R.id.newRouteButton);
        endRouteButton = rootView.findViewById(R.id.endRouteButton);
        cancelButton = rootView.findViewById(R.id.cancelButton);

        newRouteButton.setOnClickListener(v -> {
            // Setting the action before dismiss matters, since onDismiss reads it to build the
            // event.
            action = NEW_ROUTE_ACTION;
            dismiss();
        });
        endRouteButton.setOnClickListener(v -> {
            action = END_ROUTE_ACTION;
            dismiss();
        });
        cancelButton.setOnClickListener(v -> dismiss());
        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, so exactly one event goes out per closing whether or not a
        // button was pressed.
        EventBus.getDefault().post(new RouteFarCallback(action));
    }
}

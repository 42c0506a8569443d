/*
 * Offers four fixed distances as tappable text views. Each tap posts one event on the default
 * EventBus and dismisses the sheet. While the fragment exists, it keeps MapFragment.isModalVisible
 * set.
 */
package mobi.vallefen.sail;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.FilterDistanceCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Distance picker for the POI, event and user lists: a tap on 5, 10, 20 or 50 km posts a
 * FilterDistanceCallback with the opener's type and the distance in km, then closes the sheet.
 */
public class FilterDistanceBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "FilterDistanceBottomSheetDialogFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    /**
     * The opener's type, copied into every posted event; the no-argument constructor leaves it 0.
     */
    int type;

    public FilterDistanceBottomSheetDialogFragment() {
    }

    public FilterDistanceBottomSheetDialogFragment(int type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate and cleared in onDestroy, so the flag spans the fragment's whole life,
        // not only the time the sheet is on screen.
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
        rootView = localInflater.inflate(R.layout.bottom_sheet_dialog_filter_distance, container, false);

        setDistance(R.id.distance5TextView, 5);
        setDistance(R.id.distance10TextView, 10);
        setDistance(R.id.distance20TextView, 20);
        setDistance(R.id.distance50TextView, 50);
        return rootView;
    }

    /**
     * Must run after rootView is inflated, because the view is looked up there. The lambda
     * captures distance, so each view posts its own value; for example, distance20TextView posts
     * 20.
     */
    void setDistance(int viewId, int distance) {
        TextView textView = rootView.findViewById(viewId);
        textView.setOnClickListener(v -> {
            EventBus.getDefault().post(new FilterDistanceCallback(type, distance));
            dismiss();
        });
    }
}

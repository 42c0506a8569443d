/*
 * Offers actions for a tapped map location: trace, home and add, plus cancel. Each of the first
 * three dismisses the sheet and posts a MapTapCallback with the location and an action code to the
 * default EventBus; cancel only dismisses. The location comes from the constructor or, after
 * recreation, from the saved "lat" and "lng" doubles. MapFragment.isModalVisible is true for the
 * fragment's lifetime.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mapbox.mapboxsdk.geometry.LatLng;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.MapTapCallback;

import org.greenrobot.eventbus.EventBus;

public class MapTapBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public final static String TAG = "MapTapBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  /**
   * Action codes sent in MapTapCallback; subscribers tell the choices apart by 0, 1 and 2.
   */
  public final static int TRACE_ACTION = 0, HOME_ACTION = 1, ADD_ACTION = 2;
  ConstraintLayout dialogTraceToConstraintLayout, dialogHomeConstraintLayout, dialogAddToMapConstraintLayout, dialogItemCancelConstraintLayout;

  /**
   * Tapped coordinates; may be null if neither the constructor nor saved state supplied them.
   */
  LatLng loc;

  /**
   * On framework re-creation loc is restored from the saved instance state.
   */
  public MapTapBottomSheetDialogFragment() {
  }

  public MapTapBottomSheetDialogFragment(LatLng loc) {
    this.loc = loc;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    return bottomSheetDialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Checking for the key matters because getDouble returns 0.0 for a missing key, which would
    // give a location at 0, 0.
    if (loc == null && savedInstanceState != null && savedInstanceState.containsKey("lat")) {
      loc = new LatLng(savedInstanceState.getDouble("lat"), savedInstanceState.getDouble("lng"));
    }
    MapFragment.isModalVisible = true;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nothing is written for a null loc, so a recreated instance's loc also stays null.
    if (loc != null) {
      outState.putDouble("lat", loc.getLatitude());
      outState.putDouble("lng", loc.getLongitude());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MapFragment.isModalVisible = false;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);
    rootView = localInflater.inflate(
            R.layout.bottoms_sheet_dialog_map_tap,
            container,
            false);
    // Each of the four rows in the layout maps to one action or to cancel.
    dialogTraceToConstraintLayout = rootView.findViewById(R.id.dialogTraceToConstraintLayout);
    dialogHomeConstraintLayout = rootView.findViewById(R.id.dialogHomeConstraintLayout);
    dialogAddToMapConstraintLayout = rootView.findViewById(R.id.dialogAddToMapConstraintLayout);
    dialogItemCancelConstraintLayout = rootView.findViewById(R.id.dialogItemCancelConstraintLayout);
    dialogTraceToConstraintLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The sheet is dismissed before the event is posted, so the handler runs with this menu
        // already closing.
        MapTapBottomSheetDialogFragment.this.dismiss();
        // For example, tapping this row posts loc with code 0, TRACE_ACTION.
        EventBus.getDefault().post(new MapTapCallback(loc, TRACE_ACTION));
      }
    });
    dialogHomeConstraintLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MapTapBottomSheetDialogFragment.this.dismiss();
        // Posts loc with code 1, HOME_ACTION.
        EventBus.getDefault().post(new MapTapCallback(loc, HOME_ACTION));
      }
    });
    dialogAddToMapConstraintLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MapTapBottomSheetDialogFragment.this.dismiss();
        // Posts loc with code 2, ADD_ACTION.
        EventBus.getDefault().post(new MapTapCallback(loc, ADD_ACTION));
      }
    });
    dialogItemCancelConstraintLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel posts no event; it only closes the sheet.
        MapTapBottomSheetDialogFragment.this.dismiss();
      }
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
}

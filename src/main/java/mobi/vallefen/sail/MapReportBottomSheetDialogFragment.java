/*
 * Shows one map report feature in an expanded bottom sheet with its "description" property as
 * text. Its edit button passes the report's id, description, coordinates and the zoom to a new
 * MapAddBottomSheetDialogFragment in edit_report mode, after dismissing this sheet. The feature
 * and zoom come from the constructor, or after recreation from the saved JSON string and double.
 * Back presses go to navigateBack, and MapFragment.isModalVisible is set on create and cleared on
 * destroy.
 */
package mobi.vallefen.sail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mapbox.geojson.Feature;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.Subscribe;

public class MapReportBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public static final String TAG = "MapReportBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  ImageView basicAlertImageView;
  TextView basicAlertTextView;
  TextView descriptionAlertTextView;
  /**
   * Found only when the dialog is shown; navigateBack dereferences it when there is something to
   * pop.
   */
  FrameLayout bottomSheet;
  Button editButton;
  /**
   * Zoom level forwarded as-is to the editor.
   */
  double zoom;
  /**
   * Report feature; its "id", "description", "latitude" and "longitude" string properties feed the
   * view and the edit arguments.
   */
  Feature feature;


  /**
   * Used on framework re-creation; onCreate then takes the feature and zoom from the saved state.
   */
  public MapReportBottomSheetDialogFragment() {
  }

  /**
   * Used when opening the sheet for a tapped report, with the map's current zoom.
   */
  public MapReportBottomSheetDialogFragment(Feature feature, double zoom) {
    this.feature = feature;
    this.zoom = zoom;
  }

  @SuppressLint("SetTextI18n")
  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        // Lookup happens on show, when the sheet container exists in the dialog.
        bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          // With collapsing skipped, a swipe down closes the sheet instead of leaving it at peek
          // height.
          bottomSheetBehavior.setSkipCollapsed(true);
          bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    });
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        navigateBack();
      }
    };
    // The lifecycle owner is this fragment, so the callback is dropped when it is destroyed.
    bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
    return bottomSheetDialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores only when no feature came from a constructor and a saved JSON string is present.
    if (feature == null && savedInstanceState != null && savedInstanceState.getString("feature") != null) {
      feature = Feature.fromJson(savedInstanceState.getString("feature"));
      // Zoom is read only together with the feature it was saved with.
      zoom = savedInstanceState.getDouble("zoom");
    }
    MapFragment.isModalVisible = true;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // A null feature saves nothing; the restore check in onCreate then finds no "feature" key.
    if (feature != null) {
      outState.putString("feature", feature.toJson());
      outState.putDouble("zoom", zoom);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MapFragment.isModalVisible = false;
  }

  @SuppressLint("SetTextI18n")
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);
    rootView = localInflater.inflate(
                    R.layout.bottom_sheet_dialog_map_report,
                    container,
                    false);
    basicAlertImageView = rootView.findViewById(R.id.basicAlertImageView);
    basicAlertTextView = rootView.findViewById(R.id.basicAlertTextView);
    descriptionAlertTextView = rootView.findViewById(R.id.descriptionAlertTextView);
    editButton = rootView.findViewById(R.id.editButton);
    // Needs the feature to be present here, from the constructor or from restored state.
    descriptionAlertTextView.setText(feature.getStringProperty("description"));
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle args = new Bundle();
        // Parses the string properties; for example "7" gives 7, while an unparsable value throws
        // before dismiss runs.
        args.putInt("id", Integer.parseInt(feature.getStringProperty("id")));
        args.putString("description", feature.getStringProperty("description"));
        args.putDouble("lat", Double.parseDouble(feature.getStringProperty("latitude")));
        args.putDouble("long", Double.parseDouble(feature.getStringProperty("longitude")));
        args.putDouble("zoom", zoom);
        args.putBoolean("edit", true);
        // The "edit_report" mode goes with the "description" key, whereas note edits send
        // "edit_note" with "note".
        args.putString("mode", "edit_report");
        // Dismissed first, then the editor is opened in its place.
        dismiss();
        MapAddBottomSheetDialogFragment bottomSheet = new MapAddBottomSheetDialogFragment(args);
        // The editor goes on the activity's manager so it does not belong to this sheet, and
        // nothing is shown if the fragment is already detached.
        if (getActivity() != null) {
          bottomSheet.show(getActivity().getSupportFragmentManager(),
                  "MapAddBottomSheetDialogFragment");
        }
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

  /**
   * More than one child entry leads to a full-height sheet and a pop; otherwise the whole dialog
   * is dismissed.
   */
  public void navigateBack() {
    if (getChildFragmentManager().getBackStackEntryCount() > 1) {
      ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
      int windowHeight = Pop.getWindowHeight(getContext());
      if (layoutParams != null) {
        layoutParams.height = windowHeight;
      }
      bottomSheet.setLayoutParams(layoutParams);
      getChildFragmentManager().popBackStack();
    } else {
      dismiss();
    }
  }

  @Subscribe
  public void onNavigateBackCallback(NavigateBackCallback navigateBackCallback) {
    // Routes a NavigateBackCallback event to the same path as the back button.
    navigateBack();
  }
}

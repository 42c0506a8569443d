/*
 * Shows one map note feature in an expanded bottom sheet with its "note" property as the
 * description. The edit button hands the note's id, text, coordinates and the zoom to a new
 * MapAddBottomSheetDialogFragment in edit_note mode, and dismisses this sheet. The feature and
 * zoom come from the constructor, or, after the framework recreates the fragment, from the JSON
 * and double saved in onSaveInstanceState. Back presses go to navigateBack, and
 * MapFragment.isModalVisible is true from onCreate until onDestroy.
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

public class MapNoteBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public static final String TAG = "MapNoteBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  ImageView basicAlertImageView;
  TextView basicAlertTextView, descriptionAlertTextView;
  Button editButton;
  /**
   * Map zoom passed through unchanged to the edit sheet.
   */
  double zoom;
  /**
   * GeoJSON feature whose string properties "id", "note", "latitude" and "longitude" are read when
   * the view is built and when edit is clicked.
   */
  Feature feature;
  /**
   * Set in the show listener; navigateBack reads it only when it pops.
   */
  FrameLayout bottomSheet;


  /**
   * Empty constructor for framework re-creation; feature and zoom are then restored from the saved
   * state in onCreate.
   */
  public MapNoteBottomSheetDialogFragment() {
  }

  /**
   * Normal entry point: the caller supplies the note feature and the current map zoom.
   */
  public MapNoteBottomSheetDialogFragment(Feature feature, double zoom) {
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
        // The sheet container view can only be found once the dialog is shown.
        bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          // Without a collapsed state, the sheet is either fully expanded or hidden.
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
    // Registered against this fragment, so the back callback lives only as long as the fragment.
    bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
    return bottomSheetDialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restores state only when the constructor did not supply a feature, which is the case after
    // recreation through the empty constructor.
    if (feature == null && savedInstanceState != null && savedInstanceState.getString("feature") != null) {
      feature = Feature.fromJson(savedInstanceState.getString("feature"));
      // Zoom is saved only along with the feature, so it is restored only in that case too.
      zoom = savedInstanceState.getDouble("zoom");
    }
    MapFragment.isModalVisible = true;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // With no feature, nothing is saved, so a recreated instance keeps feature null and zoom 0.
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
                    R.layout.bottom_sheet_dialog_map_note,
                    container,
                    false);
    basicAlertImageView = rootView.findViewById(R.id.basicAlertImageView);
    basicAlertTextView = rootView.findViewById(R.id.basicAlertTextView);
    descriptionAlertTextView = rootView.findViewById(R.id.descriptionAlertTextView);
    editButton = rootView.findViewById(R.id.editButton);
    // Requires a non-null feature; an instance with neither a constructor feature nor saved state
    // fails here.
    descriptionAlertTextView.setText(feature.getStringProperty("note"));
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle args = new Bundle();
        // Ids and coordinates are stored as strings and parsed here. "42" becomes 42, and a
        // non-numeric value throws NumberFormatException before anything is dismissed.
        args.putInt("id", Integer.parseInt(feature.getStringProperty("id")));
        args.putString("note", feature.getStringProperty("note"));
        args.putDouble("lat", Double.parseDouble(feature.getStringProperty("latitude")));
        args.putDouble("long", Double.parseDouble(feature.getStringProperty("longitude")));
        args.putDouble("zoom", zoom);
        args.putBoolean("edit", true);
        // The mode and the "note" key set this apart from report edits, which send "edit_report"
        // and "description".
        args.putString("mode", "edit_note");
        // This sheet is dismissed before the editor is shown, so the two never stand as separate
        // modals at once.
        dismiss();
        MapAddBottomSheetDialogFragment bottomSheet = new MapAddBottomSheetDialogFragment(args);
        // Shown on the activity's fragment manager rather than a child manager, so the editor does
        // not depend on this dismissed fragment; the null check skips showing when the fragment is
        // not attached.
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
   * If the child back stack holds more than one entry, the sheet is set to full window height and
   * one entry is popped; otherwise the dialog is dismissed.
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
    // Lets a NavigateBackCallback event act like a back press.
    navigateBack();
  }
}

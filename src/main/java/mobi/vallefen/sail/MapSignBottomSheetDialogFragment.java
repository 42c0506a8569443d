/*
 * Shows a title and a description in a plain bottom sheet with no actions. Both strings are taken
 * only from the constructor and are not saved, so an instance recreated through the empty
 * constructor shows empty text, because TextView treats null text as empty.
 * MapFragment.isModalVisible is true from onCreate until onDestroy.
 */
package mobi.vallefen.sail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;

public class MapSignBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public static final String TAG = "MapSignBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  ImageView basicAlertImageView;
  TextView basicAlertTextView;
  TextView descriptionAlertTextView;
  String description;
  String title;


  /**
   * Used on framework recreation; title and description then stay null.
   */
  public MapSignBottomSheetDialogFragment() {
  }

  public MapSignBottomSheetDialogFragment(String title, String description) {
    this.title = title;
    this.description = description;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Returned without a show listener, so the sheet opens in the default bottom-sheet state.
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    return bottomSheetDialog;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Shared static flag, also written by the other map sheets.
    MapFragment.isModalVisible = true;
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
                    R.layout.bottom_sheet_dialog_map_sign,
                    container,
                    false);
    basicAlertImageView = rootView.findViewById(R.id.basicAlertImageView);
    basicAlertTextView = rootView.findViewById(R.id.basicAlertTextView);
    descriptionAlertTextView = rootView.findViewById(R.id.descriptionAlertTextView);
    // The title goes into the heading text view and the description into the body.
    basicAlertTextView.setText(title);
    descriptionAlertTextView.setText(description);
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

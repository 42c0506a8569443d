/*
 * Shows one regatta or race in a fully expanded bottom sheet that holds a single RegattasFragment
 * in menuFrameLayout and passes it the bundle this sheet was built with.
 * MapFragment.isModalVisible is a static flag that the other sheets in this package also set, and
 * it stays true while this fragment exists. navigateBack closes the sheet. Both the back button
 * and a NavigateBackCallback on the bus reach it, and the child posts those events. The sheet only
 * hears them between onStart and onStop.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bottom sheet hosting RegattasFragment, which gets the bundle (id, name, desc, fromPin, open,
 * finished) as its arguments. Back and NavigateBackCallback close it.
 */
public class RegattaBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public final static String TAG = "RegattaBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  /**
   * Held only in memory and never saved to the instance state. onCreateView hands it to the child
   * as its arguments.
   */
  Bundle bundle;

  /**
   * On framework re-creation bundle is null and the screen shows no regatta.
   */
  public RegattaBottomSheetDialogFragment() {
  }

  public RegattaBottomSheetDialogFragment(Bundle bundle) {
    this.bundle = bundle;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set in onCreate and cleared in onDestroy, so the flag covers the fragment's whole life, not
    // just the time the dialog is on screen.
    MapFragment.isModalVisible = true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MapFragment.isModalVisible = false;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
    bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialogInterface) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          bottomSheetBehavior.setSkipCollapsed(true);
          // Skipping the collapsed state makes the sheet open fully. A downward drag then hides it
          // instead of stopping half way.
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
    // Tied to this fragment's lifecycle, so it is removed when the fragment is destroyed. It is
    // enabled from the start, so it takes the back press instead of the dialog's default cancel.
    bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
    return bottomSheetDialog;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflating through a clone themed with AppTheme gives the layout the app's theme rather than
    // the dialog's.
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);
    rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    // Nothing checks for saved state here, so every view creation commits this replace and swaps
    // out any RegattasFragment already in the frame. The fragment manager builds the child itself,
    // with bundle as its arguments.
    ft.replace(R.id.menuFrameLayout, RegattasFragment.class, bundle);
    ft.commit();
    return rootView;
  }

  /**
   * The sheet holds one screen, so going back closes it.
   */
  public void navigateBack() {
    dismiss();
  }

  @Subscribe
  public void onNavigateBackCallback(NavigateBackCallback navigateBackCallback) {
    navigateBack();
  }

  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }
}

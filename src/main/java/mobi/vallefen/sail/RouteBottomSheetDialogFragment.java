/*
 * Runs the route planner in a fully expanded bottom sheet with its own child back stack in
 * menuFrameLayout, starting from RouteFragment. replaceChildFragment pushes further screens and
 * also stretches the sheet to the window's height. navigateBack pops one screen at a time and
 * dismisses the sheet once only the root is left. The sheet's behavior is published in a static
 * field when the dialog shows. MapFragment.isModalVisible stays true from onCreate to onDestroy.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bottom sheet hosting the route planner: RouteFragment at the root of a child back stack, with
 * LocationPickerFragment pushed over it. Back and NavigateBackCallback pop the stack, and the sheet
 * closes at the root.
 */
public class RouteBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public final static String TAG = "RouteBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  /**
   * Static, so the route and picker maps can stop the sheet from dragging while they are panned.
   */
  public static BottomSheetBehavior<FrameLayout> bottomSheetBehavior;
  /**
   * Set in onShow. replaceChildFragment reads it, so that method may only be called once the
   * dialog is showing.
   */
  FrameLayout bottomSheet;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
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
        bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          bottomSheetBehavior.setSkipCollapsed(true);
          // Skipping the collapsed state opens the sheet fully and makes a downward drag hide it
          // at once.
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
    // Bound to this fragment's lifecycle and enabled from the start, so back pops the child stack
    // instead of cancelling the dialog.
    bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
    return bottomSheetDialog;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);
    rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

    // The root screen goes on the back stack too, so navigateBack treats a count of 1 as the root.
    if (savedInstanceState == null) {
      FragmentTransaction ft = getChildFragmentManager().beginTransaction();
      ft.replace(R.id.menuFrameLayout, RouteFragment.class, null);
      ft.addToBackStack(null);
      ft.commit();
    }
    return rootView;
  }

  public void replaceChildFragment(final Fragment fragment, final String fragmentName) {
    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
    if (layoutParams != null) {
      // The sheet is set to the window's height before the next screen goes in. Nothing here sets
      // it back when that screen is popped.
      layoutParams.height = Pop.getWindowHeight(getContext());
    }
    bottomSheet.setLayoutParams(layoutParams);
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    // The order is enter, exit, pop enter, pop exit. Screens slide in from the right when pushed
    // and when uncovered, and slide out to the right in both directions.
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
    fragmentTransaction.replace(R.id.menuFrameLayout, fragment);
    fragmentTransaction.addToBackStack(fragmentName);
    fragmentTransaction.commit();
  }

  public void navigateBack() {
    FragmentManager childFragmentManager = getChildFragmentManager();
    // With the root and one pushed screen the count is 2, and back pops to the root. At a count of
    // 1 the next back dismisses the sheet.
    if (childFragmentManager.getBackStackEntryCount() > 1) {
      childFragmentManager.popBackStack();
    } else {
      dismiss();
    }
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

/*
 * Shows a bottom-sheet dialog that hosts a stack of child fragments in menuFrameLayout, starting
 * with HomeFragment. Pushing a child through replaceChildFragment grows the sheet to full window
 * height, and popping one shrinks it to 300 dp. The system back button and NavigateBackCallback
 * events both go to navigateBack, which pops a child or dismisses the dialog once only the first
 * entry is left. MapFragment.isModalVisible is set to true while the fragment exists, and EventBus
 * delivery is limited to the span from onStart to onStop.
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

public class MapHomeBottomSheetDialogFragment extends BottomSheetDialogFragment {
  public final static String TAG = "HomeBottomSheetDialogFragment";
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  /**
   * Static, so every show of any instance overwrites it, and it still holds the last sheet's
   * behavior after that dialog is gone.
   */
  public static BottomSheetBehavior<FrameLayout> bottomSheetBehavior;
  /**
   * Assigned only in the show listener, so replaceChildFragment and navigateBack need the dialog
   * to have been shown before they run.
   */
  FrameLayout bottomSheet;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Every map sheet writes this one static flag, so the sheet created or destroyed last decides
    // its value.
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
        // The container view is looked up only when the dialog is shown, because the behavior is
        // taken from this view.
        bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
          // Skipping the collapsed state makes a downward swipe hide the sheet instead of stopping
          // at the peek height.
          bottomSheetBehavior.setSkipCollapsed(true);
          bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
      }
    });
    // Enabled from the start, so a back press goes to navigateBack instead of straight to
    // dismissal.
    OnBackPressedCallback callback = new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        navigateBack();
      }
    };
    // Bound to this fragment's lifecycle, so the callback is removed when the fragment is
    // destroyed.
    bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
    return bottomSheetDialog;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflating through an AppTheme wrapper gives the layout the app theme rather than the
    // dialog's theme.
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);
    rootView =
            localInflater.inflate(
                    R.layout.fragment_menu_bottom_sheet_dialog,
                    container,
                    false);

    // The child manager rebuilds its own back stack on recreation, so adding again would put a
    // second HomeFragment on top.
    if (savedInstanceState == null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction ft = fragmentManager.beginTransaction();
      ft.replace(R.id.menuFrameLayout, HomeFragment.class,
              null);
      // HomeFragment counts as a back-stack entry, so the count is 1 at home; navigateBack relies
      // on this to choose pop or dismiss.
      ft.addToBackStack(null);
      ft.commit();
    }
    return rootView;
  }

  /**
   * Replaces the shown child with fragment, adds the step to the back stack under fragmentName,
   * and first sets the sheet to the full window height.
   */
  public void replaceChildFragment(final Fragment fragment, final String fragmentName) {
    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
    int windowHeight = Pop.getWindowHeight(getContext());
    // When the params are null the height is left as it is, but they are still passed back to
    // setLayoutParams.
    if (layoutParams != null) {
      layoutParams.height = windowHeight;
    }
    bottomSheet.setLayoutParams(layoutParams);
    FragmentManager childFragmentManager =
            getChildFragmentManager();
    FragmentTransaction fragmentTransaction =
            childFragmentManager.beginTransaction();
    // The same slide animations are used for enter, exit, pop-enter and pop-exit.
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
    fragmentTransaction.replace(R.id.menuFrameLayout, fragment);
    fragmentTransaction.addToBackStack(fragmentName);
    fragmentTransaction.commit();

  }

  /**
   * Same as the two-argument version, but it also attaches bundle as the fragment's arguments
   * before the transaction, so the child can read them once it is created.
   */
  public void replaceChildFragment(final Fragment fragment, final String fragmentName, Bundle bundle) {
    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
    int windowHeight = Pop.getWindowHeight(getContext());
    if (layoutParams != null) {
      layoutParams.height = windowHeight;
    }
    fragment.setArguments(bundle);
    bottomSheet.setLayoutParams(layoutParams);
    FragmentManager childFragmentManager =
            getChildFragmentManager();
    FragmentTransaction fragmentTransaction =
            childFragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
    fragmentTransaction.replace(R.id.menuFrameLayout, fragment);
    fragmentTransaction.addToBackStack(fragmentName);
    fragmentTransaction.commit();
  }

  /**
   * For example, with HomeFragment plus one pushed child the count is 2, so the child is popped
   * and the sheet shrinks to 300 dp. With HomeFragment alone the count is 1, so the dialog is
   * dismissed.
   */
  public void navigateBack() {
    if (getChildFragmentManager().getBackStackEntryCount() > 1) {
      ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
      Pop.getWindowHeight(getContext());
      if (layoutParams != null) {
        // 300 dp is converted to pixels for the current display density.
        layoutParams.height = Pop.dpToPx(300, getResources().getDisplayMetrics());
      }
      bottomSheet.setLayoutParams(layoutParams);
      FragmentManager childFragmentManager =
              getChildFragmentManager();
      childFragmentManager.popBackStack();
    } else {
      dismiss();
    }
  }

  /**
   * Called by EventBus for a posted NavigateBackCallback, which only arrives while this instance
   * is registered.
   */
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
    // Unregistered before super.onStop, so no event reaches a stopped fragment.
    EventBus.getDefault().unregister(this);
    super.onStop();

  }
}

/*
 * Runs a bottom sheet dialog that holds a stack of child screens in R.id.menuFrameLayout and keeps
 * the sheet fully expanded at window height. On first creation onCreateView uses "from" and "type"
 * from the constructor bundle to choose the first child; later children are pushed by
 * replaceChildFragment with slide animations. navigateBack pops one child, or dismisses the sheet
 * when one entry or fewer is left. It is driven by the dialog's back button and by
 * NavigateBackCallback events on the EventBus, which reach the sheet only between onStart and
 * onStop. MapFragment.isModalVisible is true from onCreate until onDestroy.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ChooseBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public View rootView;
    public static final String TAG = "ChooseBottomSheetDialogFragment";
    /**
     * Set by the show listener; replaceChildFragment and navigateBack use it without a null check,
     * so they rely on the dialog having been shown.
     */
    FrameLayout bottomSheet;
    Bundle bundle;

    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    /**
     * The empty constructor is the one the framework uses on re-creation; then bundle stays null
     * and the restored child screens are shown.
     */
    public ChooseBottomSheetDialogFragment() {

    }

    public ChooseBottomSheetDialogFragment(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // design_bottom_sheet is the Material container that holds the sheet's content.
                bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // The sheet opens fully expanded and skips the collapsed state when dragged
                    // down.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                navigateBack();
            }
        };

        // Bound to this fragment's lifecycle, so the callback is dropped when the fragment is
        // destroyed; until then back runs navigateBack instead of closing the whole dialog.
        bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);
        return bottomSheetDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static flag shared with MapFragment; onDestroy clears it again.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

        // Skipped while bottomSheet is still null, that is before the dialog's show listener has
        // run.
        if (bottomSheet != null) {
            // Change bottomSheet height
            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            int height = Pop.getWindowHeight(getContext());
            if (params != null) {
                params.height = height;
            }
            bottomSheet.setLayoutParams(params);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // On re-creation the child fragment manager restores its own back stack.
        if (savedInstanceState != null) {
            // Returning before the transaction below avoids stacking a second first child on top
            // of the restored ones.
            return rootView;
        }

        //Navigate to proper child fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Defaults are from 0 and an empty type, which lead to the last branch and ChooseFragment.
        int from = 0;
        if (bundle != null && bundle.containsKey("from")) {
            from = bundle.getInt("from");
        }
        String type = "";
        if (bundle != null && bundle.containsKey("type")) {
            // getString can return null when the key maps to null, which is why each branch also
            // checks type for null.
            type = bundle.getString("type");
        }

        // Example: a bundle with type "poi" and from 1 opens PoiFragment with the whole bundle as
        // its arguments; with from 2 and MainActivity.contextFragment set, that fragment is shown
        // instead; with from 2 and no contextFragment, ChooseFragment is shown.
        if (type != null && type.equals("poi") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, PoiFragment.class, bundle);
            // The first child also goes on the back stack, so the count starts at 1 and
            // navigateBack dismisses the sheet at that count instead of popping to an empty
            // container.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (type != null && type.equals("poiDetails") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, PoiDetailsFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (type != null && type.equals("event") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, EventsFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (type != null && type.equals("eventDetails") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, EventsDetailsFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (type != null && type.equals("eventDetailsList") && from == 1) {
            // "eventDetailsList" opens the same EventsFragment as "event", with the same bundle.
            fragmentTransaction.replace(R.id.menuFrameLayout, EventsFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (type != null && from == 2 && MainActivity.contextFragment != null) {
            // from 2 shows the fragment instance held in MainActivity.contextFragment rather than
            // a new one, and passes no bundle.
            fragmentTransaction.replace(R.id.menuFrameLayout, MainActivity.contextFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.menuFrameLayout, ChooseFragment.class, null);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed only while started, so NavigateBackCallback posts made while the sheet is
        // stopped do not reach navigateBack.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Resizes the sheet to window height, then replaces the current child; the tag names the back
     * stack entry, and the pop animations play when navigateBack pops it.
     */
    public void replaceChildFragment(Fragment fragment, String tag) {
        // Change bottomSheet height
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height;
        }
        bottomSheet.setLayoutParams(params);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_right,  // exit
                        R.anim.slide_in_right,   // popEnter
                        R.anim.slide_out_right  // popExit
                )
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void replaceChildFragment(Fragment fragment, String tag, Bundle bundle) {
        // Change bottomSheet height
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height;
        }
        // Arguments are attached before the transaction is committed, so the new child already has
        // them when it is created.
        fragment.setArguments(bundle);
        bottomSheet.setLayoutParams(params);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        R.anim.slide_out_right,  // exit
                        R.anim.slide_in_right,   // popEnter
                        R.anim.slide_out_right  // popExit
                )
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void navigateBack() {
        // Example: with ChooseFragment and then PoiFragment on the stack (count 2) back pops to
        // ChooseFragment; at count 1 the sheet is dismissed.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            // Change bottomSheet height
            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            int height = Pop.getWindowHeight(getContext());
            if (params != null) {
                params.height = height;
            }
            bottomSheet.setLayoutParams(params);

            getChildFragmentManager().popBackStack();
        } else {
            dismiss();
        }
    }

    /**
     * Lets a child such as ChooseFragment go back without holding a reference to this sheet.
     */
    @Subscribe
    public void onNavigateBackCallback(NavigateBackCallback event) {
        navigateBack();
    }
}

/*
 * Shows a full-height bottom sheet that hosts a stack of child fragments in menuFrameLayout,
 * choosing the first child from the "type" and "from" values of the constructor bundle. The sheet
 * view is captured when the dialog is shown. It is expanded there and set to Pop.getWindowHeight
 * before each child change. Forward moves go through replaceChildFragment, which pushes onto the
 * child back stack. Back presses and NavigateBackCallback events both end in navigateBack, which
 * pops one child or closes the sheet once only the first child is left. MapFragment.isModalVisible
 * stays true for the life of the instance.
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
import mobi.vallefen.menu.MenuFragment;
import mobi.vallefen.menu.ProFragment;
import mobi.vallefen.menu.ShopFragment;
import mobi.vallefen.promos.PromoDetailsFragment;
import mobi.vallefen.promos.PromosFragment;

import org.greenrobot.eventbus.Subscribe;

public class MenuBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public final static String TAG = "MenuBottomSheetDialogFragment";

    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;
    /**
     * Design bottom-sheet container; only the dialog's show listener assigns it, so it stays null
     * until the dialog has been shown.
     */
    FrameLayout bottomSheet;
    /**
     * Arguments from the second constructor; null with the empty constructor, which makes
     * onCreateView open MenuFragment.
     */
    Bundle bundle;

    public MenuBottomSheetDialogFragment() {}

    public MenuBottomSheetDialogFragment(Bundle _bundle) {
        bundle = _bundle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The sheet view is looked up on show rather than in onCreateDialog; skipCollapsed
                // plus EXPANDED opens it fully instead of at its peek height.
                bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if(bottomSheet != null){
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // handle backward-compatible back press
        OnBackPressedCallback callback = new OnBackPressedCallback(true ) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        };
        // With this fragment as lifecycle owner the callback is removed when the fragment is
        // destroyed; while registered and enabled, back presses reach navigateBack.
        bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);

        return bottomSheetDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared flag read by MapFragment; set here and cleared in onDestroy.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MapFragment.isModalVisible = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(),R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

        // bottomSheet is set only by the show listener, so this block acts only when the view is
        // inflated after the dialog was shown.
        if(bottomSheet != null){
            ViewGroup.LayoutParams existParams = bottomSheet.getLayoutParams();
            int newHeight = (Pop.getWindowHeight(getContext()));
            if(existParams != null) existParams.height = newHeight;
            bottomSheet.setLayoutParams(existParams);

            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setSkipCollapsed(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // After recreation the child fragment manager restores its own fragments and back stack,
        // so adding a first child here would stack a second copy.
        if (savedInstanceState != null) return rootView;

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Defaults are from 0 and an empty type, so a missing bundle or missing keys lead to the
        // last branch; getString returning null is caught by the type != null checks.
        int from = 0;
        if(bundle != null && bundle.containsKey("from")) from = bundle.getInt("from");

        String type = "";
        if(bundle != null && bundle.containsKey("type")) type = bundle.getString("type");

        // promo, promoDetails and shop open directly only when from is 1, while pro opens for any
        // from; for example type "shop" with from 0 falls through to MenuFragment. Each branch
        // adds to the back stack, so the first child counts as one entry for navigateBack.
        if(type != null && type.equals("promo") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, PromosFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else if(type != null && type.equals("promoDetails") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, PromoDetailsFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else if(type != null && type.equals("shop") && from == 1) {
            fragmentTransaction.replace(R.id.menuFrameLayout, ShopFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else if(type != null && type.equals("pro")) {
            fragmentTransaction.replace(R.id.menuFrameLayout, ProFragment.class, bundle);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else {
            // MenuFragment gets no arguments, unlike the other branches, which receive the whole
            // bundle.
            fragmentTransaction.replace(R.id.menuFrameLayout, MenuFragment.class, null);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    // region LIFECYCLE

    @Override
    public void onStart() {
        // Subscription lasts from onStart to onStop, so NavigateBackCallback events posted while
        // the sheet is stopped are not delivered here.
        super.onStart();
        // EventBus
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        // EventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // endregion


    /// CHILD FRAGMENT

    public void replaceChildFragment(Fragment _fragment, String addToBacStackName) {
        // Precondition: the dialog has been shown, because bottomSheet is only assigned by the
        // show listener and is read here without a null check.
        ViewGroup.LayoutParams existParams = bottomSheet.getLayoutParams();
        int newHeight = (Pop.getWindowHeight(getContext()));
        if(existParams != null) existParams.height = newHeight;

        bottomSheet.setLayoutParams(existParams);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // One slide pair serves enter, exit, pop-enter and pop-exit, so going back uses the same
        // slides as going forward.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.menuFrameLayout, _fragment);
        // Each call adds exactly one back stack entry, which navigateBack later pops.
        fragmentTransaction.addToBackStack(addToBacStackName);
        fragmentTransaction.commit();
    }

    public void replaceChildFragment(Fragment _fragment, String addToBacStackName, Bundle _bundle) {
        ViewGroup.LayoutParams existParams = bottomSheet.getLayoutParams();
        int newHeight = (Pop.getWindowHeight(getContext()));
        if(existParams != null) existParams.height = newHeight;

        // Arguments are attached before the transaction adds the fragment, so it can read them
        // from its first lifecycle callback.
        _fragment.setArguments(_bundle);

        bottomSheet.setLayoutParams(existParams);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.menuFrameLayout, _fragment);
        fragmentTransaction.addToBackStack(addToBacStackName);
        fragmentTransaction.commit();
    }

    public void navigateBack() {
        FragmentManager fragmentManager = getChildFragmentManager();

        // More than one entry means a child sits above the first one. For example, after one
        // replaceChildFragment the count is 2, a back pops to 1, and the next back dismisses the
        // whole sheet.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            ViewGroup.LayoutParams existParams = bottomSheet.getLayoutParams();
            int newHeight = (Pop.getWindowHeight(getContext()));
            if(existParams != null) existParams.height = newHeight;

            bottomSheet.setLayoutParams(existParams);

            fragmentManager.popBackStack();
        } else {
            dismiss();
        }
    }


    /// EVENT BUS

    @Subscribe
    public void onNavigateBackCallback(NavigateBackCallback callback) {
        // Any component can post this event to move back one child, or to close the sheet, exactly
        // as the back key does.
        navigateBack();
    }

}

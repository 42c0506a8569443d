/*
 * Hosts a stack of child screens inside a bottom sheet dialog that opens fully expanded. The
 * "mode" argument picks the first screen: "edit_da", "edit_note" or "edit_report" select the
 * matching editor, and a missing or empty mode selects MapAddFragment; the bundle is passed on as
 * that screen's arguments. Back presses, NavigateBackCallback events received while started, and
 * outside callers all go through navigateBack, which pops one child screen or dismisses the dialog
 * at the root. MapFragment.isModalVisible is true from onCreate to onDestroy.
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MapAddBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "MapAddBottomSheetDialogFragment";
    public Context contextThemeWrapper;
    public View rootView;
    public LayoutInflater localInflater;
    /**
     * Set by the show listener; onCreateView sizes it only if it is already set, and the replace
     * and navigate methods assume it is.
     */
    FrameLayout bottomSheet;
    Bundle args;

    public MapAddBottomSheetDialogFragment() {
    }

    @SuppressLint("ValidFragmentInstantiate")
    public MapAddBottomSheetDialogFragment(Bundle args) {
        this.args = args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    // Skipping the collapsed state makes a downward drag hide the sheet instead of
                    // stopping halfway.
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        // Registered with this fragment as lifecycle owner so the callback is removed with it; it
        // is created enabled so every back press goes to navigateBack.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        };
        bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        return bottomSheetDialog;
    }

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

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

        if (bottomSheet != null) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int height = Pop.getWindowHeight(getContext());
            if (layoutParams != null)
                layoutParams.height = height;
            bottomSheet.setLayoutParams(layoutParams);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // A recreated sheet gets its child screens back from the child fragment manager; args is
        // only set by the one-argument constructor.
        if (savedInstanceState != null) {
            // Skipping the transaction here keeps a recreated sheet from stacking a second root
            // screen on top of the restored ones.
            return rootView;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String mode = null;
        if (args.containsKey("mode")) {
            mode = args.getString("mode");
        }
        if (mode == null)
            mode = "";

        // A mode not among the three edit values, such as "view", adds no child, so the sheet
        // stays empty.
        if (!mode.equals("")) {
            if (mode.equals("edit_da")) {
                fragmentTransaction.replace(R.id.menuFrameLayout, DangerAreaFragment.class, args);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else if (mode.equals("edit_note")) {
                fragmentTransaction.replace(R.id.menuFrameLayout, NoteFragment.class, args);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else if (mode.equals("edit_report")) {
                fragmentTransaction.replace(R.id.menuFrameLayout, ReportFragment.class, args);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        } else {
            // The root screen is pushed onto the back stack too, so the stack count is 1 at the
            // root and navigateBack dismisses from there.
            fragmentTransaction.replace(R.id.menuFrameLayout, MapAddFragment.class, args);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events reach this sheet only
        // while it is started and it is never registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Pushes a screen with slide animations for both forward and back, using name as the back
     * stack entry name; the sheet is first stretched to the window height.
     */
    public void replaceChildFragment(Fragment target, String name) {
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (layoutParams != null)
            layoutParams.height = height;
        bottomSheet.setLayoutParams(layoutParams);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, target)
                .addToBackStack(name)
                .commit();
    }

    public void replaceChildFragment(Fragment target, String name, Bundle args) {
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (layoutParams != null)
            layoutParams.height = height;
        // Arguments are attached before the transaction adds the fragment.
        target.setArguments(args);
        bottomSheet.setLayoutParams(layoutParams);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, target)
                .addToBackStack(name)
                .commit();
    }

    /**
     * With two entries (root plus one pushed screen) this pops back to the root; with one it
     * dismisses the dialog.
     */
    public void navigateBack() {
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            int height = Pop.getWindowHeight(getContext());
            if (layoutParams != null)
                layoutParams.height = height;
            bottomSheet.setLayoutParams(layoutParams);
            getChildFragmentManager().popBackStack();
        } else {
            this.dismiss();
        }
    }

    /**
     * Uses EventBus's default posting-thread delivery; LocationPickerFragment posts from a click
     * listener, so that event arrives on the main thread.
     */
    @Subscribe
    public void onNavigateBackCallback(NavigateBackCallback navigateBackCallback) {
        navigateBack();
    }
}

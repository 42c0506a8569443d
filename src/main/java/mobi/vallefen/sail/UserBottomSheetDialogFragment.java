/*
 * Hosts a stack of child fragments inside a bottom sheet, starting with UserFragment.
 * replaceChildFragment() pushes a screen, grows the sheet to the window height and puts the screen
 * on the child back stack. The back key and NavigateBackCallback events both go through
 * navigateBack(), which pops one screen or dismisses the sheet when only the first remains. The
 * passed-in map feature and the sheet's behavior sit in static fields shared by every instance,
 * and MapFragment.isModalVisible stays true for the fragment's lifetime.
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
import com.mapbox.geojson.Feature;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserBottomSheetDialogFragment extends BottomSheetDialogFragment {
    public static final String TAG = "UserBottomSheetDialogFragment";

    /**
     * Static, so building a new instance with a feature overwrites the one every other instance
     * sees; the no-argument constructor leaves it as it is.
     */
    public static Feature userFeature;

    public LayoutInflater localInflater;

    public Context contextThemeWrapper;

    FrameLayout bottomSheet;

    /**
     * Assigned each time the dialog is shown and null until the first show.
     */
    public static BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    public View rootView;

    public UserBottomSheetDialogFragment () {

    }

    public UserBottomSheetDialogFragment (Feature feature) {
        userFeature = feature;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Sends the back key to navigateBack() so child screens are popped before the sheet
        // closes; with this fragment as lifecycle owner, the callback is removed when the fragment
        // is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        };

        bottomSheetDialog.getOnBackPressedDispatcher().addCallback(this, callback);

        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);

        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // On recreation the child manager restores its own back stack, so the first screen is
        // added only on a fresh start; because it goes on the back stack, a count of 1 means only
        // the first screen is showing.
        if (savedInstanceState == null) {
            fragmentTransaction.replace(R.id.menuFrameLayout, UserFragment.class, null);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        return rootView;
    }

    /**
     * Uses bottomSheet, which the show listener sets, so this may only be called after the dialog
     * is shown. Each pushed screen is tagged with fragmentTag on the back stack and slides in and
     * out from the right.
     */
    public void replaceChildFragment(Fragment fragment, String fragmentTag) {
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = windowHeight;
        }
        bottomSheet.setLayoutParams(params);

        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(fragmentTag)
                .commit();
    }

    /**
     * Works like the two-argument form, but attaches bundle as the fragment's arguments before the
     * transaction commits.
     */
    public void replaceChildFragment(Fragment fragment, String fragmentTag, Bundle bundle) {
        ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = windowHeight;
        }

        fragment.setArguments(bundle);

        bottomSheet.setLayoutParams(params);

        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(fragmentTag)
                .commit();
    }

    public void navigateBack() {
        // A count above 1 means a pushed screen is on top: the sheet shrinks to 530 dp and that
        // screen is popped. With only the first screen left, the whole sheet is dismissed.
        if (this.getChildFragmentManager().getBackStackEntryCount() > 1) {

            ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
            Pop.getWindowHeight(getContext());
            int dp = 530;
            int pixels = Pop.dpToPx(dp, this.getResources().getDisplayMetrics());
            if (params != null) {
                params.height = pixels;
            }
            bottomSheet.setLayoutParams(params);

            this.getChildFragmentManager().popBackStack();
        } else {
            this.dismiss();
        }
    }

    /*
     * EVENTS
     */

    @Subscribe
    public void onNavigateBackCallback(NavigateBackCallback callback) {
        // Delivered only between onStart and onStop, while the fragment is registered.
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

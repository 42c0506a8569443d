/*
 * Shows a full-height bottom sheet that hosts a stack of child screens in menuFrameLayout,
 * starting with WeatherFragment. replaceChildFragment pushes further screens with a slide
 * animation. The back button and NavigateBackCallback events both go through navigateBack, which
 * pops one screen or dismisses the sheet once only the root is left. Before each push or pop, the
 * sheet container is resized to the window height. MapFragment.isModalVisible is true from
 * onCreate until onDestroy.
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
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WeatherBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public Context contextThemeWrapper;

    public View rootView;

    /**
     * Set in the show listener and null until the dialog is first shown. replaceChildFragment and
     * navigateBack use it without a check, so they must run only after the sheet has appeared.
     */
    FrameLayout bottomSheet;

    public static final String TAG = "WeatherBottomSheetDialogFragment";
    public LayoutInflater localInflater;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        // Enabled from the start, so a back press always goes through navigateBack instead of
        // closing the dialog directly.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        };

        // Bound to this fragment's lifecycle, so the callback is removed when the fragment is
        // destroyed.
        dialog.getOnBackPressedDispatcher().addCallback(WeatherBottomSheetDialogFragment.this, callback);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets MapFragment know a modal is open for as long as this fragment exists.
        MapFragment.isModalVisible = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MapFragment.isModalVisible = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_menu_bottom_sheet_dialog, container, false);

        // Usually still null on first creation, because the show listener runs later; the guard
        // covers that case.
        if (bottomSheet != null) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            // Sets the sheet container to the height returned by Pop.getWindowHeight.
            int windowHeight = Pop.getWindowHeight(getContext());
            if (layoutParams != null) {
                layoutParams.height = windowHeight;
            }
            bottomSheet.setLayoutParams(layoutParams);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        // Adding the root only when the child stack is empty avoids a second WeatherFragment when
        // the view is recreated. Adding it to the back stack makes a count of 1 mean root only,
        // which navigateBack relies on.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.menuFrameLayout, WeatherFragment.class, null);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        return rootView;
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

    public void replaceChildFragment(Fragment fragment, String tag) {

        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);

        // The same slide animations are used for enter, exit, pop enter and pop exit.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void replaceChildFragment(Fragment fragment, String tag, Bundle bundle) {

        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        // The arguments are attached before the transaction commits, so the child can read them
        // when it is created.
        fragment.setArguments(bundle);
        bottomSheet.setLayoutParams(layoutParams);

        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.menuFrameLayout, fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void navigateBack() {
        // For example, a count of 2 pops back to WeatherFragment, while a count of 1 dismisses the
        // whole sheet rather than popping the root and leaving it empty.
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
    public void onNavigateBackCallback(NavigateBackCallback event) {
        navigateBack();
    }
}

/*
 * Shows the first menu of the sheet: three tiles open the POI, events and users lists, and a close
 * button goes back. The tiles call replaceChildFragment on the parent fragment, so this fragment
 * must run as a child of ChooseBottomSheetDialogFragment. The close button posts
 * NavigateBackCallback on the EventBus, which that sheet handles by popping a child or dismissing
 * itself. The root layout is stretched to the window height.
 */
package mobi.vallefen.sail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;

public class ChooseFragment extends BottomSheetDialogFragment {
    public View rootView;
    public static final String TAG = "ChooseFragment";
    LinearLayout rootLinearLayout;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    SharedPreferences sharedPreferences;

    //UI
    Button closeButton;
    ConstraintLayout poiConstraintLayout;
    ConstraintLayout eventsConstraintLayout;
    ConstraintLayout usersConstraintLayout;

    public ChooseFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expands the sheet fully and skips the collapsed state once this fragment's own dialog is
        // shown.
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setSkipCollapsed(true);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return bottomSheetDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_choose, container, false);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);

        //UI

        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the EventBus instead of calling the parent; when this is the only
                // child (count 1) the sheet is dismissed.
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        poiConstraintLayout = rootView.findViewById(R.id.poiConstraintLayout);
        poiConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast fails if the parent is another fragment type; the parent is null when
                // this fragment is not nested, and then the tap does nothing.
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.replaceChildFragment(new PoiFragment(), "PoiFragment");
                }
            }
        });

        eventsConstraintLayout = rootView.findViewById(R.id.eventsConstraintLayout);
        eventsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.replaceChildFragment(new EventsFragment(), "EventsFragment");
                }
            }
        });

        usersConstraintLayout = rootView.findViewById(R.id.usersConstraintLayout);
        usersConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseBottomSheetDialogFragment fragment = (ChooseBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.replaceChildFragment(new UsersFragment(), "UsersFragment");
                }
            }
        });


        //Calculate & set linear layout height
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        // The root layout takes the height from Pop.getWindowHeight, the same value the sheet
        // applies to itself when switching children.
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height;
        }
        rootLinearLayout.setLayoutParams(params);

        return rootView;
    }

}

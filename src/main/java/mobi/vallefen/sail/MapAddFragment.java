/*
 * Shows a bottom sheet with three choices (danger area, note, report) and, on a tap, asks the
 * enclosing MapAddBottomSheetDialogFragment to swap in the matching child fragment. The map
 * position this sheet was given travels with that choice. onCreate copies "lat", "long" and "zoom"
 * from the arguments into fields. Each click handler puts those fields back into a new Bundle
 * under the same three keys. The close button does not dismiss anything itself; it posts
 * NavigateBackCallback on the default EventBus and leaves navigation to whoever subscribes. When
 * shown, the dialog opens fully expanded and cannot rest in the collapsed state.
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

import com.facebook.FacebookSdk;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.NavigateBackCallback;
import mobi.vallefen.helpers.Pop;

import org.greenrobot.eventbus.EventBus;

public class MapAddFragment extends BottomSheetDialogFragment {
    public static final String TAG = "MapAddFragment";
    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;

    // UI elements
    LinearLayout rootLinearLayout;
    Button closeButton;
    ConstraintLayout dangerAreaConstraintLayout, noteConstraintLayout, infoConstraintLayout;

    SharedPreferences sharedPreferences;

    /**
     * Boxed defaults of 0.0 stay in place when no arguments were supplied, so the choice screens
     * then receive 0.0 for all three values.
     */
    Double latitude = 0.0D, longitude = 0.0D, zoom = 0.0D;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // The sheet's container view and behaviour only exist once the dialog is shown, so
        // expansion is configured in the show listener rather than right after creation.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // design_bottom_sheet is the Material library's own container id inside a
                // BottomSheetDialog; the null check covers a dialog without that view.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    // Skipping the collapsed state means dragging down goes straight to hidden
                    // instead of stopping at the peek height.
                    bottomSheetBehavior.setSkipCollapsed(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        return bottomSheetDialog;
    }

    public MapAddFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so a partial argument bundle
            // overwrites the field defaults with 0.0 rather than leaving them.
            latitude = args.getDouble("lat");
            longitude = args.getDouble("long");
            zoom =args.getDouble("zoom");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // keep main activity's theme but change style/colors
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflate the layout for this fragment
        rootView = localInflater.inflate(R.layout.fragment_map_add, container, false);

        sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);

        // close button
        closeButton = rootView.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any EventBus subscriber to NavigateBackCallback decides what "back" means;
                // nothing happens here if none is registered.
                EventBus.getDefault().post(new NavigateBackCallback());
            }
        });

        // All three choice rows build the same bundle and differ only in the fragment class and
        // tag passed to the parent.
        dangerAreaConstraintLayout = rootView.findViewById(R.id.dangerAreaConstraintLayout);
        dangerAreaConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace fragment
                MapAddBottomSheetDialogFragment fragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                // getParentFragment is cast to MapAddBottomSheetDialogFragment, so this sheet must
                // be hosted as its child; a null parent silently ignores the tap.
                if (fragment != null) {
                    Bundle data = new Bundle();
                    data.putDouble("lat", latitude);
                    data.putDouble("long", longitude);
                    data.putDouble("zoom", zoom);
                    // The tag string matches the class name, which lets the parent look the child
                    // up by name.
                    fragment.replaceChildFragment(new DangerAreaFragment(data), "DangerAreaFragment");
                }
            }
        });

        noteConstraintLayout = rootView.findViewById(R.id.noteConstraintLayout);
        noteConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace fragment
                MapAddBottomSheetDialogFragment fragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    Bundle data = new Bundle();
                    data.putDouble("lat", latitude);
                    data.putDouble("long", longitude);
                    data.putDouble("zoom", zoom);
                    fragment.replaceChildFragment(new NoteFragment(data), "NoteFragment");
                }
            }
        });

        infoConstraintLayout = rootView.findViewById(R.id.infoConstraintLayout);
        infoConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace fragment
                Bundle data = new Bundle();
                data.putDouble("lat", latitude);
                data.putDouble("long", longitude);
                data.putDouble("zoom", zoom);
                MapAddBottomSheetDialogFragment fragment = (MapAddBottomSheetDialogFragment) getParentFragment();
                if (fragment != null) {
                    fragment.replaceChildFragment(new ReportFragment(data), "ReportFragment");
                }
            }
        });

        //get the root layout and adjust its height
        ViewGroup.LayoutParams dialogParams = rootLinearLayout.getLayoutParams();
        // The root layout is stretched to the full window height reported by Pop, so the expanded
        // sheet fills the screen.
        int windowHeight = Pop.getWindowHeight(getContext());
        if (dialogParams != null) dialogParams.height = windowHeight;
        rootLinearLayout.setLayoutParams(dialogParams);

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

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Shows a dark-or-light style picker and saves the choice. The layout is inflated through an
 * inflater cloned with the app theme. The int saved under "styleMode" then decides which of the
 * two indicator images is visible. Tapping a row swaps the images, stores 0 or 1, recreates the
 * host activity and sets the app-wide night mode. The toolbar's navigation button asks the parent
 * bottom sheet fragment to go back, and the root layout's height is set from Pop.getWindowHeight.
 */
package mobi.vallefen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

public class SettingsStylesFragment extends Fragment {
    public static final String TAG = "SettingsStylesFragment";


    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    public View rootView;
    
    LinearLayout rootLinearLayout;
    ConstraintLayout darkConstraintLayout;
    ImageView darkImageView;
    ConstraintLayout lightConstraintLayout;
    ImageView lightImageView;

    public SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the activity in AppTheme and cloning the inflater makes the inflated views
        // resolve their theme attributes against AppTheme.
        this.contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        // clone the inflater using the ContextThemeWrapper
        this.localInflater = inflater.cloneInContext(this.contextThemeWrapper);

        // Inflate the layout for this fragment
        rootView =  this.localInflater.inflate(R.layout.fragment_settings_styles, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);

        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the parent to be a MenuBottomSheetDialogFragment; with no
                // parent, getParentFragment returns null and the click does nothing.
                MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) getParentFragment();

                if (parentFragment != null){
                    parentFragment.navigateBack();
                }


            }
        });


        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        darkConstraintLayout = rootView.findViewById(R.id.darkConstraintLayout);
        darkImageView = rootView.findViewById(R.id.darkImageView);


        lightConstraintLayout = rootView.findViewById(R.id.lightConstraintLayout);
        lightImageView = rootView.findViewById(R.id.lightImageView);

        // A missing key defaults to 0, so with nothing saved the dark row shows as selected; any
        // nonzero value, not only 1, selects light.
        if (sharedPreferences.getInt("styleMode",0) == 0){
            darkImageView.setVisibility(View.VISIBLE);
            lightImageView.setVisibility(View.GONE);
        } else {
            darkImageView.setVisibility(View.GONE);
            lightImageView.setVisibility(View.VISIBLE);
        }

        // Listeners are attached only after both rows and both images are looked up, since the
        // handlers change those fields.
        this.setListeners();

        ViewGroup.LayoutParams layoutParams = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        // When no layout params are attached yet, the height is left unset.
        if (layoutParams != null) {
            layoutParams.height = height;
        }

        rootLinearLayout.setLayoutParams(layoutParams);

        return  rootView;
    }

    public void setListeners() {
        darkConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lightImageView.setVisibility(View.GONE);
                darkImageView.setVisibility(View.VISIBLE);
                // apply writes in the background; 0 matches the check in onCreateView that shows
                // the dark indicator.
                sharedPreferences.edit().putInt("styleMode",0).apply();
                getActivity().recreate();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            }
        });

        lightConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lightImageView.setVisibility(View.VISIBLE);
                darkImageView.setVisibility(View.GONE);
                // Storing 1 takes the nonzero branch in onCreateView, so the light indicator shows
                // again when the view is rebuilt.
                sharedPreferences.edit().putInt("styleMode", 1).apply();
                getActivity().recreate();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

            }
        });
    }
}

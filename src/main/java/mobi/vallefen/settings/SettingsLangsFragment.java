/*
 * Lets the user pick Polish or English inside the parent MenuBottomSheetDialogFragment. On
 * creation it reads "lang" from shared preferences, defaulting to "pl", and shows the check image
 * beside the current language; a tap on either row updates the images, stores the code, applies it
 * through Pop.setLocale and posts UpdateLangCallback on EventBus so subscribers can react.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.UpdateLangCallback;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;

public class SettingsLangsFragment extends Fragment {

    public final static String TAG = "SettingsLangsFragment";
    public Context contextThemeWrapper;
    public View rootView;
    LinearLayout rootLinearLayout;
    public LayoutInflater localInflater;
    public SharedPreferences sharedPreferences;

    ConstraintLayout polishConstraintLayout;
    ConstraintLayout englishConstraintLayout;
    ImageView polishImageView;
    ImageView englishImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_settings_langs, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As on the main settings screen, the cast requires a
                // MenuBottomSheetDialogFragment parent, and a null parent makes the tap a no-op.
                MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                if (parent != null) {
                    parent.navigateBack();
                }
            }
        });

        // Uses the activity's preferences under the same key as SettingsFragment, so the "lang"
        // written here is what that screen's label reads; getActivity must be non-null at this
        // point.
        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key),
                Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        polishConstraintLayout = rootView.findViewById(R.id.polishConstraintLayout);
        polishImageView = rootView.findViewById(R.id.polishImageView);
        englishConstraintLayout = rootView.findViewById(R.id.englishConstraintLayout);
        englishImageView = rootView.findViewById(R.id.englishImageView);

        // Any stored value other than "pl" selects English, so exactly one of the two images is
        // visible.
        if (sharedPreferences.getString("lang", "pl").equals("pl")) {
            polishImageView.setVisibility(View.VISIBLE);
            englishImageView.setVisibility(View.GONE);
        } else {
            polishImageView.setVisibility(View.GONE);
            englishImageView.setVisibility(View.VISIBLE);
        }

        // Unlike SettingsFragment, listeners are attached at once because they need no server
        // data.
        setListeners();

        ViewGroup.LayoutParams mParams = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (mParams != null) {
            mParams.height = height;
        }
        rootLinearLayout.setLayoutParams(mParams);

        return rootView;
    }

    public void setListeners() {
        polishConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                polishImageView.setVisibility(View.VISIBLE);
                englishImageView.setVisibility(View.GONE);
                // apply() updates the in-memory preferences immediately and writes to disk in the
                // background, so readers in this process see the new code before setLocale and the
                // event run.
                sharedPreferences.edit().putString("lang", "pl").apply();
                Pop.setLocale(getActivity(), "pl");
                EventBus.getDefault().post(new UpdateLangCallback());
            }
        });
        englishConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                polishImageView.setVisibility(View.GONE);
                englishImageView.setVisibility(View.VISIBLE);
                sharedPreferences.edit().putString("lang", "en").apply();
                Pop.setLocale(getActivity(), "en");
                // Posting after setLocale means subscribers handling UpdateLangCallback run once
                // the new locale has been applied.
                EventBus.getDefault().post(new UpdateLangCallback());
            }
        });
    }
}

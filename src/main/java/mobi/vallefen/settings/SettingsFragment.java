/*
 * Shows the account settings screen inside a parent MenuBottomSheetDialogFragment, which it casts
 * from getParentFragment both to navigate back and to swap in the style, language, email, password
 * and social sub-screens. Style and language labels come straight from shared preferences, while
 * the account rows wait on a GET to "account": its success handler parses the user into
 * userAccount, fills the labels, hides the loader and only then attaches the row click listeners.
 * Deleting takes two steps: a confirmation sheet is shown, and a DeleteAccountCallback received
 * over EventBus between onStart and onStop starts the POST to "account_delete".
 */
package mobi.vallefen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.alerts.ConfirmBottomSheetDialogFragment;
import mobi.vallefen.callbacks.DeleteAccountCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.UserAccount;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    public final static String TAG = "SettingsFragment";
    /**
     * Wraps the activity with R.style.AppTheme so that the views inflated through localInflater
     * take their attributes from that theme.
     */
    Context contextThemeWrapper;
    LayoutInflater localInflater;
    View rootView;
    LinearLayout rootLinearLayout;
    ConstraintLayout stylesConstraintLayout;
    ConstraintLayout langsConstraintLayout;
    ConstraintLayout emailConstraintLayout;
    ConstraintLayout passwordConstraintLayout;
    ConstraintLayout socialsConstraintLayout;
    ConstraintLayout deleteConstraintLayout;
    ConstraintLayout loaderConstraintLayout;
    TextView stylesOptionTextView;
    TextView langsOptionTextView;
    TextView emailOptionTextView;
    TextView passwordOptionTextView;
    TextView socialsOptionTextView;
    /**
     * Null until getRestData succeeds; the email, password and social click handlers read its
     * fields, which is why setListeners is called only after it is assigned.
     */
    UserAccount userAccount;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_settings, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes this fragment is a child of MenuBottomSheetDialogFragment;
                // under any other parent it throws ClassCastException, and with no parent the tap
                // does nothing.
                MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                if (parent != null) {
                    parent.navigateBack();
                }
            }
        });

        // Preferences are read through the application context held by FacebookSdk, so this relies
        // on the SDK being initialised before the view is created; the file name is
        // R.string.shared_preferences_key, the same one SettingsLangsFragment writes "lang" into.
        sharedPreferences = FacebookSdk.getApplicationContext().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        stylesConstraintLayout = rootView.findViewById(R.id.stylesConstraintLayout);
        stylesOptionTextView = rootView.findViewById(R.id.stylesOptionTextView);
        langsConstraintLayout = rootView.findViewById(R.id.langsConstraintLayout);
        langsOptionTextView = rootView.findViewById(R.id.langsOptionTextView);
        emailConstraintLayout = rootView.findViewById(R.id.emailConstraintLayout);
        emailOptionTextView = rootView.findViewById(R.id.emailOptionTextView);
        passwordConstraintLayout = rootView.findViewById(R.id.passwordConstraintLayout);
        passwordOptionTextView = rootView.findViewById(R.id.passwordOptionTextView);
        socialsConstraintLayout = rootView.findViewById(R.id.socialsConstraintLayout);
        socialsOptionTextView = rootView.findViewById(R.id.socialsOptionTextView);
        deleteConstraintLayout = rootView.findViewById(R.id.deleteConstraintLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        // Swallow clicks so they don't reach the views under the loader
        loaderConstraintLayout.setOnClickListener(v -> {});

        // styleMode 0, which is also the default when the key is unset, labels the style row dark;
        // any other stored value labels it light.
        if (sharedPreferences.getInt("styleMode", 0) == 0) {
            stylesOptionTextView.setText(getString(R.string.settings_style_dark));
        } else {
            stylesOptionTextView.setText(getString(R.string.settings_style_light));
        }

        // A missing "lang" counts as Polish; any stored value other than "pl", such as "en", shows
        // the English label.
        if (sharedPreferences.getString("lang", "pl").equals("pl")) {
            langsOptionTextView.setText(getString(R.string.settings_lang_polish));
        } else {
            langsOptionTextView.setText(getString(R.string.settings_lang_english));
        }

        // Fires the account request; row click listeners are attached only from its success
        // callback, so until then tapping a row does nothing.
        getRestData();

        // Pins the root to the full window height reported by Pop.getWindowHeight; if the root has
        // no layout params, null is set back unchanged.
        ViewGroup.LayoutParams mParams = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (mParams != null) {
            mParams.height = height;
        }
        rootLinearLayout.setLayoutParams(mParams);

        // The loader is pushed 80 dp down and shortened by the same amount so it still ends at the
        // window bottom; for example, with a 2000 px window and dpToPx(80) returning 220, it is
        // 1780 px tall with a 220 px top margin. The cast requires the loader's parent in the
        // layout to be a CoordinatorLayout.
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        if (lParams != null) {
            lParams.height = height - Pop.dpToPx(80, getResources().getDisplayMetrics());
            lParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(lParams);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits delete callbacks to while the
        // fragment is started; EventBus throws when the same subscriber is registered twice, so
        // the pair must stay balanced.
        EventBus.getDefault().register(this);
    }

    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Attaches click handlers to all six rows; it runs from getRestData's success path once
     * userAccount is set, because the email, password and social handlers dereference it.
     */
    public void setListeners() {
        stylesConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                    if (parent != null) {
                        parent.replaceChildFragment(new SettingsStylesFragment(), "SettingsStylesFragment");
                    }
                }
            }
        });

        langsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                    if (parent != null) {
                        SettingsLangsFragment settingsLangsFragment = new SettingsLangsFragment();
                        parent.replaceChildFragment(settingsLangsFragment, "SettingsLangsFragment");
                    }
                }
            }
        });

        emailConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                    if (parent != null) {
                        // The same bundle is set on the parent and passed with the child; newEmail
                        // is added only when the account carries one, so the email screen must
                        // treat that key as optional.
                        Bundle arguments = new Bundle();
                        arguments.putString("email", userAccount.email);
                        if (userAccount.newEmail != null) {
                            arguments.putString("newEmail", userAccount.newEmail);
                        }
                        parent.setArguments(arguments);
                        SettingsEmailFragment settingsEmailFragment = new SettingsEmailFragment();
                        parent.replaceChildFragment(settingsEmailFragment, "SettingsEmailFragment", arguments);
                    }
                }
            }
        });

        passwordConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                    if (parent != null) {
                        Bundle arguments = new Bundle();
                        // Only the account's boolean password flag is passed, not any password
                        // value.
                        arguments.putBoolean("password", userAccount.password);
                        parent.setArguments(arguments);
                        SettingsPasswordFragment settingsPasswordFragment = new SettingsPasswordFragment();
                        parent.replaceChildFragment(settingsPasswordFragment, "SettingsPasswordFragment", arguments);
                    }
                }
            }
        });

        socialsConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment)getParentFragment();
                    if (parent != null) {
                        Bundle arguments = new Bundle();
                        // Passes whether the account is linked to Facebook, the same flag that
                        // decides the social row's label.
                        arguments.putBoolean("facebook", userAccount.facebook);
                        parent.setArguments(arguments);
                        SettingsSocialFragment settingsSocialFragment = new SettingsSocialFragment();
                        parent.replaceChildFragment(settingsSocialFragment, "SettingsSocialFragment", arguments);
                    }
                }
            }
        });

        deleteConstraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // The confirmation is shown only while the activity's fragment manager holds
                    // no fragment tagged "menu_my_boats"; otherwise the tap is ignored.
                    String tag = "menu_my_boats";
                    Fragment existingView = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
                    if (existingView==null) {
                        // Confirmation dialog; callback type 9 triggers the account deletion
                        ConfirmBottomSheetDialogFragment deleteAccountAlert = new ConfirmBottomSheetDialogFragment(getString(R.string.settings_delete_account_alert), 0, "", 9);
                        deleteAccountAlert.show(getActivity().getSupportFragmentManager(), "ConfirmBottomSheetDialogFragment");
                    }
                }
            }
        });
    }

    /**
     * Fetches the account with empty params; the loader appears in onStart and is hidden by either
     * failure overload or by a successful result.
     */
    public void getRestData() {
        RestClient.get("account", new RequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Only status 200 with "result" true updates the screen; for a false result or a
                // JSONException the handler neither hides the loader nor attaches listeners.
                if (statusCode == 200) {
                    try {
                        Gson gson = new Gson();
                        if (response.getBoolean("result")) {
                            JSONObject userJSONObject = response.getJSONObject("user");
                            // The "user" object is turned back into a string and parsed by Gson
                            // into a new UserAccount, replacing any earlier instance.
                            userAccount = gson.fromJson(String.valueOf(userJSONObject), UserAccount.class);
                            emailOptionTextView.setText(userAccount.email);
                            // getString needs the fragment attached, so the resource-based labels
                            // are set only when isAdded, while the email text needs no resources
                            // and is set before the check; when password or facebook is false,
                            // that row keeps the text from the layout.
                            if (isAdded()) {
                                if (userAccount.password) {
                                    passwordOptionTextView.setText(getString(R.string.settings_password_holder));
                                }
                                if (userAccount.facebook) {
                                    socialsOptionTextView.setText(getString(R.string.settings_socials_facebook));
                                }
                            }
                            // Hiding the loader and attaching listeners happen together, so the
                            // rows become tappable only once their handlers can read userAccount.
                            toggleLoader(false);
                            setListeners();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads hide the loader and then defer to the library's default
                // handling, showing no message to the user.
                toggleLoader(false);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Asks the server to delete the account. Both the JSON-body and the string-body failures hide
     * the loader and show an alert.
     */
    public void deleteRest() {
        RestClient.post("account_delete", new RequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The loader is hidden before the status is checked, so it clears whatever the
                // body says; the success alert, passed 0 where failures pass 1, appears only for
                // status 200 with "result" true while the fragment still has an activity.
                toggleLoader(false);
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.account_delete_success), 0);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Overridden with an empty body, so retries produce no output from this handler.
            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // The activity check keeps the alert from being shown through a null fragment
                // manager once the fragment is detached.
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }

    /**
     * Shows or removes the loader overlay; GONE rather than INVISIBLE takes it out of layout
     * entirely, so the rows beneath receive taps again.
     */
    public void toggleLoader(boolean active) {
        if (active) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onDeleteAccountCallback(DeleteAccountCallback deleteAccountCallback) {
        deleteRest();
    }
}

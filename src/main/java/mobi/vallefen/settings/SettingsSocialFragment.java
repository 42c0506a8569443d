/*
 * Shows a settings screen that links or unlinks a Facebook account for the user. onCreate reads
 * the "facebook" argument and registers a LoginManager callback on a CallbackManager;
 * onActivityResult forwards results to that manager so the callback fires. Tapping the in button
 * starts a login, and a successful login posts the user id and token through registerFacebookRest;
 * the out button posts empty values. The server's reply then sets the stored flag and decides
 * which of the two buttons is visible.
 */
package mobi.vallefen.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.appbar.MaterialToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.alerts.SimpleBottomSheetDialogFragment;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSocialFragment extends Fragment {

    public final static String TAG = "SettingsSocialFragment";

    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public View rootView;
    public SharedPreferences sharedPreferences;

    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;

    Button facebookInButton;
    Button facebookOutButton;

    /**
     * Created in onCreate before any login starts; it is the link between onActivityResult and the
     * registered FacebookCallback.
     */
    public CallbackManager callbackManager;

    /**
     * This is the linked state: it starts from the arguments and is overwritten by the server's
     * "fb" flag after each successful reply.
     */
    boolean facebook = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        if (extras != null) {
            facebook = extras.getBoolean("facebook");
        }

        callbackManager = CallbackManager.Factory.create();

        // The callbacks use the buttons found in onCreateView, which is safe because a login can
        // only start from a button in that view.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The buttons switch before the server answers; the reply to registerFacebookRest
                // may switch them back.
                registerFacebookRest(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());

                facebookInButton.setVisibility(View.GONE);
                facebookOutButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
                // On cancel or error, the in button is restored so the user can try again.
                facebookInButton.setVisibility(View.VISIBLE);
                facebookOutButton.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException exception) {
                facebookInButton.setVisibility(View.VISIBLE);
                facebookOutButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_settings_social, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) SettingsSocialFragment.this.getParentFragment();
                if (parent != null) {
                    parent.navigateBack();
                }
            }
        });

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        facebookInButton = (Button) rootView.findViewById(R.id.facebookInButton);
        facebookOutButton = (Button) rootView.findViewById(R.id.facebookOutButton);

        // Only the linked case changes visibility; otherwise the layout's default button
        // visibility applies.
        if (facebook) {
            facebookInButton.setVisibility(View.GONE);
            facebookOutButton.setVisibility(View.VISIBLE);
        }

        // The sizing matches the password screen: the root takes the window height, and the loader
        // sits 80 dp down and fills the rest.
        ViewGroup.LayoutParams linearlayoutParams = (ViewGroup.LayoutParams) rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (linearlayoutParams != null) {
            linearlayoutParams.height = windowHeight;
        }

        rootLinearLayout.setLayoutParams(linearlayoutParams);

        CoordinatorLayout.LayoutParams loaderParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int loaderWindowHeight = Pop.getWindowHeight(getContext());
        if (loaderParams != null) {
            loaderParams.height = loaderWindowHeight - Pop.dpToPx(80, getResources().getDisplayMetrics());
            loaderParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }

        loaderConstraintLayout.setLayoutParams(loaderParams);

        // Swallow taps so the views under the loader stay inactive
        loaderConstraintLayout.setOnClickListener(view -> {});

        setListeners();

        return rootView;
    }

    public void setListeners(){
        facebookInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the fragment sends the login result back to this fragment's
                // onActivityResult.
                List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
                LoginManager.getInstance().logInWithReadPermissions(SettingsSocialFragment.this, PERMISSIONS);
            }
        });

        facebookOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty id and token are posted to unlink the account; the answer switches the
                // buttons.
                registerFacebookRest("", "");
            }
        });
    }

    public void toggleLoader(boolean enabled) {
        if (enabled) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both values are always sent, even when empty, so the server can tell an unlink from a link.
     */
    public void registerFacebookRest(String facebookUserId, String facebookToken) {
        RequestParams params = new RequestParams();

        params.put("fbUid", facebookUserId);
        params.put("fbToken", facebookToken);

        RestClient.post("account_facebook", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);

                if (statusCode == 200) {
                    try {
                        // A false "result" leaves the buttons and flag as they were and shows the
                        // generic error.
                        if (response.getBoolean("result")) {
                            // The server's "fb" flag becomes the stored linked state and picks
                            // the button shown.
                            boolean facebook = response.getBoolean("fb");
                            boolean facebookExists = response.getBoolean("exists");

                            SettingsSocialFragment.this.facebook = facebook;
                            facebookInButton.setVisibility(facebook ? View.GONE : View.VISIBLE);
                            facebookOutButton.setVisibility(facebook ? View.VISIBLE : View.GONE);

                            // "exists" means the Facebook account is already taken; the dialog
                            // reports this.
                            if (facebookExists) {
                                if (getActivity() != null) new SimpleBottomSheetDialogFragment(3, getString(R.string.account_socials_facebook_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                            }
                        } else {
                            if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.rest_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A failure only hides the loader, with no dialog, and the buttons keep whatever state
            // they had.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                toggleLoader(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body goes through the string overload, so both failure kinds behave
                // the same.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The forward runs before super so the Facebook SDK can pass the login result to the
        // registered callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}

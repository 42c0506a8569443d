/*
 * Shows a password settings screen inside a parent MenuBottomSheetDialogFragment. Depending on the
 * "password" argument read in onCreate, it either changes an existing password or asks the server
 * to activate one. onCreateView inflates the layout, sizes the root and loader to the window
 * height, and wires the button through setListeners. For a change, updatePasswordRest trims the
 * three fields into shared fields and runs validatePasswordForm, which fills the errors map; it
 * then either posts to "account_update_password" or marks the failing fields. For activation,
 * setPasswordRest posts an empty request to "account_password_activation". Both requests show the
 * loader when they start and hide it on a response or failure.
 */
package mobi.vallefen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.R;
import mobi.vallefen.alerts.SimpleBottomSheetDialogFragment;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPasswordFragment extends Fragment {

    public final static String TAG = "SettingsPasswordFragment";

    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    public View rootView;
    public SharedPreferences sharedPreferences;

    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;

    EditText actualEditText;
    EditText newEditText;
    EditText repeatEditText;

    ConstraintLayout actualErrorConstraintLayout;
    TextView actualErrorTextView;

    ConstraintLayout newErrorConstraintLayout;
    TextView newErrorTextView;

    ConstraintLayout repeatErrorConstraintLayout;
    TextView repeatErrorTextView;

    Button addButton;

    /**
     * Holds the names of fields that failed validatePasswordForm; only whether a key is present is
     * checked, never its value.
     */
    Map<String, Boolean> errors = new HashMap<>();

    /**
     * When true, the button runs the change path, which needs the current password; when false, it
     * sends the activation request instead.
     */
    boolean password = false;

    /**
     * These are filled by updatePasswordRest before validatePasswordForm reads them, so validation
     * must not run before that step.
     */
    String actualPassword;
    String newPassword;
    String repeatPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // With no arguments, password stays false and the button takes the activation path.
        if (extras != null) {
            password = extras.getBoolean("password");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflater is cloned with AppTheme, so the layout is styled by that theme rather than
        // only by the host's context.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = localInflater.inflate(R.layout.fragment_settings_password, container, false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the parent is a MenuBottomSheetDialogFragment; with no parent
                // fragment, the tap does nothing.
                MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) SettingsPasswordFragment.this.getParentFragment();
                if (parent != null) {
                    parent.navigateBack();
                }
            }
        });

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

        actualEditText = rootView.findViewById(R.id.actualEditText);
        newEditText = rootView.findViewById(R.id.newEditText);
        repeatEditText = rootView.findViewById(R.id.repeatEditText);

        actualErrorConstraintLayout = rootView.findViewById(R.id.actualErrorConstraintLayout);
        actualErrorTextView = rootView.findViewById(R.id.actualErrorTextView);

        newErrorConstraintLayout = rootView.findViewById(R.id.newErrorConstraintLayout);
        newErrorTextView = rootView.findViewById(R.id.newErrorTextView);

        repeatErrorConstraintLayout = rootView.findViewById(R.id.repeatErrorConstraintLayout);
        repeatErrorTextView = rootView.findViewById(R.id.repeatErrorTextView);

        addButton = rootView.findViewById(R.id.addButton);

        // The root is stretched to the full window height reported by Pop.getWindowHeight.
        ViewGroup.LayoutParams linearlayoutParams = (ViewGroup.LayoutParams) rootLinearLayout.getLayoutParams();
        int windowHeight = Pop.getWindowHeight(getContext());
        if (linearlayoutParams != null) {
            linearlayoutParams.height = windowHeight;
        }
        rootLinearLayout.setLayoutParams(linearlayoutParams);

        // The cast means the loader's parent must be a CoordinatorLayout. The loader starts 80 dp
        // down and fills the rest of the window; if 80 dp were 210 px, a 2000 px window would give
        // a height of 1790 and a top margin of 210.
        CoordinatorLayout.LayoutParams loaderParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int loaderWindowHeight = Pop.getWindowHeight(getContext());
        if (loaderParams != null) {
            loaderParams.height = loaderWindowHeight - Pop.dpToPx(80, getResources().getDisplayMetrics());
            loaderParams.setMargins(0, Pop.dpToPx(80, getResources().getDisplayMetrics()), 0, 0);
        }

        loaderConstraintLayout.setLayoutParams(loaderParams);

        // Swallow taps so the views under the loader stay inactive
        loaderConstraintLayout.setOnClickListener(view -> {});

        // Fresh params replace the ones from the layout and pin the button bottom-centre, 16 dp
        // above the edge; they only work while the button's parent is a CoordinatorLayout.
        CoordinatorLayout.LayoutParams addButtonParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addButtonParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addButtonParams.bottomMargin = Pop.dpToPx(16, getResources().getDisplayMetrics());
        addButton.setLayoutParams(addButtonParams);

        setListeners();

        return rootView;
    }

    public void setListeners(){
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (password) {
                    updatePasswordRest();
                } else {
                    setPasswordRest();
                }
            }
        });
    }

    /**
     * The texts are captured before validation, so the request sends exactly what was checked.
     */
    public void updatePasswordRest(){
        setEditTextError(actualEditText, false);
        setEditTextError(newEditText, false);
        setEditTextError(repeatEditText, false);

        // Trimming makes a spaces-only entry count as empty and drops outer spaces from what is
        // sent.
        actualPassword = actualEditText.getText().toString().trim();
        newPassword = newEditText.getText().toString().trim();
        repeatPassword = repeatEditText.getText().toString().trim();

        if (validatePasswordForm()) {
            RequestParams params = new RequestParams();

            params.put("oldPassword", actualPassword);
            params.put("newPassword", newPassword);
            // The repeat value is sent too, so the server receives both copies of the new
            // password.
            params.put("newPassword2", repeatPassword);

            RestClient.post("account_update_password", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Every highlight and tip is cleared here, so errors from an earlier local
                    // check are gone while the request runs.
                    toggleLoader(true);

                    setEditTextError(actualEditText, false);
                    setErrorTip(actualErrorConstraintLayout, actualErrorTextView, "", false);

                    setEditTextError(newEditText, false);
                    setErrorTip(newErrorConstraintLayout, newErrorTextView, "", false);

                    setEditTextError(repeatEditText, false);
                    setErrorTip(repeatErrorConstraintLayout, repeatErrorTextView, "", false);
                }

                @Override
                public void onRetry(int retryNo) {}

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    toggleLoader(false);

                    // Only status 200 is read; any other success status just hides the loader.
                    if (statusCode == 200) {
                        try {
                            if (response.getBoolean("result")) {
                                // Only the held copies are emptied; the edit texts keep their
                                // text.
                                actualPassword = "";
                                newPassword = "";
                                repeatPassword = "";

                                MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) SettingsPasswordFragment.this.getParentFragment();
                                if (parent != null) {
                                    parent.navigateBack();
                                }

                                if (getActivity() != null) new SimpleBottomSheetDialogFragment(0, getString(R.string.account_password_rest_success)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                            } else {
                                // If "errors" is missing, getJSONObject throws, the catch prints
                                // it, and no dialog appears. Only the "oldPassword" key gets its
                                // own message; any other key gets the generic one.
                                JSONObject jsonObject = response.getJSONObject("errors");
                                if (jsonObject.has("oldPassword")) {
                                    if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.account_password_rest_error_old)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                                } else {
                                    if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.account_password_rest_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    toggleLoader(false);

                    if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.rest_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A JSON error body is routed to the string overload, so both failure kinds
                    // show the same generic dialog.
                    onFailure(statusCode, headers, (String) null, throwable);
                }
            });

        } else {
            // Each flagged field is marked on its own, so several can show red text and a tip at
            // once.
            if (errors.containsKey("actualPassword")) {
                setEditTextError(actualEditText, true);
                setErrorTip(actualErrorConstraintLayout, actualErrorTextView, getString(R.string.settings_password_actual_error), true);
            }

            if (errors.containsKey("newPassword")) {
                setEditTextError(newEditText, true);
                setErrorTip(newErrorConstraintLayout, newErrorTextView, getString(R.string.settings_password_new_error), true);
            }

            if (errors.containsKey("repeatPassword")) {
                setEditTextError(repeatEditText, true);
                setErrorTip(repeatErrorConstraintLayout, repeatErrorTextView, getString(R.string.settings_password_repeat_error), true);
            }
        }
    }

    /**
     * Sends no parameters. A true "result" returns to the parent with the activation message;
     * false or a network failure shows the generic error.
     */
    public void setPasswordRest() {
        RestClient.post("account_password_activation", new RequestParams(), new JsonHttpResponseHandler() {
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
                        // getBoolean throws if "result" is missing or not a boolean; the catch
                        // only prints it, so the loader stays hidden and no dialog shows.
                        Boolean result = response.getBoolean("result");

                        if (result) {
                            MenuBottomSheetDialogFragment parent = (MenuBottomSheetDialogFragment) SettingsPasswordFragment.this.getParentFragment();
                            if (parent != null) {
                                parent.navigateBack();
                            }

                            if (getActivity() != null) new SimpleBottomSheetDialogFragment(0, getString(R.string.account_password_activation_success)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                        } else {
                            if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.rest_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                toggleLoader(false);

                if (getActivity() != null) new SimpleBottomSheetDialogFragment(1, getString(R.string.rest_error)).show(getActivity().getSupportFragmentManager(), "SimpleBottomSheetDialogFragment");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Switches the text colour between red and the normal text colour; does nothing while the
     * fragment has no activity.
     */
    public void setEditTextError(EditText editText, boolean enabled) {
        if (getActivity() != null) {
            if (enabled) {
                editText.setTextColor(getActivity().getColor(R.color.red));
            } else {
                editText.setTextColor(getActivity().getColor(R.color.text));
            }
        }
    }

    /**
     * A hidden tip uses INVISIBLE rather than GONE, so its space is kept and the form does not
     * shift when errors come and go.
     */
    public void setErrorTip(ConstraintLayout constraintLayout, TextView textView, String errorMessage, boolean enabled) {
        if (getActivity() != null) {
            if (enabled) {
                constraintLayout.setVisibility(View.VISIBLE);
                textView.setText(errorMessage);
            } else {
                constraintLayout.setVisibility(View.INVISIBLE);
                textView.setText("");
            }
        }
    }

    public void toggleLoader(boolean enabled) {
        if (enabled) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the loader from the layout, so the form below can be tapped again.
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The current password is required only when password is true. The new and repeat entries each
     * need at least 5 characters, and the repeat must equal the new one. For example, "abcd" in
     * both flags both fields; "abcde" then "abcdf" flags only repeatPassword. Returns true only
     * when nothing was flagged.
     */
    public boolean validatePasswordForm() {
        setEditTextError(actualEditText, false);
        setEditTextError(newEditText, false);
        setEditTextError(repeatEditText, false);


        // Clearing first stops keys from an earlier attempt from blocking a now-valid form.
        errors.clear();

        if (password && actualPassword.isEmpty()) {
            errors.put("actualPassword", true);
        }

        if (newPassword.isEmpty() || newPassword.length() < 5) {
            errors.put("newPassword", true);
        }

        if (repeatPassword.isEmpty() || repeatPassword.length() < 5 || !repeatPassword.equals(newPassword)) {
            errors.put("repeatPassword", true);
        }

        if (errors.size() == 0) {
            return true;
        }

        return false;
    }
}

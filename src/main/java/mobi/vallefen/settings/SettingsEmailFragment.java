/*
 * Shows the account's current email in an editable field, optionally alongside a pending new
 * address, and submits a changed address to the server. onCreate reads "email" and an optional
 * "newEmail" from the fragment arguments. onCreateView inflates a themed layout, sizes the root
 * and a loader overlay, pins the save button to the bottom and wires the listener. The button runs
 * saveEmailRest, which validates the text and posts it; its response handler toggles the loader
 * and shows either alerts or an inline error through setEditTextError and setErrorTip.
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

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsEmailFragment extends Fragment {

  public static final String TAG = "SettingsEmailFragment";

  /**
   * rootView and the view fields below are assigned in onCreateView; setListeners, saveEmailRest
   * and toggleLoader dereference them and so assume that method has run.
   */
  public View rootView;
  public LayoutInflater localInflater;
  public Context contextThemeWrapper;
  public SharedPreferences sharedPreferences;

  String email = "";
  String newEmail = "";

  EditText emailEditText;
  EditText newEmailEditText;

  TextView newEmailHeaderTextView;
  ConstraintLayout newEmailConstraintLayout;

  ConstraintLayout emailErrorConstraintLayout;
  TextView emailErrorTextView;

  Button addButton;
  LinearLayout rootLinearLayout;
  ConstraintLayout loaderConstraintLayout;

  public SettingsEmailFragment() { // Required empty public constructor

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = this.getArguments();
    if (bundle != null) {

      // getString returns null for a missing key, and setText later shows null as an empty field.
      email = bundle.getString("email");

      // newEmail keeps its "" default unless the key is present; a present key holding null makes
      // it null, which onCreateView checks for.
      if (bundle.containsKey("newEmail")) {
        newEmail = bundle.getString("newEmail");
      }
    }

  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Wrapping the activity in AppTheme and cloning the inflater makes the layout inflate with
    // that theme regardless of the container's theme.
    contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
    localInflater = inflater.cloneInContext(contextThemeWrapper);

    rootView = localInflater.inflate(R.layout.fragment_settings_email, container, false);

    MaterialToolbar toolBar = rootView.findViewById(R.id.materialToolbar);
    toolBar.setNavigationOnClickListener(v -> {
      // The cast requires the parent to be a MenuBottomSheetDialogFragment: another parent type
      // throws ClassCastException on tap, while having no parent makes the tap do nothing.
      MenuBottomSheetDialogFragment parentFragment = (MenuBottomSheetDialogFragment) this.getParentFragment();
      if (parentFragment != null) {
        parentFragment.navigateBack();
      }
    });

    if (getActivity() != null) {
      sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
    loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);

    emailEditText = rootView.findViewById(R.id.emailEditText);
    emailEditText.setText(email);

    newEmailEditText = rootView.findViewById(R.id.newEmailEditText);
    newEmailConstraintLayout = rootView.findViewById(R.id.newEmailConstraintLayout);
    newEmailHeaderTextView = rootView.findViewById(R.id.newEmailHeaderTextView);

    emailErrorConstraintLayout = rootView.findViewById(R.id.emailErrorConstraintLayout);
    emailErrorTextView = rootView.findViewById(R.id.emailErrorTextView);

    // The pending-address row is shown only for a non-null, non-empty newEmail; otherwise the
    // visibility set in the layout stands.
    if (newEmail != null) {
      if (!newEmail.equals("")) {
        newEmailEditText.setText(newEmail);
        newEmailEditText.setVisibility(View.VISIBLE);
        newEmailConstraintLayout.setVisibility(View.VISIBLE);
        newEmailHeaderTextView.setVisibility(View.VISIBLE);
      }
    }

    addButton = rootView.findViewById(R.id.addButton);

    ViewGroup.LayoutParams mapLinearLayoutParams = rootLinearLayout.getLayoutParams();
    int windowHeight = Pop.getWindowHeight(getContext()); // returns full window height
    if (mapLinearLayoutParams != null) {
      mapLinearLayoutParams.height = windowHeight;
    }
    rootLinearLayout.setLayoutParams(mapLinearLayoutParams);

    // The cast requires the loader's parent to be a CoordinatorLayout.
    CoordinatorLayout.LayoutParams loaderParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
    // The loader's height is the window height minus 80dp, and its top margin is the same 80dp, so
    // together they equal the window height and the overlay covers everything below the top 80dp.
    // For example, if dpToPx gives 210 px, a 2000 px window yields a height of 1790 and a margin
    // of 210.
    int loaderHeightPx = Pop.getWindowHeight(getContext()) - Pop.dpToPx(80, this.getResources().getDisplayMetrics());
    if (loaderParams != null) {
      loaderParams.height = loaderHeightPx;
      loaderParams.setMargins(0, Pop.dpToPx(80, this.getResources().getDisplayMetrics()), 0, 0);
    }
    loaderConstraintLayout.setLayoutParams(loaderParams);

    // Consume clicks so they don't pass through the loader
    loaderConstraintLayout.setOnClickListener(view -> {
    });

    // Positioning the button programmatically
    CoordinatorLayout.LayoutParams layoutParams =
            new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
    // These new params replace whatever the layout declared for the button, placing it
    // bottom-centre with a 16dp gap above the edge.
    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    layoutParams.bottomMargin = Pop.dpToPx(16, this.getResources().getDisplayMetrics());
    addButton.setLayoutParams(layoutParams);

    // This must come after addButton is looked up, since setListeners dereferences it.
    setListeners();

    return rootView;
  }

  public void setListeners() {
    addButton.setOnClickListener(v -> saveEmailRest());
  }

  public void saveEmailRest() {

    // Reads the first field, emailEditText, not newEmailEditText, and overwrites newEmail with the
    // trimmed text before the request is sent.
    newEmail = emailEditText.getText().toString().trim();

    // Anything shorter than three characters after trimming is rejected locally without a request.
    // For example, "  ab " trims to "ab", length 2, and shows the incorrect-email tip.
    if (newEmail.isEmpty() || newEmail.length() < 3) {
      setEditTextError(emailEditText, true);
      setErrorTip(emailErrorConstraintLayout, emailErrorTextView, getString(R.string.settings_email_incorrect), true);
      return;
    }

    RequestParams params = new RequestParams();
    params.put("email", newEmail);

    RestClient.post("account_update_email", params, new JsonHttpResponseHandler() {

      @Override
      public void onStart() {
        // Shows the loader and clears any earlier error state before the request goes out.
        toggleLoader(true);
        setEditTextError(emailEditText, false);
        setErrorTip(emailErrorConstraintLayout, emailErrorTextView, "", false);
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The loader is hidden before parsing, so it goes away even when a key is missing and the
        // catch below takes over; success codes other than 200 end here with no message.
        toggleLoader(false);
        if (statusCode == 200) {
          try {
            boolean result = response.getBoolean("result");
            if (result) {

              // "same" chooses the alert: false gets the activation-success text, while true gets
              // the email-set text and also hides the pending new-address row.
              boolean same = response.getBoolean("same");
              if (!same) {
                if (getActivity() != null) {
                  AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(),
                          getString(R.string.settings_activation_success),
                          0);
                }
              } else {
                if (getActivity() != null) {
                  AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(),
                          getString(R.string.settings_email_set),
                          0);
                }
                newEmailHeaderTextView.setVisibility(View.GONE);
                newEmailConstraintLayout.setVisibility(View.GONE);
              }

            } else if (getActivity() != null) {
              // When result is false, an "emailUsed" key under "errors" gives the
              // already-registered message; any other errors object, or none at all, gives the
              // generic incorrect-email message. These errors are shown only while the fragment is
              // attached.
              if (response.has("errors")) {
                JSONObject errors = response.getJSONObject("errors");

                if (errors.has("emailUsed")) {
                  setEditTextError(emailEditText, true);
                  setErrorTip(emailErrorConstraintLayout, emailErrorTextView, getString(R.string.settings_email_registered), true);
                } else {
                  setEditTextError(emailEditText, true);
                  setErrorTip(emailErrorConstraintLayout, emailErrorTextView, getString(R.string.settings_email_incorrect), true);
                }
              } else {
                setEditTextError(emailEditText, true);
                setErrorTip(emailErrorConstraintLayout, emailErrorTextView, getString(R.string.settings_email_incorrect), true);
              }

            }

          } catch (JSONException e) {
            // A missing "result" or "same" key ends here with only a stack trace, so the user sees
            // no message.
            e.printStackTrace();
          }
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
        toggleLoader(false);
        if (getActivity() != null) {
          // This alert passes 1 as its last argument, where the success alerts pass 0.
          AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
          // The (String) cast selects the other overload, so JSON-bodied failures also hide the
          // loader and show the same alert.
          onFailure(statusCode, headers, (String) null, throwable);
      }

      @Override
      public void onRetry(int retryNo) {
      }

    });

  }

  /**
   * Switches the text between the red and normal colours; it does nothing while detached, because
   * the colours come from the activity.
   */
  public void setEditTextError(EditText et, boolean status) {
    if (getActivity() != null) {
      if (status) {
        et.setTextColor(getActivity().getColor(R.color.red));
      } else {
        et.setTextColor(getActivity().getColor(R.color.text));
      }
    }
  }

  /**
   * Clearing uses INVISIBLE rather than GONE, which hides the tip but keeps its space so the
   * layout does not shift when errors appear; it also blanks the text.
   */
  public void setErrorTip(ConstraintLayout cl, TextView tv, String txt, boolean status) {
    if (getActivity() != null) {
      if (status) {
        cl.setVisibility(View.VISIBLE);
        tv.setText(txt);
      } else {
        cl.setVisibility(View.INVISIBLE);
        tv.setText("");
      }
    }
  }

  /**
   * GONE takes the overlay out of the layout so taps reach the views beneath; while VISIBLE, its
   * empty click listener swallows them.
   */
  public void toggleLoader(boolean status) {
    if (status) {
      loaderConstraintLayout.setVisibility(View.VISIBLE);
    } else {
      loaderConstraintLayout.setVisibility(View.GONE);
    }
  }

}

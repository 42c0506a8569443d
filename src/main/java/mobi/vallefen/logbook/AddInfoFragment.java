/*
 * Lets the user add or edit the text description of a trace and send it to the server. The trace
 * id and starting text come from the constructor, the arguments bundle or saved state. onCreate
 * applies them in that order, so later sources override earlier ones. onCreateView fills the text
 * field and sizes the views, and the add button calls addDescRest. addDescRest posts the trimmed
 * text to "history_trace_description" through RestClient. A loader overlay covers the form while
 * the request runs; on a true "result" the parent MenuBottomSheetDialogFragment navigates back and
 * an alert is shown. addDescRest, toggleLoader and onStop use views bound in onCreateView, so they
 * need it to have run first.
 */
package mobi.vallefen.logbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AddInfoFragment extends Fragment {
    public static final String TAG = "AddInfoFragment";
    /**
     * Built from the activity with R.style.AppTheme so the layout inflates with that theme
     * whatever theme the host uses.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;
    public View rootView;
    boolean viewFixed = false;
    LinearLayout rootLinearLayout;
    ConstraintLayout loaderConstraintLayout;
    CoordinatorLayout rootCoordinatorLayout;
    EditText contentEditText;
    Button addButton;
    /**
     * Sent as "id" in the request; stays 0 when no source supplies it.
     */
    int idTrace;

    /**
     * Only the starting text: edits in contentEditText are not copied back, so onSaveInstanceState
     * stores this value rather than what the user typed.
     */
    String traceDesc;

    public AddInfoFragment() {
        super();
    }

    /**
     * These values are not stored in the arguments bundle. When the fragment is recreated through
     * the no-arg constructor, onCreate takes them back from the saved state.
     */
    public AddInfoFragment(int idTrace, String traceDesc) {
        this.idTrace = idTrace;
        this.traceDesc = traceDesc;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = localInflater.inflate(R.layout.fragment_add_info, container,
                false);

        MaterialToolbar materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View view) {
                // Returns null when this fragment is not nested, so the button then does nothing;
                // any other parent type makes the cast throw.
                MenuBottomSheetDialogFragment mbsdf = (MenuBottomSheetDialogFragment) getParentFragment();
                if (mbsdf != null) {
                    mbsdf.navigateBack();
                }
            }
        });

        rootLinearLayout = rootView.findViewById(R.id.rootLinearLayout);
        loaderConstraintLayout = rootView.findViewById(R.id.loaderConstraintLayout);
        rootCoordinatorLayout = rootView.findViewById(R.id.rootCoordinatorLayout);

        contentEditText = rootView.findViewById(R.id.contentEditText);
        addButton = rootView.findViewById(R.id.addButton);

        // A null or empty description leaves the field blank; otherwise the cursor is placed after
        // the last character.
        if (traceDesc != null && !traceDesc.equals("")) {
            contentEditText.setText(traceDesc);
            contentEditText.setSelection(traceDesc.length());
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDescRest();
            }
        });

        // The form is sized to the window height less Pop.dpToPx(60, ...), read again on each view
        // creation.
        ViewGroup.LayoutParams params = rootLinearLayout.getLayoutParams();
        int height = Pop.getWindowHeight(getContext());
        if (params != null) {
            params.height = height - Pop.dpToPx(60, getResources().getDisplayMetrics());
        }
        rootLinearLayout.setLayoutParams(params);

        // The cast needs the loader's parent to be a CoordinatorLayout. The top margin and height
        // match the form's, so the overlay covers exactly the form area: with a 2000 px window and
        // a 165 px offset, height 1835 and top margin 165.
        CoordinatorLayout.LayoutParams loaderLayoutParams = (CoordinatorLayout.LayoutParams) loaderConstraintLayout.getLayoutParams();
        int height2 = Pop.getWindowHeight(getContext());
        if (loaderLayoutParams != null) {
            loaderLayoutParams.height = height2 - Pop.dpToPx(60, getResources().getDisplayMetrics());
            loaderLayoutParams.setMargins(0, Pop.dpToPx(60, getResources().getDisplayMetrics()), 0, 0);
        }
        loaderConstraintLayout.setLayoutParams(loaderLayoutParams);
        // Consume clicks so they don't reach the views under the loader
        loaderConstraintLayout.setOnClickListener(v -> {

        });

        // Replaces the params from the layout file and pins the button bottom-centre with a 16 dp
        // lift, so it stays visible above the form.
        CoordinatorLayout.LayoutParams paramsCoord = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        paramsCoord.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        paramsCoord.bottomMargin = Pop.dpToPx(16, getResources().getDisplayMetrics());
        addButton.setLayoutParams(paramsCoord);

        return rootView;
    }

    public void addDescRest() {
        RequestParams rp = new RequestParams();
        rp.put("id", idTrace);
        // Trimmed before sending, so "  note " goes as "note"; blank input is still posted as an
        // empty string.
        rp.put("desc", contentEditText.getText().toString().trim());

        RestClient.post("history_trace_description", rp, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseObj) {
                toggleLoader(false);
                // Any other success code hides the loader with no message.
                if (statusCode == 200) {
                    try {
                        // getBoolean throws when "result" is missing or not a boolean; the catch
                        // only prints it, so no alert appears.
                        if (responseObj.getBoolean("result")) {
                            MenuBottomSheetDialogFragment mbsdf = (MenuBottomSheetDialogFragment) getParentFragment();
                            if (mbsdf != null) {
                                mbsdf.navigateBack();
                            }
                            // The response can arrive after the fragment has left its activity, so
                            // the alert is skipped when there is none.
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_info_success), 0);
                            }
                        } else {
                            if (getActivity() != null) {
                                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        }
                    } catch (JSONException jsonE) {
                        jsonE.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable moreInfo) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes JSON error bodies into the string overload so both failure paths hide the
                // loader and show the same error.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            idTrace = bundle.getInt("idTrace");
            traceDesc = bundle.getString("traceDesc");
        }
        // Saved state is read last so a recreated fragment keeps the values it held before, even
        // when arguments exist.
        if (savedInstanceState != null) {
            idTrace = savedInstanceState.getInt("idTrace");
            traceDesc = savedInstanceState.getString("traceDesc");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys onCreate reads back.
        outState.putInt("idTrace", idTrace);
        outState.putString("traceDesc", traceDesc);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void toggleLoader(boolean doDisplay) {
        if (doDisplay) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE removes the overlay from layout so it stops consuming
            // clicks.
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if (getActivity() != null) {
            // Closes the keyboard opened for contentEditText so it does not stay up after the
            // fragment stops.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(contentEditText.getWindowToken(), 0);
            }
        }
        super.onStop();
    }
}

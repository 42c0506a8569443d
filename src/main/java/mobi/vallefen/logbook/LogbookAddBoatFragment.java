/*
 * Shows a form for a new boat's name and type, checks both on the device, and posts them to
 * "user_boat". The add button's listener reads the form and runs the two checks in order, and only
 * a form that passes both reaches addBoatRest. That request's handler first hides the loader and
 * then either shows an alert or leaves the screen as the Back key would. addBoatRest needs
 * onCreateView to have run first, because its handler shows and hides the loader view that
 * onCreateView looks up.
 */
package mobi.vallefen.logbook;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a boat from LogbookSelectBoatFragment, which puts this screen on the activity's frameLayout
 * under the tag "logbook_add_boat_fragment"; a saved boat pops the back stack, and the boat list
 * loads again.
 */
public class LogbookAddBoatFragment extends Fragment {

    /**
     * The activity wrapped in AppTheme, so that the layout always inflates with that theme,
     * whatever theme the inflater handed in carries.
     */
    public Context contextThemeWrapper;
    public LayoutInflater localInflater;

    ConstraintLayout loaderConstraintLayout;
    EditText boatNameEditText;
    RadioGroup boatsRadioGroup;
    Button addButton;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives the toolbar's up arrow in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        if (getActivity() != null) {
            getActivity().setTitle(getResources().getString(R.string.add_boat_title));
        }

        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_logbook_add_boat, container, false);

        // The layout's own toolbar becomes the activity's action bar, which is what makes the
        // up-arrow settings below apply to it.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loaderConstraintLayout = view.findViewById(R.id.loaderConstraintLayout);
        boatNameEditText = view.findViewById(R.id.boatNameEditText);
        boatsRadioGroup = view.findViewById(R.id.boatsRadioGroup);
        addButton = view.findViewById(R.id.addButton);

        addButton.setOnClickListener(v -> {
            String boatName = boatNameEditText.getText().toString().trim();
            // The buttons stand in type order, so the checked one's index plus one is the type
            // sent: 1 sailboat, 2 motorboat, 3 houseboat, 4 kayak, 5 other.
            int boatType = boatsRadioGroup.indexOfChild(view.findViewById(boatsRadioGroup.getCheckedRadioButtonId())) + 1;

            // The same rules as AddBoatFragment: a name longer than three letters and a type.
            if (boatName.length() <= 3) {
                // The name is checked before the type, so an empty form reports only the name
                // error; "  Sea  " trims to 3 letters and fails, while "Ahoy" passes.
                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_boat_name_error), 1);
            } else if (boatType == 0) {
                // boatType is 0 only when no button is checked: getCheckedRadioButtonId gives -1,
                // findViewById(-1) finds no view, indexOfChild returns -1, and adding one gives 0.
                AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_boat_type_error), 1);
            } else {
                addBoatRest(boatName, boatType);
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                // The same path as the system Back key, so this fragment leaves the back stack
                // just as it does after a save.
                getActivity().onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * VISIBLE and GONE, never INVISIBLE, so the form lays out again once the loader is hidden.
     */
    public void toggleLoader(boolean show) {
        if (show) {
            loaderConstraintLayout.setVisibility(View.VISIBLE);
        } else {
            loaderConstraintLayout.setVisibility(View.GONE);
        }
    }

    /**
     * idUserBoat 0 makes "user_boat" add a new boat rather than update one.
     */
    public void addBoatRest(String boatName, int boatType) {
        RequestParams params = new RequestParams();
        params.put("boatName", boatName);
        params.put("boatType", boatType);
        params.put("idUserBoat", 0);

        RestClient.post("user_boat", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                try {
                    // A non-200 answer, or a fragment no longer attached to an activity, does
                    // nothing beyond hiding the loader, because the alerts need the activity's
                    // fragment manager.
                    if (statusCode == 200 && getActivity() != null) {
                        // A false result is shown with the same text as the local name check; when
                        // the server marks the boat with "exists", the screen stays open with its
                        // own message.
                        if (!response.getBoolean("result")) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.register_boat_name_error), 1);
                        } else if (response.has("exists") && response.getBoolean("exists")) {
                            AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.add_boat_exists), 3);
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                } catch (JSONException e) {
                    // A missing or non-boolean "result" ends here: the loader is already hidden
                    // and no alert is shown.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The library calls one failure overload or the other, depending on whether the
                // error body parses as JSON; both do the same.
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (getActivity() != null) {
                    AppMessage.displaySimpleAlert(getActivity().getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }
        });
    }
}

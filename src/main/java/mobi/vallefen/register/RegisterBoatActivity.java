package mobi.vallefen.register;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user names a boat and picks its type, then posts both to the "user_boat"
 * endpoint and, once the server's copy is stored locally, moves on to MainActivity.
 */
public class RegisterBoatActivity extends AppCompatActivity implements Validator.ValidationListener {
    /**
     * Boat type code sent to the server: 1 sailboat, 2 motorboat, 3 houseboat, 4 kayak, 5 other, 0
     * meaning none set. Set from the intent extra, then from the type picked when Next is tapped.
     */
    int boatType = 0;
    /**
     * Sent as "justType"; it stays 0 on the Next path and becomes 1 only when Skip is tapped.
     */
    int justType = 0;
    ConstraintLayout loaderConstraintLayout;
    SharedPreferences sharedPreferences;
    /**
     * Saripaar checks this annotated field on validate(), so it must be assigned before nextButton
     * can be tapped.
     */
    @NotEmpty
    EditText boatNameEditText;
    String boatName;
    Validator validator;
    ConstraintLayout boatTypeErrorConstraintLayout;
    TextView boatTypeErrorTextView;
    ConstraintLayout boatNameErrorConstraintLayout;
    TextView boatNameErrorTextView;
    RadioGroup boatsRadioGroup;
    ConstraintLayout boxConstraintLayout;
    ConstraintLayout sailboatConstraintLayout;
    ConstraintLayout motorboatConstraintLayout;
    ConstraintLayout houseboatConstraintLayout;
    ConstraintLayout kayakConstraintLayout;
    ConstraintLayout otherConstraintLayout;
    RadioButton sailboatRadioButton;
    RadioButton motorboatRadioButton;
    RadioButton houseboatRadioButton;
    RadioButton kayakRadioButton;
    RadioButton otherRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_boat);
        // Retrieve parameters from the intent
        Intent intent = getIntent();
        // A missing extra leaves the type at 0, which setDataRest later sends as 5.
        boatType = intent.getIntExtra("boatType", 0);
        boatName = intent.getStringExtra("boatName");
        // Retrieve parameters from the views
        Button nextButton = findViewById(R.id.nextButton);
        Button skipButton = findViewById(R.id.skipButton);
        boatNameEditText = findViewById(R.id.nameEditText);
        // A null or empty extra both become "", so later code can treat boatName as non-null.
        if (boatName == null || boatName.equals("")) {
            boatName = "";
        } else {
            boatNameEditText.setText(boatName);
            // Puts the cursor after the prefilled name rather than at the start.
            boatNameEditText.setSelection(boatName.length());
        }

        // Initialize variables
        boxConstraintLayout = findViewById(R.id.boxConstraintLayout);
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        boatTypeErrorConstraintLayout = findViewById(R.id.boatTypeErrorConstraintLayout);
        boatTypeErrorTextView = findViewById(R.id.boatTypeErrorTextView);
        boatNameErrorConstraintLayout = findViewById(R.id.boatNameErrorConstraintLayout);
        boatNameErrorTextView = findViewById(R.id.boatNameErrorTextView);
        boatsRadioGroup = findViewById(R.id.boatsRadioGroup);
        sailboatConstraintLayout = findViewById(R.id.sailboatConstraintLayout);
        motorboatConstraintLayout = findViewById(R.id.motorboatConstraintLayout);
        houseboatConstraintLayout = findViewById(R.id.houseboatConstraintLayout);
        kayakConstraintLayout = findViewById(R.id.kayakConstraintLayout);
        otherConstraintLayout = findViewById(R.id.otherConstraintLayout);
        sailboatRadioButton = findViewById(R.id.sailboatRadioButton);
        motorboatRadioButton = findViewById(R.id.motorboatRadioButton);
        houseboatRadioButton = findViewById(R.id.houseboatRadioButton);
        kayakRadioButton = findViewById(R.id.kayakRadioButton);
        otherRadioButton = findViewById(R.id.otherRadioButton);

        // Set onClickListener actions: tapping a tile highlights its radio button and checks it in the group
        sailboatConstraintLayout.setOnClickListener(view -> {
            // Each tile clears all highlights first, so only the tapped type ever shows the check
            // drawable.
            clearCheckRadioGroup();
            sailboatRadioButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.style_radiobutton_check_bg_night));
            sailboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.check_circle_full), null, null);
            // The group's checked id, not the highlight, is what the Next button reads.
            boatsRadioGroup.check(R.id.sailboatRadioButton);
        });
        motorboatConstraintLayout.setOnClickListener(view -> {
            clearCheckRadioGroup();
            motorboatRadioButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.style_radiobutton_check_bg_night));
            motorboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.check_circle_full), null, null);
            boatsRadioGroup.check(R.id.motorboatRadioButton);
        });
        houseboatConstraintLayout.setOnClickListener(view -> {
            clearCheckRadioGroup();
            houseboatRadioButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.style_radiobutton_check_bg_night));
            houseboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.check_circle_full), null, null);
            boatsRadioGroup.check(R.id.houseboatRadioButton);
        });
        kayakConstraintLayout.setOnClickListener(view -> {
            clearCheckRadioGroup();
            kayakRadioButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.style_radiobutton_check_bg_night));
            kayakRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.check_circle_full), null, null);
            boatsRadioGroup.check(R.id.kayakRadioButton);
        });
        otherConstraintLayout.setOnClickListener(view -> {
            clearCheckRadioGroup();
            otherRadioButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.style_radiobutton_check_bg_night));
            otherRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, R.drawable.check_circle_full), null, null);
            boatsRadioGroup.check(R.id.otherRadioButton);
        });

        // Handle keyboard visibility
        final ConstraintLayout rootConstraintLayout = findViewById(R.id.rootConstraintLayout);
        final ScrollView scrollView = findViewById(R.id.scrollView);
        // Initialize the keyboard state variable
        final boolean[] isKeyboardShow = {false};
        // Set a global layout listener for the root view
        rootConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Create a Point object to store the screen size
            Point size = new Point();
            // Get the default display and obtain its size
            getWindowManager().getDefaultDisplay().getSize(size);

            // Screen height, used as the base for the scroll distance
            int visibleThreshold = size.y;

            // Create a Rect to store the visible display frame
            Rect r = new Rect();
            // Get the window visible display frame and assign it to r
            rootConstraintLayout.getWindowVisibleDisplayFrame(r);

            // Get the height of the root view
            int rootHeight = rootConstraintLayout.getRootView().getHeight();
            // Calculate the difference between the height of the root view and the bottom of the visible display frame
            int heightDiff = rootHeight - r.bottom;

            // Treat the keyboard as shown when the hidden part exceeds 15% of the root view height
            if (heightDiff > rootHeight * 0.15) {
                // If the keyboard is shown and currently it was not, smooth scroll the scrollView and set isKeyboardShow to true
                if (!isKeyboardShow[0]) {
                    // Scrolls by a third of the screen height, e.g. 2400 px screen gives 800 px,
                    // so the form stays above the keyboard.
                    scrollView.smoothScrollBy(0, visibleThreshold/3);
                    // The flag makes the scroll happen once per keyboard opening; the layout
                    // listener fires on every layout pass.
                    isKeyboardShow[0] = true;
                }
            } else {
                // If the keyboard is not shown and currently it was, smooth scroll the scrollView to its original position and set isKeyboardShow to false
                if (isKeyboardShow[0]) {
                    // Returning to the top undoes the earlier scroll when the keyboard goes away.
                    scrollView.smoothScrollTo(0,0);
                    isKeyboardShow[0] = false;
                }
            }
        });

        // Set validator object
        validator = new Validator(this);
        validator.setValidationListener(this);

        // Set OnClickListener actions
        nextButton.setOnClickListener(view -> {
            // Initialize error flag
            boolean error = false;

            // Clear previous error messages
            setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, "", false);
            // Both tips are cleared before checking, so an error from an earlier tap never lingers
            // after it is fixed.
            setErrorTip(boatTypeErrorConstraintLayout, boatTypeErrorTextView, "", false);

            // Check if boat type has been selected
            int selectedBoatType;
            // Returns -1 when nothing is checked, which lands in the final else as type 0.
            int checkedRadioButtonId = boatsRadioGroup.getCheckedRadioButtonId();
            if (checkedRadioButtonId == R.id.sailboatRadioButton) {
                selectedBoatType = 1;
            } else if (checkedRadioButtonId == R.id.motorboatRadioButton) {
                selectedBoatType = 2;
            } else if (checkedRadioButtonId == R.id.houseboatRadioButton) {
                selectedBoatType = 3;
            } else if (checkedRadioButtonId == R.id.kayakRadioButton) {
                selectedBoatType = 4;
            } else if (checkedRadioButtonId == R.id.otherRadioButton) {
                selectedBoatType = 5;
            } else {
                selectedBoatType = 0;
            }

            // If no boat type selected, display error message
            if (selectedBoatType == 0) {
                // Name validation is not run while the type is missing, so only the type error
                // shows at once.
                error = true;
                setErrorTip(boatTypeErrorConstraintLayout, boatTypeErrorTextView, getString(R.string.register_boat_type_error), true);
            }

            // If no errors found, proceed with the validation
            if (!error) {
                boatType = selectedBoatType;
                validator.validate();
            }
        });

        // Skip bypasses validation entirely; the name is sent as typed, possibly empty.
        skipButton.setOnClickListener(view -> {
            justType = 1;
            setDataRest();
        });
    }

    @Override
    public void onValidationSucceeded() {
        // Reached only after the Next button's type check passed and the name field is non-empty.
        setDataRest();
    }

    // Method to update data for the boat on the server
    public void setDataRest() {
        // Creating a new RequestParams object to hold the request parameters
        RequestParams params = new RequestParams();
        params.put("boatName", boatNameEditText.getText().toString().trim());
        // Fall back to type 5 when no boat type is set
        params.put("boatType", (boatType > 0) ? boatType : 5);
        params.put("justType", justType);
        params.put("add", 1);

        // Call the RestClient's post method to make the network request
        RestClient.post("user_boat", params, new JsonHttpResponseHandler() {
            // This method will be called if the network request is successful
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Toggle the loader or progress indicator
                toggleLoader(false);

                // Check if the response status code is 200 (OK)
                if (statusCode == 200) {
                    // getBoolean, getString, getInt and getJSONObject throw if the key is missing
                    // or of the wrong type; that is only logged, so the loader is hidden but no
                    // message is shown.
                    try {
                        // Check the result of the network request
                        if (response.getBoolean("result")) {
                            String boatName = response.getString("boatName");
                            // The values stored are those returned by the server, not the ones
                            // just entered.
                            int boatType = response.getInt("boatType");
                            // Store the boat information in Shared Preferences
                            if (sharedPreferences.edit().putString("boatName", boatName).commit() && sharedPreferences.edit().putInt("boatType", boatType).commit()) {
                                // If successful, start the MainActivity and finish the current activity
                                Intent intent = new Intent(RegisterBoatActivity.this, MainActivity.class);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack so Back from
                                // MainActivity does not return here.
                                finish();
                            } else {
                                // Display an error message to the user
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }
                        } else {
                            // Handle errors, if any are present
                            JSONObject errors = response.getJSONObject("errors");
                            // An errors object without "boatName" produces no visible feedback.
                            if (errors.has("boatName")) {
                                // Display error message for boat name registration
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_boat_name_error), 1);
                                // The red colour stays until the next request starts, when onStart
                                // resets it.
                                setColorNameBoatEditText(true);
                            }
                        }
                    } catch (JSONException e) {
                        // If there is an exception, print the stack trace and continue
                        e.printStackTrace();
                    }
                }
            }

            // This method will be called if the network request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Toggle the loader or progress indicator
                toggleLoader(false);

                // Display an error message to the user
                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);

                // Call the superclass's onFailure method to handle the error
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // Covers responses whose body is not JSON, for example plain text or HTML errors.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Toggle the loader or progress indicator
                toggleLoader(false);

                // Display an error message to the user
                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
                // Runs before the request is sent, so the loader is visible and the old name error
                // colour cleared for every attempt.
                toggleLoader(true);
                setColorNameBoatEditText(false);
            }

        });
    }

    // Method to display or hide loading progress bar
    public void toggleLoader (boolean showLoader) {
        // GONE removes the overlay from layout, not just from sight.
        loaderConstraintLayout.setVisibility(showLoader ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by Saripaar when the annotated name field fails its rule.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // Initialize a variable to track if a boat name error occurred
        boolean nameBoatError = false;

        // Loop through the validation errors
        for (ValidationError error : errors) {
            View view = error.getView();
            // Only the name field is annotated, so normally every error lands here.
            if (view.getId() == R.id.nameEditText){
                setColorNameBoatEditText(true);
                // The name tip needs fewer than 3 characters; a longer name that still failed
                // falls through to the generic alert.
                if (boatNameEditText.getText().toString().length() < 3) {
                    // Set the nameBoatError flag to true
                    nameBoatError = true;
                }
            } else {
                setColorNameBoatEditText(false);
                // A later error on another view resets the flag, so the last error in the list
                // decides which message shows.
                nameBoatError = false;
            }
        }

        // If a boat name error occurred, set the error message text
        // Otherwise, Display a generic error message
        if (nameBoatError) {
            setErrorTip(boatNameErrorConstraintLayout, boatNameErrorTextView, getString(R.string.register_boat_name_error), true);
        } else {
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
    }

    // Method to set the text colour of the name boat editText
    public void setColorNameBoatEditText (boolean error){
        // true shows the field in red, false restores the normal grey.
        if(error){
            boatNameEditText.setTextColor(getColor(R.color.red));
            boatNameEditText.setHintTextColor(getColor(R.color.red));
        } else {
            boatNameEditText.setTextColor(getColor(R.color.grey_400));
            boatNameEditText.setHintTextColor(getColor(R.color.grey_400));
        }
    }

    // Method to remove the selection highlight from all boat type radio buttons
    public void clearCheckRadioGroup() {
        // Removes both the background and the top check icon from every button, leaving no type
        // highlighted.
        sailboatRadioButton.setBackground(null);
        sailboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        motorboatRadioButton.setBackground(null);
        motorboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        houseboatRadioButton.setBackground(null);
        houseboatRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        kayakRadioButton.setBackground(null);
        kayakRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        otherRadioButton.setBackground(null);
        otherRadioButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    // Method to set error notification string text and display or hide error container
    public void setErrorTip(ConstraintLayout constraint, TextView text, String str, boolean display) {
        if (display) {
            constraint.setVisibility(View.VISIBLE);
            text.setText(str);
        } else {
            // INVISIBLE keeps the tip's space in the layout, so showing or hiding it does not
            // shift the form.
            constraint.setVisibility(View.INVISIBLE);
            text.setText("");
        }
    }
}

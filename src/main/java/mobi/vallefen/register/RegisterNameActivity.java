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
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First registration step: posts the user's name to "user_name", stores the server's name in
 * preferences and opens RegisterBoatActivity.
 */
public class RegisterNameActivity extends AppCompatActivity implements Validator.ValidationListener {
    ConstraintLayout rootConstraintLayout;
    /**
     * Saripaar validates this annotated field when nextButton calls validate().
     */
    @NotEmpty
    EditText nameEditText;
    ProgressBar loaderProgressBar;
    Validator validator;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_name);
        Button nextButton = findViewById(R.id.nextButton);
        nameEditText = findViewById(R.id.nameEditText);
        rootConstraintLayout = findViewById(R.id.rootConstraintLayout);
        loaderProgressBar = findViewById(R.id.loaderProgressBar);
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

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
                    // Scrolls a fifth of the screen height, e.g. 2400 px gives 480 px; the flag
                    // limits this to one scroll per keyboard opening.
                    scrollView.smoothScrollBy(0, visibleThreshold/5);
                    isKeyboardShow[0] = true;
                }
            } else {
                // If the keyboard is not shown and currently it was, smooth scroll the scrollView to its original position and set isKeyboardShow to false
                if (isKeyboardShow[0]) {
                    scrollView.smoothScrollTo(0,0);
                    isKeyboardShow[0] = false;
                }
            }
        });

        validator = new Validator(this);
        validator.setValidationListener(this);
        nextButton.setOnClickListener(view -> {
            // Call the validate() method of the validator object
            validator.validate();
        });
    }

    @Override
    public void onValidationSucceeded() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("userName", nameEditText.getText().toString().trim());
        RestClient.post("user_name", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                if (statusCode == 200) {
                    try {
                        if (response.getBoolean("result")) {
                            String name = response.getString("name");
                            // commit() is synchronous and returns false if the write failed; only
                            // then does the alert show.
                            if (sharedPreferences.edit().putString("name", name).commit()) {
                                Intent intent = new Intent(RegisterNameActivity.this, RegisterBoatActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // The guard avoids showing a dialog through the fragment manager
                                // of an activity that is closing or gone.
                                if (!isFinishing() && !isDestroyed()) {
                                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                }
                            }
                        } else {
                            JSONObject errors = response.getJSONObject("errors");
                            if (errors.has("name")) {
                                if (!isFinishing() && !isDestroyed()) {
                                    // Shows the name error string whenever the server's errors
                                    // contain "name".
                                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_name_error_password), 1);
                                }
                                setColorNameEditText(true);
                            }
                        }
                    } catch (JSONException e) {
                        // JSON errors are only logged; the loader is already hidden but the user
                        // sees no message.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                if (!isFinishing() && !isDestroyed()) {
                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                if (!isFinishing() && !isDestroyed()) {
                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                }
            }

            @Override
            public void onStart() {
                // Shows the loader and resets the field colour before each request.
                toggleLoader(true);
                setColorNameEditText(false);
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });

    }

    // Method to display or hide loading progress bar
    public void toggleLoader(boolean show) {
        if(show){
            loaderProgressBar.setVisibility(View.VISIBLE);
        }else{
            loaderProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            if (view.getId() == R.id.nameEditText){
                setColorNameEditText(true);
            } else {
                setColorNameEditText(false);
            }
        }

        // Any validation failure shows the generic error text, not a field-specific one.
        if(!isFinishing() && !isDestroyed()) {
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
    }

    // Method to set the text colour of the name editText
    public void setColorNameEditText(boolean error) {
        if(error){
            nameEditText.setTextColor(getColor(R.color.red));
            nameEditText.setHintTextColor(getColor(R.color.red));
        } else {
            nameEditText.setTextColor(getColor(R.color.grey_400));
            nameEditText.setHintTextColor(getColor(R.color.grey_400));
        }
    }

}

/*
 * Collects an e-mail address, checks it with the Saripaar Validator, and posts it to
 * send_password_reset_link through RestClient. The send button only starts validation. The
 * Validator then calls onValidationSucceeded, which runs sendLink, or onValidationFailed, which
 * shows an alert. While the request runs, the loader overlay is visible. Each overridden response
 * callback hides the loader before it shows any alert.
 */
package mobi.vallefen.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the public "send_password_reset_link" call to mail a reset link to the given address. The
 * screen stays open afterwards; the toolbar's back returns to the login.
 */
public class ForgottenPasswordActivity extends AppCompatActivity implements Validator.ValidationListener {
    ConstraintLayout loaderConstraintLayout;
    Button sendButton;

    /**
     * Checked by the Validator on the send button; an empty or malformed address goes to
     * onValidationFailed.
     */
    @NotEmpty
    @Email
    EditText emailEditText;

    /**
     * Reads the annotations on this activity's fields and reports back to this activity through
     * the listener set in onCreate, so both must be in place before the first validate call.
     */
    Validator validator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        MaterialToolbar toolbar = findViewById(R.id.materialToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ForgottenPasswordActivity.this.onBackPressed();
            }
        });

        emailEditText = findViewById(R.id.emailEditText);
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);
        sendButton = findViewById(R.id.sendButton);

        validator = new Validator(this);
        validator.setValidationListener(this);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // The button does no sending itself; the send happens only when validation passes
                // and onValidationSucceeded is called.
                validator.validate();
            }
        });
    }

    @Override
    public void onValidationSucceeded() {
        sendLink();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors){
        // The errors list is ignored, so one message is shown whether the field is empty or
        // malformed. The last argument, 1, is what every failure alert in this file passes, while
        // the success alert passes 0.
        AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_email), 1);
    }

    public void toggleLoader(boolean state){
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        loaderConstraintLayout.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * The server answers result true once the link is mailed, and false with errors.email when no
     * account has the address.
     */
    public void sendLink(){
        RequestParams params = new RequestParams();
        // Surrounding spaces are trimmed, so an address typed with trailing blanks is sent without
        // them.
        params.put("email", emailEditText.getText().toString().trim());

        RestClient.post("send_password_reset_link", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                toggleLoader(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                toggleLoader(false);
                // Only a 200 reply is read; any other success code hides the loader and shows no
                // alert.
                if(statusCode==200){
                    try{
                        // getBoolean throws when result is missing or not a boolean; the catch
                        // only logs, so in that case the user sees no alert.
                        if(response.getBoolean("result")){
                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_forgotten_success), 0);
                        }else{
                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_forgotten_error_email), 1);
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                toggleLoader(false);
                // Both failure overloads do the same thing, so a failed request shows the generic
                // rest_error alert whether the error body was JSON or text.
                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                toggleLoader(false);
                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
            }
        });
    }
}

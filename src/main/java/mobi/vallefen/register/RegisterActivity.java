/*
 * Runs the sign-up screen, with two routes to an account: email and password, or Facebook.
 * Saripaar checks the annotated fields first. A passing check opens a terms dialog, and its answer
 * comes back as a ConfirmTermsCallback over EventBus, which this activity only receives between
 * onStart and onStop. The "standard" answer runs register(), which gets a Firebase Messaging token
 * and posts the form. The "facebook" answer starts Facebook login, whose result reaches registerFB
 * through the callbackManager fed by onActivityResult. Both routes share the loader overlay, the
 * field colouring and the same success path: commit the server token to preferences, hand it to
 * RestClient, then move to RegisterNameActivity and finish.
 */
package mobi.vallefen.register;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import mobi.vallefen.R;
import mobi.vallefen.callbacks.ConfirmTermsCallback;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.login.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Saripaar's ValidationListener, so validator reports back through
 * onValidationSucceeded or onValidationFailed on this activity.
 */
public class RegisterActivity extends AppCompatActivity implements Validator.ValidationListener {

    /**
     * Created in facebook(), called from onCreate, so it exists before any activity result is
     * forwarded to it in onActivityResult.
     */
    CallbackManager callbackManager;

    /**
     * Private preferences file where a successful registration commits the server token under the
     * key "token".
     */
    SharedPreferences sharedPreferences;


    Button registerButton;
    ConstraintLayout boxConstraintLayout;
    ConstraintLayout loaderConstraintLayout;
    TextView login2TextView;
    Button facebookButton;
    Validator validator;
    /**
     * Request code used by google2 when it launches the Google sign-in intent.
     */
    private static final int RC_SIGN_IN = 3;
    /**
     * Request code used by google() when it launches the One Tap pending intent.
     */
    private static final int REQ_ONE_TAP = 2;

    /**
     * Read permissions asked for when the user accepts the terms on the Facebook route.
     */
    final List<String> facebookPermissions = Arrays.asList("public_profile", "email");

    /**
     * The email must be non-empty and well formed, checked each time registerButton calls
     * validate().
     */
    @NotEmpty
    @Email
    EditText emailEditText;

    /**
     * The password needs at least 5 characters; onValidationFailed repeats this length check to
     * pick which alert to show.
     */
    @NotEmpty
    @Password(min = 5)
    EditText passwordEditText;


    private SignInClient oneTapClient;
    private BeginSignInRequest signUpRequest;
    private GoogleSignInOptions gso;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * False while the password is masked; togglePasswordVisibility flips it after switching the
     * input type and icon.
     */
    private boolean isPasswordVisible = false;
    private ImageView passwordEyeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Firebase is initialised here so that FirebaseMessaging.getInstance() works later in
        // register() and registerFB().
        FirebaseApp.initializeApp(this);

        MaterialToolbar myToolbar = findViewById(R.id.materialToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation arrow behaves exactly like the system back action.
                onBackPressed();
            }
        });

        // MODE_PRIVATE keeps this preferences file readable only by this app; the file name comes
        // from a string resource.
        sharedPreferences = this.getSharedPreferences(
                getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        registerButton = findViewById(R.id.registerButton);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        boxConstraintLayout = findViewById(R.id.boxConstraintLayout);
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);
        facebookButton = findViewById(R.id.facebookButton);

        passwordEyeImageView = findViewById(R.id.passwordEyeImageView);
        // Each tap on the eye icon switches the password between masked and plain text.
        passwordEyeImageView.setOnClickListener(v -> togglePasswordVisibility());

        login2TextView = findViewById(R.id.login2TextView);


        ConstraintLayout rootConstraintLayout = findViewById(R.id.rootConstraintLayout);
        ScrollView scrollView = findViewById(R.id.scrollView);

        // A one-element array lets the anonymous listener change the flag, because captured locals
        // must be effectively final. It records whether the form is already scrolled up for the
        // keyboard, so the scroll happens once each time the keyboard appears.
        final boolean[] viewFixed = {false};
        // Runs on every layout pass and detects the soft keyboard by comparing the root view
        // height with the bottom of the visible window frame.
        rootConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point displaySize = new Point();
                getWindowManager().getDefaultDisplay().getSize(displaySize);
                int actualHeight = displaySize.y;

                Rect r = new Rect();
                rootConstraintLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootConstraintLayout.getRootView().getHeight();
                // Example: a root height of 2000 with r.bottom at 1200 gives a keypadHeight of
                // 800. That exceeds 15% of 2000 (300), so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    if (!viewFixed[0]) {
                        // The scroll distance is a third of the display height, so a 2400 px
                        // display scrolls the form 800 px. Later layout passes skip this step
                        // while viewFixed stays true.
                        int diff = actualHeight / 3;
                        scrollView.smoothScrollBy(0, diff);
                        viewFixed[0] = true;
                    }
                } else {
                    // When the keyboard closes (height at or below 15%), the form scrolls back to
                    // the top once and the flag is cleared, ready for the next opening.
                    if (viewFixed[0]) {
                        scrollView.smoothScrollTo(0, 0);
                        viewFixed[0] = false;
                    }
                }
            }
        });


        // The validator reads the annotated fields when validate() runs, so they must already be
        // bound by the findViewById calls above.
        validator = new Validator(this);
        validator.setValidationListener(this);


        // Opens LoginActivity without finishing this screen, so back returns here.
        login2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                RegisterActivity.this.startActivity(intent);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs every annotation rule and then calls onValidationSucceeded or
                // onValidationFailed.
                validator.validate();
            }
        });

        //facebook
        facebook();
    }

    @Override
    public void onValidationSucceeded() {
        // The "standard" tag goes into the terms dialog and comes back as
        // ConfirmTermsCallback.type, where it selects register().
        String name = "standard";
        AppMessage.displayConfirmTerms(getSupportFragmentManager(), 8, name);
    }

    @Override
    public void onValidationFailed(List<ValidationError> list) {

        // Each error recolours both fields from that error's view alone. The colours and the flag
        // therefore reflect the last error in the list. Example: errors [email, password "abc"]
        // leave the email grey and the password red, with isPasswordError true because 3 < 5.
        boolean isPasswordError = false;
        for (ValidationError error : list) {
            View view = error.getView();
            if (view.getId() == R.id.emailEditText) {
                setColorEmailEditText(true);
            } else {
                setColorEmailEditText(false);
            }

            if (view.getId() == R.id.passwordEditText) {
                setColorPasswordEditText(true);
                // Only a password error whose text is shorter than 5 characters selects the
                // password-specific alert; every other outcome shows the generic rest_error alert.
                if (passwordEditText.getText().toString().length() < 5) {
                    isPasswordError = true;
                }
            } else {
                setColorPasswordEditText(false);
                // any other error resets the short-password flag
                isPasswordError = false;
            }
        }
        if (isPasswordError) {
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_password), 1);
        } else {
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to the Facebook callbackManager, which dispatches it
        // to the FacebookCallback registered in facebook().
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Launches the Google sign-in intent held by mGoogleSignInClient, with its result tagged
     * RC_SIGN_IN.
     */
    public void google2() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the terms dialog's callback
        // reaches this activity only while it is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onConfirmTermsCallback(ConfirmTermsCallback event) {
        if (event.type.equals("standard")) {
            register();
        } else if (event.type.equals("facebook")){
            LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);
        }
    }


    /**
     * Creates the callbackManager, routes the Facebook button through the terms dialog first, and
     * registers the login callback. Only a successful login reaches registerFB; cancel and error
     * leave the screen unchanged.
     */
    public void facebook() {
        callbackManager = CallbackManager.Factory.create();

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = "facebook";
                AppMessage.displayConfirmTerms(getSupportFragmentManager(), 8, name);
            }
        });

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        registerFB(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
    }

    public void google_legacy() {
    }

    /**
     * Requests a Firebase Messaging token and starts One Tap sign-in with oneTapClient and
     * signUpRequest. On success the returned pending intent is launched with REQ_ONE_TAP, so its
     * result arrives through onActivityResult.
     */
    public void google() {

        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> token) {
                if (token.isComplete()) {
                    String tokenValue = token.getResult();
                }
            }

        });

        oneTapClient.beginSignIn(signUpRequest)
                .addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                    null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }

    /**
     * getResult(ApiException.class) rethrows the task's failure as an ApiException, which is
     * caught here.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
        } catch (ApiException e) {
        }
    }

    /**
     * The Firebase Messaging token is fetched before anything is posted, because it is sent with
     * the form. If the token task fails, no request is sent and the loader never appears.
     */
    public void register() {

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> token) {

                if (token.isComplete() && token.isSuccessful()) {
                    String tokenValue = token.getResult();

                    RequestParams requestParams = new RequestParams();
                    requestParams.put("email", emailEditText.getText());
                    requestParams.put("password", passwordEditText.getText());
                    requestParams.put("gdt", tokenValue);


                    // Posts email, password and token to RestClient's "register" endpoint; the
                    // handler below drives the loader and the field colours.
                    RestClient.post("register", requestParams, new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // Shows the loader and clears any red colouring from earlier attempts
                            // before the response arrives.
                            toggleLoader(true);
                            setColorEmailEditText(false);
                            setColorPasswordEditText(false);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            toggleLoader(false);
                            // Only a 200 status is handled; any other success status just hides
                            // the loader.
                            if (statusCode == 200) {
                                try {
                                    // commit() writes synchronously and returns whether the write
                                    // worked. Only a stored token is handed to RestClient and
                                    // leads to RegisterNameActivity. finish() keeps back from
                                    // returning to this form.
                                    if (response.getBoolean("result")) {
                                        String token = response.getString("token");
                                        if (sharedPreferences.edit().putString("token", token).commit()) {
                                            RestClient.setToken(token);
                                            Intent intent = new Intent(RegisterActivity.this, RegisterNameActivity.class);
                                            RegisterActivity.this.startActivity(intent);
                                            RegisterActivity.this.finish();
                                        } else {
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                        }
                                    } else {
                                        // The server's errors object is checked in a fixed order:
                                        // emailUsed, then email, then password. Only the first
                                        // match is shown; with no match nothing is shown, and a
                                        // missing key just prints a JSONException.
                                        JSONObject errors = response.getJSONObject("errors");
                                        if (errors.has("emailUsed")) {
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_email_used), 1);
                                            setColorEmailEditText(true);
                                        } else if (errors.has("email")) {
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_email), 1);
                                            setColorEmailEditText(true);
                                        } else if (errors.has("password")) {
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_password), 1);
                                            setColorPasswordEditText(true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // This overload handles a failure with a plain-text body; the
                            // JSON-body overload below shows the same generic alert.
                            toggleLoader(false);
                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            toggleLoader(false);
                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }
                    });
                }
            }
        });
    }


    /**
     * Follows the same flow as register(), but sends the Facebook access token and user id to
     * "register_fb". Its error body holds an "error" object with a numeric "code" rather than an
     * "errors" map.
     */
    public void registerFB(AccessToken accessToken) {

        // The try covers only setting up the token request; exceptions thrown later inside the
        // asynchronous callbacks are not caught here.
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> token) {

                    if (token.isComplete() && token.isSuccessful()) {
                        String tokenValue = token.getResult();

                        RequestParams requestParams = new RequestParams();
                        requestParams.put("fbToken", accessToken.getToken());
                        requestParams.put("fbUid", accessToken.getUserId());
                        requestParams.put("adt", tokenValue);

                        RestClient.post("register_fb", requestParams, new JsonHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Unlike register(), the field colours are left alone here,
                                // because the Facebook route uses neither text field.
                                toggleLoader(true);
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                toggleLoader(false);
                                if (statusCode == 200) {
                                    try {
                                        if (response.getBoolean("result")) {
                                            String token = response.getString("token");
                                            if (sharedPreferences.edit().putString("token", token).commit()) {
                                                RestClient.setToken(token);
                                                Intent intent = new Intent(RegisterActivity.this, RegisterNameActivity.class);
                                                RegisterActivity.this.startActivity(intent);
                                                RegisterActivity.this.finish();
                                            } else {
                                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                            }
                                        } else {
                                            final JSONObject error = response.getJSONObject("error");
                                            if (error.has("code")) {
                                                // Code 106 selects the register_error_facebook
                                                // message and any other code selects
                                                // register_error_facebook_acc; without a code the
                                                // generic rest_error alert is shown.
                                                if (error.getInt("code") == 106) {
                                                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_facebook), 1);

                                                } else {
                                                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.register_error_facebook_acc), 1);
                                                }
                                            } else {
                                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                                toggleLoader(false);
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                toggleLoader(false);
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                // After showing the alert, the handler's default failure handling
                                // still runs.
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }
                        });
                    }
                }

            });
        } catch (Exception t) {
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
    }

    /**
     * GONE removes the overlay from layout entirely, and VISIBLE shows it over the form.
     */
    public void toggleLoader(boolean enabled) {
        int isVisible = View.GONE;
        if (enabled) {
            isVisible = View.VISIBLE;
        }
        loaderConstraintLayout.setVisibility(isVisible);
    }

    /**
     * Red marks an error and grey_400 the normal state. The hint colour changes too, so an empty
     * field still shows the error.
     */
    public void setColorEmailEditText(boolean error) {
        if (error) {
            emailEditText.setTextColor(getColor(R.color.red));
            emailEditText.setHintTextColor(getColor(R.color.red));
        } else {
            emailEditText.setTextColor(getColor(R.color.grey_400));
            emailEditText.setHintTextColor(getColor(R.color.grey_400));
        }
    }

    /**
     * Works the same way as setColorEmailEditText, but for the password field.
     */
    public void setColorPasswordEditText(boolean error) {
        if (error) {
            passwordEditText.setTextColor(getColor(R.color.red));
            passwordEditText.setHintTextColor(getColor(R.color.red));
        } else {
            passwordEditText.setTextColor(getColor(R.color.grey_400));
            passwordEditText.setHintTextColor(getColor(R.color.grey_400));
        }
    }

    /**
     * When the password is visible it is masked again with the eye_off icon; otherwise it is shown
     * with the eye icon.
     */
    private void togglePasswordVisibility() {
        if (isPasswordVisible) {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEyeImageView.setImageResource(R.drawable.eye_off);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEyeImageView.setImageResource(R.drawable.eye);
        }
        // Changing the input type can move the cursor, so it is put back at the end of the text
        // before the flag flips.
        passwordEditText.setSelection(passwordEditText.getText().length());
        isPasswordVisible = !isPasswordVisible;
    }
}

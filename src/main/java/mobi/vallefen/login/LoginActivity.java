/*
 * Signs a user in either with email and password or with a Facebook account, then opens the main
 * screen or the name registration screen. Both paths first fetch the Firebase Messaging device
 * token, post the credentials plus that token to the REST "auth" endpoint, and on an authenticated
 * reply store the profile fields and session token before calling authRoute. The email path runs
 * only after Saripaar validation succeeds. Facebook results must be forwarded from
 * onActivityResult to the CallbackManager. A loader overlay covers the form while a request runs,
 * and a layout listener scrolls the form when the soft keyboard opens.
 */
package mobi.vallefen.login;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.List;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.AppMessage;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.register.RegisterActivity;
import mobi.vallefen.register.RegisterNameActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Saripaar validation listener, so the outcome of validator.validate() comes back
 * to onValidationSucceeded or onValidationFailed below.
 */
public class LoginActivity extends AppCompatActivity implements Validator.ValidationListener {
    ConstraintLayout boxConstraintLayout;
    ConstraintLayout loaderConstraintLayout;
    TextView forgottenTextView;
    TextView register2TextView;
    Button loginButton;
    ScrollView scrollView;

    /**
     * Saripaar scans these annotated fields on this activity; an empty email or password sends
     * validation to onValidationFailed instead of auth.
     */
    @NotEmpty
    EditText emailEditText;
    @NotEmpty
    EditText passwordEditText;

    /**
     * Same preferences file SplashActivity reads; the token and name written here decide which
     * screen the next launch opens.
     */
    SharedPreferences sharedPreferences;

    /**
     * Created in facebook(); it must exist before onActivityResult forwards Facebook login results
     * to it.
     */
    CallbackManager callbackManager;
    Button facebookButton;

    /**
     * True while the form is scrolled up for the soft keyboard, so each keyboard show or hide
     * scrolls only once even though global layout fires many times.
     */
    boolean viewFixed=false;

    Validator validator;

    ImageView passwordEyeImageView;
    /**
     * Describes the current state of the password field; it starts false, matching a masked
     * password.
     */
    private boolean isPasswordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Initialises Firebase so that auth and authFB can ask FirebaseMessaging for the device
        // token.
        FirebaseApp.initializeApp(this);

        MaterialToolbar toolbar = findViewById(R.id.materialToolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                LoginActivity.this.onBackPressed();
            }
        });

        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);

        boxConstraintLayout = findViewById(R.id.boxConstraintLayout);
        loaderConstraintLayout = findViewById(R.id.loaderConstraintLayout);

        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        scrollView = findViewById(R.id.scrollView);

        loginButton = findViewById(R.id.loginButton);
        forgottenTextView = findViewById(R.id.forgotten2TextView);
        register2TextView = findViewById(R.id.register2TextView);
        passwordEyeImageView = findViewById(R.id.passwordEyeImageView);

        final ConstraintLayout rootConstraintLayout = findViewById(R.id.rootConstraintLayout);
        // Runs on every layout pass of the root view and detects the soft keyboard from how much
        // of the window sits below the visible frame.
        rootConstraintLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                int realHeight = point.y;
                Rect rect = new Rect();
                rootConstraintLayout.getWindowVisibleDisplayFrame(rect);
                int rootHeight = rootConstraintLayout.getRootView().getHeight();
                // Height hidden below the visible frame, which is mostly the keyboard when it is
                // open.
                int heightDiff = rootHeight - rect.bottom;

                // Keyboard shown: scroll the form up once; keyboard hidden: scroll back
                if (heightDiff > rootHeight * 0.15) {
                    if(viewFixed==false){
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
                        // Example: root height 2000 px and visible bottom 1200 give heightDiff
                        // 800, above the 300 px threshold, so the form scrolls by a fifth of the
                        // display height, such as 2340 / 5 = 468 px.
                        scrollView.smoothScrollBy(0, realHeight/5);
                        viewFixed=true;
                    }
                } else {
                    if(viewFixed==true){
                        // Returns the form to the top once the keyboard has gone, and clears the
                        // flag so the next keyboard show scrolls again.
                        scrollView.smoothScrollTo(0, 0);
                        viewFixed=false;
                    }
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Only triggers validation; the login request itself starts from
                // onValidationSucceeded.
                validator.validate();
            }
        });

        forgottenTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Intent intent = new Intent(LoginActivity.this, ForgottenPasswordActivity.class);
                startActivity(intent);
            }
        });

        register2TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        passwordEyeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                togglePasswordVisibility();
            }
        });

        validator = new Validator(this);
        validator.setValidationListener(this);

        // Sets up the Facebook button and its callback; callbackManager must exist before any
        // activity result can arrive.
        facebook();
    }

    /**
     * Flips the password field between masked and plain text and swaps the eye icon to match, with
     * eye_off shown while the password is masked.
     */
    private void togglePasswordVisibility() {
        if (isPasswordVisible) {
            // Hide the password
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEyeImageView.setImageResource(R.drawable.eye_off);
        } else {
            // Show the password
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordEyeImageView.setImageResource(R.drawable.eye);
        }

        // Move the cursor to the end of the text
        passwordEditText.setSelection(passwordEditText.getText().length());

        // Toggle the visibility state
        isPasswordVisible = !isPasswordVisible;
    }

    @Override
    public void onValidationSucceeded() {
        auth();
    }

    /**
     * Shows the full-screen loader for true and removes it from layout (GONE) for false; the
     * request callbacks call it on start, success and failure.
     */
    public void toggleLoader(boolean state){
        int stateInt = (state)?View.VISIBLE:View.GONE;
        loaderConstraintLayout.setVisibility(stateInt);
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors){
        // Shakes both fields together regardless of which field failed; the errors list is not
        // inspected.
        AnimatorSet animatorSetEmail = (AnimatorSet) AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.input_shake);
        animatorSetEmail.setTarget(emailEditText);
        AnimatorSet animatorSetPassword = (AnimatorSet) AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.input_shake);
        animatorSetPassword.setTarget(passwordEditText);
        AnimatorSet animatorSetCollection = new AnimatorSet();
        animatorSetCollection.playTogether(animatorSetEmail, animatorSetPassword);
        animatorSetCollection.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the Facebook login dialog result so the callback registered in facebook()
        // receives onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Email login: waits for the device token, stores it, then posts email, password and the token
     * as gdt to the auth endpoint.
     */
    public void auth(){
        // This catch only covers starting the token request; exceptions thrown later inside the
        // asynchronous callbacks are not caught here.
        try{
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // The request is sent only when the token fetch succeeded; otherwise nothing
                    // happens and no loader appears.
                    if(task.isComplete() && task.isSuccessful()){
                        String deviceToken = task.getResult();

                        // Saved under deviceToken before the request, so it is stored even if the
                        // login then fails.
                        sharedPreferences.edit().putString("deviceToken", deviceToken).apply();

                        RequestParams params = new RequestParams();
                        params.put("email", emailEditText.getText());
                        params.put("passwd", passwordEditText.getText());
                        params.put("gdt", deviceToken);

                        RestClient.post("auth", params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                toggleLoader(false);
                                // Only status 200 is parsed; any other success code just hides the
                                // loader.
                                if(statusCode==200){
                                    try{
                                        // Logging in needs both result and auth to be true; either
                                        // false shows the login error, and a missing key throws
                                        // JSONException, which is only printed.
                                        boolean result = response.getBoolean("result");
                                        if(result==true){
                                            boolean auth = response.getBoolean("auth");
                                            if(auth){
                                                String token = response.getString("token");
                                                // org.json returns the text "null" for a JSON null,
                                                // so such fields become an empty string or boatType
                                                // 0.
                                                String name = (!response.getString("name").equals("null"))?response.getString("name"):"";
                                                String boatName = (!response.getString("boatName").equals("null"))?response.getString("boatName"):"";
                                                int boatType = (!response.getString("boatType").equals("null"))?response.getInt("boatType"):0;

                                                sharedPreferences.edit().putString("name",name).apply();
                                                sharedPreferences.edit().putString("boatName",boatName).apply();
                                                sharedPreferences.edit().putInt("boatType",boatType).apply();

                                                // commit() writes synchronously and reports success,
                                                // so routing happens only once the token is saved;
                                                // the other fields use apply(), which updates the
                                                // in-memory values at once, so authRoute can already
                                                // read name.
                                                boolean commitSucces = sharedPreferences.edit().putString("token",token).commit();
                                                if(commitSucces == true){
                                                    authRoute(token);
                                                }else{
                                                    AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                                }
                                            }else{
                                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_error), 1);
                                            }
                                        }else{
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_error), 1);
                                        }
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                toggleLoader(false);
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                toggleLoader(false);
                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                            }

                            @Override
                            public void onStart() {
                                // Fires when the HTTP request starts, so the loader appears only
                                // after the device token has arrived.
                                toggleLoader(true);
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }
                        });
                    }
                }
            });
        }catch(Exception e){
            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
        }
    }

    /**
     * Creates the CallbackManager and wires the Facebook button: an existing access token goes
     * straight to authFB, otherwise the login dialog asks for public_profile and email.
     */
    public void facebook(){
        callbackManager = CallbackManager.Factory.create();

        facebookButton = findViewById(R.id.facebookButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                if(AccessToken.getCurrentAccessToken() != null){
                    authFB(AccessToken.getCurrentAccessToken());
                }else{
                    List<String> permissions = Arrays.asList("public_profile", "email");
                    LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, permissions);
                }
            }
        });

        // Cancel and error are ignored, which leaves the user on the form with no message.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult){
                authFB(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    /**
     * Facebook login: same flow as auth, but sends the Facebook user id and access token instead
     * of email and password.
     */
    public void authFB(AccessToken accessToken){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if(task.isComplete() && task.isSuccessful()){
                    String deviceToken = task.getResult();

                    sharedPreferences.edit().putString("deviceToken", deviceToken).apply();

                    RequestParams params = new RequestParams();
                    params.put("fbUid", accessToken.getUserId());
                    params.put("fbToken", accessToken.getToken());
                    params.put("gdt", deviceToken);

                    RestClient.post("auth", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            toggleLoader(false);
                            if(statusCode==200){
                                try{
                                    boolean success = response.getBoolean("result");
                                    if(success==true) {
                                        boolean auth = response.getBoolean("auth");
                                        if (auth) {
                                            String token = response.getString("token");
                                            String name = (!response.getString("name").equals("null")) ? response.getString("name") : "";
                                            String boatName = (!response.getString("boatName").equals("null")) ? response.getString("boatName") : "";
                                            int boatType = (!response.getString("boatType").equals("null")) ? response.getInt("boatType") : 0;

                                            sharedPreferences.edit().putString("name", name).apply();
                                            sharedPreferences.edit().putString("boatName", boatName).apply();
                                            sharedPreferences.edit().putInt("boatType", boatType).apply();

                                            boolean commitSucces = sharedPreferences.edit().putString("token", token).commit();
                                            if(commitSucces == true){
                                                authRoute(token);
                                            }else{
                                                AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                            }
                                        } else {
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_error), 1);
                                        }
                                    }else{
                                        // When result is false the reply must carry an error
                                        // object. Code 107 shows the Facebook-specific message,
                                        // any other code shows no alert, and a missing code shows
                                        // the REST error. In every case the Facebook session is
                                        // then logged out, so the next tap opens the dialog again.
                                        JSONObject error = response.getJSONObject("error");
                                        if(error.has("code")){
                                            int errorCode = error.getInt("code");
                                            if(errorCode==107) AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.login_error_facebook), 1);
                                        }else{
                                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                                        }
                                        LoginManager.getInstance().logOut();
                                    }
                                }catch(JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            toggleLoader(false);
                            AppMessage.displaySimpleAlertNight(getSupportFragmentManager(), getString(R.string.rest_error), 1);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // Passes the JSON failure variant to the String variant, so both hide
                            // the loader and show the same error.
                            onFailure(statusCode, headers, (String) null, throwable);
                        }

                        @Override
                        public void onStart() {
                            toggleLoader(true);
                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the token on RestClient for later requests, then picks the next screen from the stored
     * name.
     */
    public void authRoute(String token){
        RestClient.setToken(token);
        // first is true when a non-empty name is stored; for example "Ana" opens MainActivity and
        // "" opens RegisterNameActivity.
        boolean first = !sharedPreferences.getString("name", "").equals("");
        if(first){
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            // These flags clear the back stack, so pressing back on the main screen does not
            // return to login.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else{
            // LoginActivity stays on the back stack here, so pressing back on the name screen
            // returns to the form.
            startActivity(new Intent(LoginActivity.this, RegisterNameActivity.class));
        }
    }
}

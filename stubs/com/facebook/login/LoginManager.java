/*
 * Stand-in for the Facebook SDK's LoginManager (the sign-in service can't be had here, so no login
 * screen can be shown). A login attempt ends as a login screen's result would: it is handed, on the
 * main looper, to the CallbackManager registered last, and reaches its callback as a cancel, or as
 * a success with a fresh token when a test has set the account (setTestAccount).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;

public class LoginManager {
    /** The request code of a login's activity result. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_USER_ID = "com.facebook.login.userId";
    private static final String EXTRA_TOKEN = "com.facebook.login.token";

    private static LoginManager instance;
    private static String testUserId;
    private final SecureRandom random = new SecureRandom();
    private CallbackManager lastCallbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    /**
     * For tests only: the Facebook user id that the next logins sign in as (null: they are
     * cancelled, as always outside tests).
     */
    public static synchronized void setTestAccount(String userId) {
        testUserId = userId;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_USER_ID));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onError(new FacebookException("Unexpected login result"));
            }
            return true;
        });
        lastCallbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Activity and permissions are ignored and no screen opens, unlike the Facebook SDK's
        // login activity.
        logIn();
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn();
    }

    public void logOut() {
        // Clears only the token; the Facebook SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn() {
        // Sent to the manager registered last, or lost if none; the Facebook SDK returns it
        // through the starting activity.
        final CallbackManager target = lastCallbackManager;
        final String userId;
        synchronized (LoginManager.class) {
            userId = testUserId;
        }
        final Intent data = userId == null ? null : new Intent()
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_TOKEN, new BigInteger(160, random).toString(32));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target != null) {
                target.onActivityResult(LOGIN_REQUEST_CODE, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
            }
        });
    }
}

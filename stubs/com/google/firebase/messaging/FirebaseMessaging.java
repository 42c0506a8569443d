/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the push service can't be reached
 * here): the device token is made once per install, from a secure random number, and kept in the
 * app's private preferences until the app's data is cleared.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.math.BigInteger;
import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        // Gives a new object on every call, whereas Firebase hands back one shared instance; the
        // token is still shared through the preferences.
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** Completes with this install's token; listeners hear of it on the main thread. */
    public Task<String> getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = new BigInteger(256, new SecureRandom()).toString(36);
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}

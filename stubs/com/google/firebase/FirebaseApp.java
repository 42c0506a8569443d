/*
 * Stand-in for Firebase's FirebaseApp (the push service can't be reached here): holds the
 * application context for FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // Replaces the instance when the application context differs, whereas Firebase returns the
        // default app it already has.
        if (instance == null || instance.applicationContext != app) instance = new FirebaseApp(app);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}

/*
 * Stand-in for the Facebook SDK's FacebookSdk (the sign-in service can't be had here): it only
 * holds the application context that the app hands it at start, as the real SDK does once
 * initialised.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Null before sdkInitialize; the real SDK throws instead.
        return applicationContext;
    }
}

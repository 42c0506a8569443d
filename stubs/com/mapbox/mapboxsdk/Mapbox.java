/*
 * Stand-in for the Mapbox map SDK's Mapbox entry point (the SDK draws with a native renderer that
 * does not run on the JVM): it keeps the application context the app hands it. No access token is
 * checked, as the app's styles are self-hosted.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext());
        }
        return instance;
    }
}

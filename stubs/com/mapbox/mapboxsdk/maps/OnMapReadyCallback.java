/*
 * Stand-in for the Mapbox map SDK's OnMapReadyCallback (the SDK draws with a native renderer that
 * does not run on the JVM).
 */
package com.mapbox.mapboxsdk.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull MapboxMap mapboxMap);
}

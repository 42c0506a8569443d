/*
 * Stand-in for the Mapbox map SDK's Property constants (the SDK draws with a native renderer that
 * does not run on the JVM).
 */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {
    public static final String VISIBLE = "visible";
    public static final String NONE = "none";

    private Property() {
    }
}

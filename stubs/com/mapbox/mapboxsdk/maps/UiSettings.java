/*
 * Stand-in for the Mapbox map SDK's UiSettings (the SDK draws with a native renderer that does not
 * run on the JVM). No logo, attribution or compass is drawn here, so their settings change
 * nothing; with all gestures off, a drag no longer moves the map (taps still reach the listeners).
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setCompassFadeFacingNorth(boolean compassFadeFacingNorth) {
    }

    public void setCompassGravity(int gravity) {
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        // Only the scroll flag is kept; the real call also turns the rotate, tilt and zoom
        // gestures on or off.
        scrollGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}

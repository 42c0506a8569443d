/*
 * Stand-in for the Mapbox map SDK's VisibleRegion (the SDK draws with a native renderer that does
 * not run on the JVM): the box around what the map view shows.
 */
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * The real class also carries the four corner points.
 */
public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

/*
 * Stand-in for the Mapbox map SDK's CameraUpdate (the SDK draws with a native renderer that does
 * not run on the JVM): the camera position a change leads to from the map's current one.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}

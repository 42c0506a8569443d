/*
 * Stand-in for the Mapbox map SDK's CircleLayer (the SDK draws with a native renderer that does not
 * run on the JVM): a layer that would draw circles at its features.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * Later values under the same name replace earlier ones and are only kept here, whereas the SDK
 * passes each one on to the native layer it draws with.
 */
public class CircleLayer extends Layer {
    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}

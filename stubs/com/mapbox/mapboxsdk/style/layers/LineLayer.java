/*
 * Stand-in for the Mapbox map SDK's LineLayer (the SDK draws with a native renderer that does not
 * run on the JVM): a layer that would draw its features as lines.
 */
package com.mapbox.mapboxsdk.style.layers;

public class LineLayer extends Layer {
    public LineLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}

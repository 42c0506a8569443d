/*
 * Stand-in for the Mapbox map SDK's FillLayer (the SDK draws with a native renderer that does not
 * run on the JVM): a layer that would draw its features as filled areas.
 */
package com.mapbox.mapboxsdk.style.layers;

public class FillLayer extends Layer {
    public FillLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}

/*
 * Stand-in for the Mapbox map SDK's RasterLayer (the SDK draws with a native renderer that does not
 * run on the JVM): a layer that would draw the tiles of a raster source.
 */
package com.mapbox.mapboxsdk.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}

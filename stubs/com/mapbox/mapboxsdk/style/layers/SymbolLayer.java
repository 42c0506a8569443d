/*
 * Stand-in for the Mapbox map SDK's SymbolLayer (the SDK draws with a native renderer that does not
 * run on the JVM): a layer that would draw icons and text at its features.
 */
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {
    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}

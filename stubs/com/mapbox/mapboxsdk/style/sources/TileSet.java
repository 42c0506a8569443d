/*
 * Stand-in for the Mapbox map SDK's TileSet (the SDK draws with a native renderer that does not run
 * on the JVM): a TileJSON version and tile URL templates.
 */
package com.mapbox.mapboxsdk.style.sources;

public class TileSet {
    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }
}

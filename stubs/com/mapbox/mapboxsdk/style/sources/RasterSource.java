/*
 * Stand-in for the Mapbox map SDK's RasterSource (the SDK draws with a native renderer that does
 * not run on the JVM): a source of image tiles, which are not fetched here.
 */
package com.mapbox.mapboxsdk.style.sources;

public class RasterSource extends Source {
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }
}

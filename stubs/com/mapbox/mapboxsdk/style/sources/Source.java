/*
 * Stand-in for the Mapbox map SDK's Source (the SDK draws with a native renderer that does not run
 * on the JVM): the data a style's layers draw, by id.
 */
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

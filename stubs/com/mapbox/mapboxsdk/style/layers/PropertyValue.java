/*
 * Stand-in for the Mapbox map SDK's PropertyValue (the SDK draws with a native renderer that does
 * not run on the JVM): a layer property's name and value (a constant or an Expression).
 */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}

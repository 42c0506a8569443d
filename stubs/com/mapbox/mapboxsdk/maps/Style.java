/*
 * Stand-in for the Mapbox map SDK's Style (the SDK draws with a native renderer that does not run
 * on the JVM): the sources, the layers in drawing order (last on top) and the images by name that
 * the app adds. The style at the URI can't be fetched here, so a loaded style starts empty; a layer
 * added below or above a layer it lacks goes on top.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    Style() {
    }

    /**
     * Nothing checks that this style is still the map's; the real Style throws
     * IllegalStateException from its methods once a newer style is loading or has loaded.
     */
    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            // The real SDK throws CannotAddSourceException for a duplicate source id.
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    /** A source still drawn by a layer stays, and false is returned. */
    public boolean removeSource(String id) {
        for (Layer layer : layers) {
            if (id.equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(id) != null;
    }

    public void addLayer(Layer layer) {
        insert(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        int index = indexOf(below);
        insert(layer, index < 0 ? layers.size() : index);
    }

    public void addLayerAbove(Layer layer, String above) {
        int index = indexOf(above);
        insert(layer, index < 0 ? layers.size() : index + 1);
    }

    private void insert(Layer layer, int index) {
        if (indexOf(layer.getId()) >= 0) {
            // The real SDK throws CannotAddLayerException for a duplicate layer id.
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(index, layer);
    }

    public Layer getLayer(String id) {
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(String id) {
        int index = indexOf(id);
        return index >= 0 && layers.remove(index) != null;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    private int indexOf(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        return -1;
    }

    public static class Builder {
        /** The stand-in can't load the style the URI names; the built style starts empty. */
        public Builder fromUri(String uri) {
            return this;
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }
}

/*
 * Stand-in for the Mapbox map SDK's GeoJsonSource (the SDK draws with a native renderer that does
 * not run on the JVM): it holds the GeoJSON features it is given; setGeoJson replaces them. Points
 * are not clustered here, so every feature stays a single one whatever the options ask.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.gson.GeometryGeoJson;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        this(id, features);
    }

    public GeoJsonSource(String id, Geometry geometry) {
        super(id);
        setGeoJson(geometry);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        setGeoJson(geoJson);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection.features();
        features = list != null ? new ArrayList<>(list) : Collections.emptyList();
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(Geometry geometry) {
        setGeoJson(Feature.fromGeometry(geometry));
    }

    /** A FeatureCollection, a Feature or a bare geometry, as GeoJSON text. */
    public void setGeoJson(String json) {
        String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
        if ("FeatureCollection".equals(type)) {
            setGeoJson(FeatureCollection.fromJson(json));
        } else if ("Feature".equals(type)) {
            setGeoJson(Feature.fromJson(json));
        } else {
            setGeoJson(GeometryGeoJson.fromJson(json));
        }
    }

    /** The features held that pass the filter (all of them for a null filter). */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            // Every held feature is tested here, whereas the SDK searches only the tiles it has
            // loaded, so its result can lack features.
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(feature))) {
                result.add(feature);
            }
        }
        return result;
    }
}

/*
 * Stand-in for the Mapbox map SDK's GeoJsonOptions (the SDK draws with a native renderer that does
 * not run on the JVM): the clustering options by name. GeoJsonSource does not cluster here.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;

public class GeoJsonOptions extends HashMap<String, Object> {
    public GeoJsonOptions withCluster(boolean cluster) {
        put("cluster", cluster);
        return this;
    }

    public GeoJsonOptions withClusterMaxZoom(int clusterMaxZoom) {
        put("clusterMaxZoom", clusterMaxZoom);
        return this;
    }

    public GeoJsonOptions withClusterRadius(int clusterRadius) {
        put("clusterRadius", clusterRadius);
        return this;
    }

    public GeoJsonOptions withClusterProperty(String propertyName, Expression operatorExpr, Expression mapExpr) {
        // The two Expressions are stored under a flat key, whereas the SDK converts them to arrays
        // and nests them in one clusterProperties map.
        put("clusterProperties." + propertyName, new Expression[]{operatorExpr, mapExpr});
        return this;
    }
}

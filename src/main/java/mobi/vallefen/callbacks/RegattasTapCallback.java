/*
 * Wraps a single Mapbox GeoJSON Feature, stored as given.
 */
package mobi.vallefen.callbacks;

import com.mapbox.geojson.Feature;

public class RegattasTapCallback {
    public Feature u;

    public RegattasTapCallback(Feature u) {
        this.u = u;
    }
}

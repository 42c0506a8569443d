/*
 * Pairs a Mapbox LatLng location with an int action code, both stored unchanged.
 */
package mobi.vallefen.callbacks;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapTapCallback {

    public LatLng loc;
    public int action;

    public MapTapCallback(LatLng loc, int action){
        this.loc = loc;
        this.action = action;
    }
}

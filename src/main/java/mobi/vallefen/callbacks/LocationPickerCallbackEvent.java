/*
 * Carries an int mode with boxed longitude and latitude, plus an optional Integer position.
 */
package mobi.vallefen.callbacks;

public class LocationPickerCallbackEvent {

    public int mode;
    public Double lon;
    public Double lat;
    public Integer position;

    /**
     * Longitude comes before latitude in both constructors; this form leaves position null.
     */
    public LocationPickerCallbackEvent(int mode, Double lon, Double lat) {
        this.mode = mode;
        this.lon = lon;
        this.lat = lat;
    }

    public LocationPickerCallbackEvent(int mode, Double lon, Double lat, Integer position) {
        this.mode = mode;
        this.lon = lon;
        this.lat = lat;
        this.position = position;
    }
}

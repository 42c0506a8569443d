/*
 * Pairs an int filter type with an int distance, neither range-checked.
 */
package mobi.vallefen.callbacks;

public class FilterDistanceCallback {

    public int type;
    public int distance;

    public FilterDistanceCallback(int type, int distance) {
        this.type = type;
        this.distance = distance;
    }
}

/*
 * Carries a single String type, stored as given.
 */
package mobi.vallefen.callbacks;

public class FiltersOnMapEvent {

    public String type;

    public FiltersOnMapEvent(String type) {
        this.type = type;
    }
}

/*
 * Wraps one Poi reference, stored exactly as passed, null included.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Poi;

public class CallEvent {

    public Poi poi;

    public CallEvent(Poi poi) {
        this.poi = poi;
    }
}

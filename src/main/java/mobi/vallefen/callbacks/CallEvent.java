package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Poi;

/**
 * The constructor is package-private, so only this package can create it.
 */
public class CallEvent {

    public Poi poi;

    CallEvent(Poi poi) {
        this.poi = poi;
    }
}

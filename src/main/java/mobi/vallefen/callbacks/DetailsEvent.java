/*
 * Carries one subject, a Poi, an Event or a Trace, chosen by constructor; unset subject fields
 * stay null.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Trace;

public class DetailsEvent {

    public Poi poi;
    public Event event;
    public Trace trace;

    /**
     * Only the Trace constructor sets pos; every other form leaves it at 0.
     */
    public int pos;
    /**
     * Set only by the two-argument Poi and Event constructors, otherwise null.
     */
    public Integer option;

    public DetailsEvent(Poi poi) {
        this.poi = poi;
    }

    public DetailsEvent(Poi poi, Integer option) {
        this.poi = poi;
        this.option = option;
    }

    public DetailsEvent(Trace trace, int pos) {
        this.trace = trace;
        this.pos = pos;
    }

    public DetailsEvent(Event event) {
        this.event = event;
    }

    public DetailsEvent(Event event, Integer option) {
        this.event = event;
        this.option = option;
    }
}

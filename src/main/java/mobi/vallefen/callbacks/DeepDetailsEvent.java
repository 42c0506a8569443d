/*
 * Carries one subject for a details request, a Poi, an Event or a Trace, each set by its own
 * constructor; the fields the chosen constructor skips stay null.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Trace;

public class DeepDetailsEvent {

    public Poi poi;
    public Event event;
    public Trace trace;
    /**
     * Only the two-argument Poi and Event constructors set this, so receivers must test for null
     * before unboxing.
     */
    public Integer option;

    public DeepDetailsEvent(Poi poi) {
        this.poi = poi;
    }

    public DeepDetailsEvent(Poi poi, Integer option) {
        this.poi = poi;
        this.option = option;
    }

    public DeepDetailsEvent(Trace trace) {
        this.trace = trace;
    }

    public DeepDetailsEvent(Event event) {
        this.event = event;
    }

    public DeepDetailsEvent(Event event, Integer option) {
        this.event = event;
        this.option = option;
    }
}

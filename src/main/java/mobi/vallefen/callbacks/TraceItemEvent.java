/*
 * Carries either a Poi or an Event. The constructor used sets one of them, and the other stays
 * null.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;

/**
 * Event, informujący o wybranym szlaku
 **/

public class TraceItemEvent {
    public Poi poi = null;
    public Event event = null;

    public TraceItemEvent(Poi poi){
        this.poi = poi;
    }
    public TraceItemEvent(Event event){
        this.event = event;
    }
}

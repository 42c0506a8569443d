/*
 * Carries exactly one of an Offer, Poi or Event. Each constructor sets one field and leaves the
 * other two null, so receivers must test which one is set.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Offer;
import mobi.vallefen.models.objects.Poi;

/**
 * Event, obsługujący tryb nawigacji
 **/

public class TraceEvent {
    public Offer offer = null;
    public Poi poi = null;
    public Event event = null;

    public TraceEvent(Offer offer) {
        this.offer = offer;
    }
    public TraceEvent(Poi poi){
        this.poi = poi;
    }
    public TraceEvent(Event event){
        this.event = event;
    }
}

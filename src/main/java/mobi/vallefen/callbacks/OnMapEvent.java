/*
 * Carries one of a User, Event, Poi, Offer or Promo, set by whichever constructor is called; the
 * other four fields stay null, so receivers find the case by the non-null field.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Offer;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.Promo;
import mobi.vallefen.models.objects.User;

public class OnMapEvent {

    public User user;
    public Event event;
    public Poi poi;
    public Offer offer;
    public Promo promo;

    public OnMapEvent(User user) {
        this.user = user;
    }

    public OnMapEvent(Event event) {
        this.event = event;
    }

    public OnMapEvent(Poi poi) {
        this.poi = poi;
    }

    public OnMapEvent(Offer offer) {
        this.offer = offer;
    }

    public OnMapEvent(Promo promo) {
        this.promo = promo;
    }

}

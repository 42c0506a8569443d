/*
 * Holds one of a User, Event or Poi, set by whichever constructor is called; the other two fields
 * stay null, so receivers tell the case by testing which field is set.
 */
package mobi.vallefen.callbacks;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.User;

public class OnMapEventItem {

    public User user;
    public Event event;
    public Poi poi;

    public OnMapEventItem(User user) {
        this.user = user;
    }

    public OnMapEventItem(Event event) {
        this.event = event;
    }

    public OnMapEventItem(Poi poi) {
        this.poi = poi;
    }

}

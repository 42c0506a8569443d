/*
 * Carries one favourite target chosen by constructor: a User, Event or Poi with an Integer
 * position, or a map Feature with a userFav flag.
 */
package mobi.vallefen.callbacks;

import com.mapbox.geojson.Feature;

import mobi.vallefen.models.objects.Event;
import mobi.vallefen.models.objects.Poi;
import mobi.vallefen.models.objects.User;

public class FavouriteCallback {

    public User user;
    public Event event;
    public Poi poi;
    public Feature userFeature;
    /**
     * Only the Feature constructor sets this; every other form leaves it false.
     */
    public boolean userFav;
    /**
     * Null for the Feature form; set, possibly to null, by the User, Event and Poi forms.
     */
    public Integer position;

    public FavouriteCallback(User user, Integer position) {
        this.user = user;
        this.position = position;
    }

    public FavouriteCallback(Feature userFeature, boolean userFav) {
        this.userFeature = userFeature;
        this.userFav = userFav;
    }

    public FavouriteCallback(Event event, Integer position) {
        this.event = event;
        this.position = position;
    }

    public FavouriteCallback(Poi poi, Integer position) {
        this.poi = poi;
        this.position = position;
    }
}

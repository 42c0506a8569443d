/*
 * Describes an event listing. Gson fills the annotated fields, while the RMEvent constructor
 * rebuilds an event from a stored record and leaves description and url null. That constructor
 * also measures the distance from the current position held by the Sailing singleton, so the
 * result depends on when it is called.
 */
package mobi.vallefen.models.objects;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.Date;

import mobi.vallefen.models.realmObjects.RMEvent;

public class Event {
    @SerializedName("id")
    public Integer id;

    public transient Date start, end;

    @SerializedName("name")
    public String name;

    @SerializedName("place")
    public String place;

    @SerializedName("distanceRounded")
    public Integer distanceRounded;

    @SerializedName("description")
    public String description;

    @SerializedName("url")
    public String url;

    @SerializedName("image")
    public String image;

    @SerializedName("phone")
    public String phone;

    public transient Float distance;

    public transient Point location;

    @SerializedName("fav")
    public Boolean fav;

    public Event() {
    }

    public Event(RMEvent rmEvent) {
        id = rmEvent.realmGet$id();
        location = new GeometryFactory().createPoint(new Coordinate(rmEvent.realmGet$pointLongitude(), rmEvent.realmGet$pointLatitude()));
        if (Sailing.getInstance().currentLocation != null) {
            Location loc1 = new Location("");
            loc1.setLatitude(rmEvent.realmGet$pointLatitude());
            loc1.setLongitude(rmEvent.realmGet$pointLongitude());
            // Location.distanceTo returns meters, so dividing by 1000 gives kilometers: 2500 m
            // becomes 2.5. Without a current position, distance stays null.
            distance = Sailing.getInstance().currentLocation.distanceTo(loc1) / 1000;
        } else {
            distance = null;
        }
        start = rmEvent.realmGet$start();
        end = rmEvent.realmGet$end();

        // An empty stored name becomes null, so callers only have to check for null to detect a
        // missing name.
        if (!rmEvent.realmGet$name().equals("")) {
            name = rmEvent.realmGet$name();
        } else {
            name = null;
        }
        description = null;
        url = null;

        fav = rmEvent.realmGet$fav();
    }

    /**
     * Returns false for every Event.
     */
    public boolean isOffer() {
        return false;
    }
}

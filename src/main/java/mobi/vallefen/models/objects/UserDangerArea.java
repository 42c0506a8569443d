/*
 * Holds a danger area read by Gson, with a center given as longitude and latitude, a radius, an
 * approval state and counts of yes and no votes.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.Date;

public class UserDangerArea {
    @SerializedName("id")
    public int id;
    @SerializedName("idUser")
    public int idUser;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("radius")
    public int radius;
    @SerializedName("approved")
    public int approved;
    @SerializedName("yes")
    public int yes;
    @SerializedName("no")
    public int no;
    @SerializedName("me")
    public boolean me;
    @SerializedName("canVote")
    public boolean canVote;

    /**
     * These are transient, so Gson leaves them null. They hold the center as a JTS point, the add
     * date, and the area as both a JTS polygon and a Mapbox GeoJSON polygon.
     */
    public transient Point location;
    public transient Date addDate;
    public transient Polygon circle;
    public transient com.mapbox.geojson.Polygon circleMapBox;
}

/*
 * Describes a point of interest, either decoded by Gson or rebuilt from a stored RMPoi. Transient
 * fields hold data that Gson skips: the JTS location, the distance from the current position,
 * opening hours, port details, images, ratings and bitmaps. The RMPoi constructor fills only the
 * summary fields and leaves the rest null or at their defaults. The distance it computes depends
 * on the Sailing singleton's current position at the moment of construction.
 */
package mobi.vallefen.models.objects;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mobi.vallefen.models.realmObjects.RMPoi;

public class Poi {
    @SerializedName("id")
    public Integer id;

    @SerializedName("category")
    public Integer category;

    public transient Point location;

    public transient Float distance;

    @SerializedName("distanceRounded")
    public Integer distanceRounded;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("fav")
    public boolean fav;

    @SerializedName("hasHours")
    public Boolean hasHours;

    @SerializedName("opened")
    public Boolean opened;

    public transient Date premiumExpire;

    /**
     * A POI is premium only while premiumExpire is strictly after now; a null expiry means not
     * premium. The check reads the clock on each call, so the answer can change for the same
     * object.
     */
    public boolean premium() {
        Date currentDate = new Date();
        return premiumExpire != null && premiumExpire.getTime() > currentDate.getTime();
    }

    @SerializedName("address")
    public String address;

    @SerializedName("city")
    public String city;

    @SerializedName("postalCode")
    public String postalCode;

    @SerializedName("email")
    public String email;

    @SerializedName("phone1")
    public String phone1;

    @SerializedName("phone2")
    public String phone2;

    @SerializedName("url")
    public String url;

    @SerializedName("copyright")
    public String copyright;

    public transient String thumbnailUrl;

    @SerializedName("shortName")
    public String shortName;

    @SerializedName("isPhoto")
    public Boolean photo;

    public transient Bitmap bitmap;

    /**
     * These collections start empty, so they are never null on a new instance.
     */
    public transient Map<Integer, Integer[]> hours = new HashMap<>();

    public transient PoiPortDetails details;

    public transient ArrayList<PoiImages> poiImages = new ArrayList<>();

    public transient ArrayList<Bitmap> poiImagesBm = new ArrayList<>();

    public transient int rateSum;

    public transient int rateCount;

    public transient int rateUser;

    public transient int backgroundResourceId = 0;

    public transient HashMap<Integer, Bitmap> tmpImages = new HashMap<>();

    public Poi() {
    }

    public Poi(RMPoi rmPoi) {
        id = rmPoi.realmGet$id();
        category = rmPoi.realmGet$category();
        // JTS coordinates take x then y, so longitude is passed first.
        location = new GeometryFactory().createPoint(new Coordinate(rmPoi.realmGet$pointLongitude(), rmPoi.realmGet$pointLatitude()));
        if (Sailing.getInstance().currentLocation != null) {
            Location loc1 = new Location("");
            loc1.setLatitude(rmPoi.realmGet$pointLatitude());
            loc1.setLongitude(rmPoi.realmGet$pointLongitude());
            // distanceTo gives meters, and dividing by 1000 gives kilometers: 750 m becomes 0.75.
            // Without a current position, distance is null.
            distance = Sailing.getInstance().currentLocation.distanceTo(loc1) / 1000;
        } else {
            distance = null;
        }

        // An empty stored name becomes null.
        if (!rmPoi.realmGet$name().equals("")) {
            name = rmPoi.realmGet$name();
        }else{
            name = null;
        }
        description = null;

        fav = rmPoi.realmGet$fav();

        // Fields not held in RMPoi are set to null; phone1 is the only contact field copied from
        // the stored record.
        hasHours = null;
        opened = null;

        address = null;
        city = null;
        postalCode = null;
        email = null;
        phone1 = rmPoi.realmGet$phone();
        phone2 = null;
        url = null;

        photo = null;

        copyright = null;

        details = null;

        premiumExpire = rmPoi.realmGet$premiumExpire();
    }
}

/*
 * Holds one area sign, either decoded from JSON by Gson (id, type, value, description) or copied
 * from a stored RMAreaSign by the second constructor. Gson skips the transient fields, so only the
 * RMAreaSign constructor fills them: the raw WKB bytes and their parsed JTS geometry, an optional
 * point location with its coordinates, and the start and end dates.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Date;

import mobi.vallefen.models.realmObjects.RMAreaSign;

public class AreaSign {
    @SerializedName("id")
    public Integer id;

    @SerializedName("type")
    public Integer type;

    public transient Geometry area = null;

    public transient byte[] areaData = null;

    public transient Point location = null;

    public transient Date start, end;

    @SerializedName("value")
    public Integer value;

    @SerializedName("description")
    public String description;

    public transient Double latitude = 0.0, longitude = 0.0;

    public AreaSign() {
        start = null;
        end = null;
    }

    public AreaSign(RMAreaSign rmAreaSign) {
        start = null;
        end = null;
        id = rmAreaSign.realmGet$id();
        type = rmAreaSign.realmGet$type();

        // The raw WKB bytes are kept in areaData even when parsing fails below, so area can be
        // null while areaData is not.
        if (rmAreaSign.realmGet$area() != null) {
            areaData = rmAreaSign.realmGet$area();
            try {
                area = new WKBReader().read(rmAreaSign.realmGet$area());
            } catch (ParseException e) {
                e.printStackTrace();

                area = null;
            }
        } else {
            area = null;
            areaData = null;
        }

        // A location is built only when both coordinates are non-zero. A zero in either one means
        // no position, so the fields fall back to 0.0 and location stays null. JTS coordinates
        // take x first, so longitude is passed before latitude.
        if (rmAreaSign.realmGet$latitude() != 0 && rmAreaSign.realmGet$longitude() != 0) {
            latitude = rmAreaSign.realmGet$latitude();
            longitude = rmAreaSign.realmGet$longitude();
            location = new GeometryFactory().createPoint(new Coordinate(longitude, latitude));
        } else {
            location = null;
            latitude = 0.0;
            longitude = 0.0;
        }

        value = rmAreaSign.realmGet$value();
        description = rmAreaSign.realmGet$desc();

        start = rmAreaSign.realmGet$start();

        end = rmAreaSign.realmGet$end();
    }
}

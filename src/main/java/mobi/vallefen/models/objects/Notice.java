/*
 * Holds a notice decoded from JSON. Its time and location are transient and are set through
 * setTime and setLocation from strings, in which the text null marks an absent value.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import mobi.vallefen.helpers.Names;

public class Notice {
    @SerializedName("idNotice")
    public Integer id;

    @SerializedName("type")
    public Integer type;

    @SerializedName("seconds")
    public Integer seconds;

    public transient Date time;

    @SerializedName("idObject")
    public Integer idObject = null;

    public transient Point location;

    @SerializedName("url")
    public String url;

    @SerializedName("description")
    public String description;

    @SerializedName("tapped")
    public boolean tapped = false;

    @SerializedName("seen")
    public boolean seen = false;

    @SerializedName("forceTap")
    public boolean forceTap = false;

    @SerializedName("isAdmin")
    public boolean isAdmin = false;

    /**
     * Parses with SIMPLE_DATE_TIME_FORMAT after setting UTC on that shared format object itself,
     * so the format stays in UTC for later uses too. The text null leaves time unchanged rather
     * than clearing it, and a parse failure sets time to null. value must not be null.
     */
    public void setTime(String value) {
        DateFormat format = Names.SIMPLE_DATE_TIME_FORMAT;
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            if (!value.equals("null"))
                time = format.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
            time = null;
        }
    }

    /**
     * If either string is the text null, there is no location. Otherwise both strings are parsed
     * as doubles, with longitude as x; a non-numeric string throws NumberFormatException.
     */
    public void setLocation(String latitude, String longitude) {
        if (longitude.equals("null") || latitude.equals("null")) {
            location = null;
        } else {
            location = new GeometryFactory().createPoint(new Coordinate(Double.parseDouble(longitude), Double.parseDouble(latitude)));
        }
    }
}

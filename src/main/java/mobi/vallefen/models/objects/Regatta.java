/*
 * Holds a regatta whose id, name and description Gson reads, while location, dates, host and races
 * are transient and are filled by the caller through the setters. Dates are parsed as UTC, the
 * location becomes a JTS point with longitude as x, and the host comes from a second Gson pass
 * over its own JSON object.
 */
package mobi.vallefen.models.objects;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import mobi.vallefen.helpers.Names;

import org.json.JSONObject;

public class Regatta {
    @SerializedName("idRegatta")
    public Integer id;
    @SerializedName("name")
    public String name;
    @SerializedName("desc")
    public String description;
    public transient Point location;
    public transient Date start;
    public transient Date end;
    public transient RegattaHost host = null;
    public transient ArrayList<RegattaRace> races = new ArrayList<>();

    /**
     * Sets UTC on the shared format object from Names, and that zone stays set for every later
     * user of the object. A "null" string leaves that date unchanged, but any parse failure clears
     * both start and end, even one already parsed in the same call.
     */
    public void setDates(String sStart, String sEnd){
        DateFormat SDF = Names.SIMPLE_DATE_TIME_FORMAT;
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (!sStart.equals("null")) {
                this.start = SDF.parse(sStart);
            }
            if (!sEnd.equals("null")) {
                this.end = SDF.parse(sEnd);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.start = null;
            this.end = null;
        }
    }

    /**
     * Longitude becomes x and latitude y, and either one equal to "null" clears the point.
     */
    public void setLocation(String lat, String lon){
        if(lon.equals("null") || lat.equals("null")){
            this.location = null;
        } else {
            GeometryFactory geometryFactory = new GeometryFactory();
            this.location = geometryFactory.createPoint(new Coordinate(Double.parseDouble(lon),Double.parseDouble(lat)));
        }
    }

    /**
     * Turns the org.json object back into text and lets Gson map it onto the host wire names of
     * RegattaHost.
     */
    public void setHost(JSONObject hostJson){
        this.host = new Gson().fromJson(String.valueOf(hostJson), RegattaHost.class);
    }


    /**
     * The races list is created empty with the object, so this stays false until the caller adds a
     * race.
     */
    public boolean hasRaces(){
        return this.races.size() > 0;
    }

    public boolean hasActiveRaces(Location location){
        return true;
    }
}

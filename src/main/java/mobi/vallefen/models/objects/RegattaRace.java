/*
 * Holds one race of a regatta. Gson reads id, name, distance and the joined, open and finished
 * flags, and the caller fills the transient dates and geometry through setters. setBuoys turns a
 * JSON array of buoys into course points, a line through them and finish points. canRace compares
 * the device location with the race start point and its radius. The parent regatta is kept in
 * info, parsed by Gson from its own JSON object.
 */
package mobi.vallefen.models.objects;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import mobi.vallefen.helpers.Names;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegattaRace {
    @SerializedName("idRace")
    public Integer id;
    @SerializedName("name")
    public String name;
    public transient Date start;
    public transient Point location;
    /**
     * Radius in meters for canRace, because it is compared with Location.distanceTo; the
     * constructor sets 5000.
     */
    public transient Integer locationRadius;
    public transient LineString trace;

    public transient ArrayList<Point> buoys;
    public transient ArrayList<LineString> finishLines;
    public transient ArrayList<Point> finishBuoys;

    @SerializedName("joined")
    public boolean joined;
    @SerializedName("open")
    public boolean open;
    @SerializedName("finished")
    public boolean finished;
    public Integer distance;
    public transient LineString myTrace;
    public transient Regatta info;

    /**
     * Gson uses a no-argument constructor when one exists, so these defaults also apply to parsed
     * races wherever the JSON lacks the field.
     */
    public RegattaRace(){
        this.location = null;
        this.locationRadius = 5000;
        this.open = false;
        this.finished = false;
        this.distance = null;
        this.myTrace = null;
    }

    /**
     * Sets UTC on the shared Names format before parsing, and the zone stays UTC for later users.
     * The string "null" leaves start unchanged, and a parse failure clears it.
     */
    public void setStartDate(String sDate) {
        DateFormat SDF = Names.SIMPLE_DATE_TIME_FORMAT;
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            if (!sDate.equals("null")) {
                this.start = SDF.parse(sDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.start = null;
        }
    }

    /**
     * Longitude becomes x and latitude y, and either one equal to "null" clears the start point.
     */
    public void setLocation(String lat, String lon){
        if(lon.equals("null") || lat.equals("null")){
            this.location = null;
        } else {
            GeometryFactory geometryFactory = new GeometryFactory();
            this.location = geometryFactory.createPoint(new Coordinate(Double.parseDouble(lon),Double.parseDouble(lat)));
        }
    }

    public void setRegatta(JSONObject regattaJson){
        this.info = new Gson().fromJson(String.valueOf(regattaJson), Regatta.class);
    }

    public void setLocationRadius(Integer radius){
        this.locationRadius = radius;
    }

    /**
     * Each call replaces buoys and finishBuoys with fresh lists, so earlier results are dropped.
     * Every element needs longitude and latitude as strings and an integer type. Type 1 goes to
     * buoys and into the trace, type 2 goes to finishBuoys, and any other type is read but kept
     * nowhere.
     */
    public void setBuoys(JSONArray buoysJson){
        this.buoys = new ArrayList<>();
        this.finishBuoys = new ArrayList<>();
        ArrayList<Coordinate> coords = new ArrayList<>();
        ArrayList<Point> points = new ArrayList<>();

        GeometryFactory geometryFactory = new GeometryFactory();

        // Course coordinates are collected in array order, so the trace runs through the type 1
        // buoys in the order the array lists them.
        for(int i = 0; i < buoysJson.length(); i++){
            try {
                JSONObject buoy = buoysJson.getJSONObject(i);
                String lon = buoy.getString("longitude");
                String lat = buoy.getString("latitude");
                Point point = geometryFactory.createPoint(new Coordinate(Double.parseDouble(lon),Double.parseDouble(lat)));
                int type = buoy.getInt("type");
                if(type == 1) {
                    this.buoys.add(point);
                    coords.add(point.getCoordinate());
                }
                if(type == 2){
                    this.finishBuoys.add(point);
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // With fewer than two type 1 buoys the trace is null and never an empty or one-point
        // LineString, which JTS would reject.
        if(coords.size() > 1) {
            this.trace = geometryFactory.createLineString(coords.toArray(new Coordinate[coords.size()]));
        }else {
            this.trace = null;
        }

        // finishLines is reset to an empty list here, and this method adds no lines to it.
        this.finishLines = new ArrayList<>();
    }

    /**
     * The stored point holds latitude in y and longitude in x, and these are copied into an
     * Android Location so that distanceTo gives meters. With the default radius 5000, a device
     * 4200 m away gives true, and one exactly 5000 m away gives false because the test is strictly
     * less than. With no start point the result is false.
     */
    public boolean canRace(Location mLocation){
        boolean canRace = false;

        if(this.location != null) {
            Location compareLocation = new Location("");
            compareLocation.setLatitude(this.location.getY());
            compareLocation.setLongitude(this.location.getX());
            if (compareLocation.distanceTo(mLocation) < this.locationRadius) {
                canRace = true;
            }
        }

        return canRace;
    }

    public void testRegatta() {
        this.id = 12;
        this.name = "Nazwa regat";
        this.start = new Date();
        this.location = null;
        this.locationRadius = 5000;
        this.trace = null;

        this.joined = false;
        this.open = true;
        this.finished = false;
        this.info = new Regatta();
        this.distance = 5000;
        this.myTrace = null;
    }
}

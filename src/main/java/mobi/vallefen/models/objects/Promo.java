/*
 * Holds one promotion read from JSON by Gson, with each wire name given by @SerializedName. The
 * location and the two dates are transient, so Gson skips them. The caller fills them afterwards
 * through setLocation, setDateFrom and setDateTo from raw strings, where the literal text "null"
 * means no value.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import mobi.vallefen.helpers.Names;

public class Promo {
    @SerializedName("idPromo")
    public Integer id;
    @SerializedName("idCategory")
    public Integer idCategory;
    @SerializedName("idPoi")
    public Integer idPoi;
    @SerializedName("cityName")
    public String cityName;
    @SerializedName("name")
    public String name;
    public transient Point location = null;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String desc;
    @SerializedName("phone")
    public String phone;
    @SerializedName("email")
    public String email;
    @SerializedName("url")
    public String url;
    @SerializedName("image")
    public String image;
    @SerializedName("logo")
    public String logo;
    @SerializedName("qr")
    public String qr;
    @SerializedName("discount")
    public Integer discount;
    @SerializedName("discountType")
    public Integer discountType;
    public transient Date dateFrom = null;
    public transient Date dateTo = null;
    @SerializedName("fav")
    public boolean fav;

    /**
     * Parses with the shared format object from Names and sets no time zone here, so the result
     * depends on the zone that object holds at the time; Regatta and RegattaRace set it to UTC.
     * The string "null" leaves dateFrom as it was, and a parse failure sets it to null.
     */
    public void setDateFrom(String sDate){
        DateFormat SDF = Names.SIMPLE_DATE_TIME_FORMAT;
        try {
            if (!sDate.equals("null")) {
                this.dateFrom = SDF.parse(sDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.dateFrom = null;
        }
    }

    /**
     * Follows the same rules as setDateFrom, applied to dateTo.
     */
    public void setDateTo(String sDate){
        DateFormat SDF = Names.SIMPLE_DATE_TIME_FORMAT;
        try {
            if (!sDate.equals("null")) {
                this.dateTo = SDF.parse(sDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            this.dateTo = null;
        }
    }

    /**
     * JTS coordinates take x first, so longitude goes in as x and latitude as y. Either argument
     * equal to "null" clears the point, and non-numeric text makes parseDouble throw
     * NumberFormatException, which is not caught here.
     */
    public void setLocation(String lat, String lon){
        if(lon.equals("null") || lat.equals("null")){
            this.location = null;
        } else {
            GeometryFactory geometryFactory = new GeometryFactory();
            this.location = geometryFactory.createPoint(new Coordinate(Double.parseDouble(lon),Double.parseDouble(lat)));
        }
    }

}

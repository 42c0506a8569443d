/*
 * Describes an offer decoded by Gson: its publisher, texts, contact details, type and discount.
 * location and the start and end dates are transient, so Gson neither reads nor writes them and
 * they have to be set in code.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Point;

import java.util.Date;

public class Offer {
    @SerializedName("idOffer")
    public int idOffer;

    @SerializedName("idUserPoi")
    public int idUserPoi;

    @SerializedName("userName")
    public String userName;

    @SerializedName("name")
    public String name;

    @SerializedName("shortContent")
    public String shortContent;

    @SerializedName("content")
    public String content;

    @SerializedName("url")
    public String url;

    @SerializedName("phone")
    public String phone;

    @SerializedName("email")
    public String email;

    @SerializedName("type")
    public int type;

    @SerializedName("discount")
    public int discount;

    @SerializedName("isPhoto")
    public boolean isPhoto;

    public transient Point location;

    /**
     * start and end stay null until they are set, meaning no date is known.
     */
    public transient Date start = null;
    public transient Date end = null;
}

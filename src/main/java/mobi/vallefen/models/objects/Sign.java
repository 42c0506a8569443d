/*
 * Holds a sign with an id, type, title and description, built either by Gson or from a stored
 * RMSign record.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Point;

import mobi.vallefen.models.realmObjects.RMSign;

public class Sign {
    @SerializedName("id")
    public Integer id;

    @SerializedName("type")
    public Integer type;

    @SerializedName("title")
    public String title;

    public byte[] pointData;

    public transient Point point;

    @SerializedName("description_plain")
    public String description;

    /**
     * Copies only id, type and the raw point bytes, leaving title, description and the transient
     * point null.
     */
    public Sign(RMSign rmSign){
        id = rmSign.realmGet$id();
        type = rmSign.realmGet$type();
        pointData = rmSign.realmGet$point();
    }
}

/*
 * Holds a user's report at a place, read by Gson. The transient location point is not read from
 * JSON and stays null unless set in code.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Point;

public class UserReport {
    @SerializedName("id")
    public int id;
    @SerializedName("idUser")
    public int idUser;
    @SerializedName("description")
    public String description;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("latitude")
    public Double latitude;

    public transient Point location;
}

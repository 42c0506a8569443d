/*
 * Holds a user's note at a place, read by Gson. The transient location point is not read from JSON
 * and stays null unless set in code.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.Point;

public class UserNote {
    @SerializedName("id")
    public int id;
    @SerializedName("idUser")
    public int idUser;
    @SerializedName("longitude")
    public Double longitude;
    @SerializedName("latitude")
    public Double latitude;
    @SerializedName("note")
    public String note;

    public transient Point location;
}

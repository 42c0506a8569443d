/*
 * Maps a user's boat as received in JSON: its id, name and boat type id.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class MyBoat {
    @SerializedName("idUserBoat")
    public Integer idUserBoat;

    @SerializedName("boatName")
    public String boatName;

    @SerializedName("idBoatType")
    public Integer idBoatType;
}

/*
 * Holds one user's statistics row read by Gson. maxSpeed, distance and avgSpeed are transient, so
 * Gson skips them, and they stay null until set in code.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

public class Stat {
    @SerializedName("idUser")
    public int idUser;
    @SerializedName("name")
    public String name;
    @SerializedName("idBoatType")
    public int boatType;
    @SerializedName("boatName")
    public String boatName;
    @SerializedName("isPhoto")
    public boolean isPhoto;
    public transient Double maxSpeed;
    @SerializedName("seconds")
    public int seconds;
    public transient Double distance;
    public transient Double avgSpeed;
    @SerializedName("pro")
    public Boolean pro;

    public Stat() {
    }
}

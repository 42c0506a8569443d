/*
 * Holds another user as read by Gson from the annotated names, with distance, location and trace
 * set afterwards through setters that convert raw values. setDistance and setSpeed scale integers
 * down, and setLocation and setTrace decode Base64 text into JTS geometries with WKBReader. The
 * class is Parcelable so a user can pass between Android components. The parcel carries only some
 * of the fields, in one fixed order that writeToParcel and the Parcel constructor share.
 */
package mobi.vallefen.models.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Date;

public class User implements Parcelable{
    @SerializedName("idUser")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("boatName")
    public String boatName;
    @SerializedName("idBoatType")
    public Integer idBoatType;
    /**
     * Transient, so Gson skips it. setDistance fills it, and null means no positive distance was
     * given.
     */
    public transient Float distance;
    @SerializedName("speed")
    public Float speed;
    @SerializedName("inWaterObject")
    public int idWaterObject;
    @SerializedName("waterObjectName")
    public String waterObject;
    @SerializedName("fav")
    public boolean fav;
    @SerializedName("isOnline")
    public Boolean isOnline;
    public transient Boolean inRegatta;
    @SerializedName("isPhoto")
    public Boolean photo;
    public transient Bitmap bitmap;
    @SerializedName("pro")
    public Boolean pro;

    public transient Point location;
    public transient LineString trace;

    /**
     * These four fields are neither transient nor annotated, so Gson maps them under their field
     * names. Both constructors start them at false or null.
     */
    public Boolean inEmergency;
    public Date locationTime;
    public Date emergencyTime;
    public Point emergencyLocation;
    public LineString emergencyTrail;


    /**
     * Reads values in exactly the order writeToParcel writes them, and changing one side without
     * the other shifts every later value. location, trace, bitmap, photo and the emergency fields
     * are not in the parcel, so they come back null, with inEmergency false.
     */
    public User(Parcel in) {
        inEmergency = inRegatta = false;
        this.locationTime = null;
        this.emergencyTime = null;
        this.emergencyLocation = null;
        this.emergencyTrail = null;

        this.id = in.readInt();
        this.name = in.readString();
        this.boatName = in.readString();

        this.idBoatType = in.readInt();
        this.distance = in.readFloat();
        this.speed = in.readFloat();
        this.idWaterObject = in.readInt();
        this.waterObject = in.readString();
        this.fav = in.readByte() != 0;
        this.isOnline = in.readByte() != 0;
        this.pro = in.readByte() != 0;
        this.inRegatta = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.boatName);
        dest.writeInt(this.idBoatType);
        // A null distance is written as 0, so after a round trip it comes back as 0 rather than
        // null.
        dest.writeFloat(this.distance != null ? this.distance : 0f);
        dest.writeFloat(this.speed);
        dest.writeInt(this.idWaterObject);
        dest.writeString(this.waterObject);
        dest.writeByte((byte) (this.fav ? 1 : 0));
        dest.writeByte((byte) (this.isOnline ? 1 : 0));
        dest.writeByte((byte) (this.pro ? 1 : 0));
        dest.writeByte((byte) (this.inRegatta ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public User(){
        inEmergency = inRegatta = false;
        this.locationTime = null;
        this.emergencyTime = null;
        this.emergencyLocation = null;
        this.emergencyTrail = null;
    }

    /**
     * Divides by 100, so 1234 becomes 12.34. Zero or a negative value stores null instead of a
     * number.
     */
    public void setDistance(int distance) {
        if(distance > 0)
            this.distance = (float) distance / 100f;
        else
            this.distance = null;
    }

    /**
     * Divides by 10, so 57 becomes 5.7, and unlike setDistance, zero is kept as 0.0.
     */
    public void setSpeed(int speed) {
        this.speed = (float) speed / 10f;
    }

    /**
     * Decodes the Base64 text first, then reads the bytes as WKB and casts the result to
     * LineString. An empty string, empty decoded bytes or unparsable WKB all leave trace null.
     */
    public void setTrace(String trace) {
        if(!trace.equals("")) {
            byte[] traceBytes = Base64.decode(trace, Base64.DEFAULT);
            if(traceBytes.length > 0) {
                try {
                    this.trace = (LineString) new WKBReader().read(traceBytes);
                } catch (ParseException e) {
                    e.printStackTrace();
                    this.trace = null;
                }
            }else
                this.trace = null;
        }else
            this.trace = null;
    }

    /**
     * Takes the same steps as setTrace, but casts the decoded geometry to Point.
     */
    public void setLocation(String location) {
        if(!location.equals("")) {
            byte[] locationBytes = Base64.decode(location, Base64.DEFAULT);
            if (locationBytes.length > 0) {
                try {
                    this.location = (Point) new WKBReader().read(locationBytes);
                } catch (ParseException e) {
                    e.printStackTrace();
                    this.location = null;
                }
            }else
                this.location = null;
        }else
            this.location = null;
    }
}

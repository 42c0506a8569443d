/*
 * Describes a crew member as received from JSON and lets it travel between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order: an int, a string, two booleans as bytes, an int, a boolean as a byte, then the bitmap.
 * Any change to one side must be mirrored in the other.
 */
package mobi.vallefen.models.objects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CrewUser implements Parcelable {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("isOnline")
    public boolean isOnline;

    @SerializedName("fav")
    public boolean fav;

    @SerializedName("uid")
    public int uid;

    @SerializedName("hasPhoto")
    public boolean hasPhoto;

    public Bitmap bitmap;

    public CrewUser() {
    }

    public CrewUser(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // Booleans travel as single bytes, 1 for true and 0 for false, so any non-zero byte reads
        // back as true.
        isOnline = in.readByte() != 0;
        fav = in.readByte() != 0;
        uid = in.readInt();
        hasPhoto = in.readByte() != 0;
        bitmap = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeByte((byte) (fav ? 1 : 0));
        dest.writeInt(uid);
        dest.writeByte((byte) (hasPhoto ? 1 : 0));
        dest.writeParcelable(bitmap, flags);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor above.
     */
    public static final Creator<CrewUser> CREATOR = new Creator<CrewUser>() {
        @Override
        public CrewUser createFromParcel(Parcel in) {
            return new CrewUser(in);
        }

        @Override
        public CrewUser[] newArray(int size) {
            return new CrewUser[size];
        }
    };
}

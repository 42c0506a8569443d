/*
 * Holds a notification in the form the app works with and converts it to and from RMNotification,
 * the stored form. toRM and fromRM copy the same ten fields, so a round trip keeps every value; a
 * field added here must be added to both methods.
 */
package mobi.vallefen.models.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import mobi.vallefen.models.realmObjects.RMNotification;

public class Notification {
    @SerializedName("idNotification")
    public int id = 0;

    @SerializedName("type")
    public int type = 0;

    @SerializedName("idObject")
    public int idObject = 0;

    public Date time = null;

    public Date trueTime = null;

    @SerializedName("clicked")
    public boolean clicked = false;

    @SerializedName("short")
    public String shortTxt = "";

    @SerializedName("modified")
    public boolean modified = false;

    @SerializedName("deleted")
    public boolean deleted = false;

    /**
     * synced starts false, so a newly built notification counts as not synced until it is set.
     */
    public boolean synced = false;

    /**
     * Creates a new RMNotification on each call and copies every field into it; nothing is looked
     * up or saved here.
     */
    public RMNotification toRM() {
        RMNotification rmNotification = new RMNotification();
        rmNotification.realmSet$id(id);
        rmNotification.realmSet$type(type);
        rmNotification.realmSet$idObject(idObject);
        rmNotification.realmSet$time(time);
        rmNotification.realmSet$trueTime(trueTime);
        rmNotification.realmSet$clicked(clicked);
        rmNotification.realmSet$shortTxt(shortTxt);
        rmNotification.realmSet$modified(modified);
        rmNotification.realmSet$deleted(deleted);
        rmNotification.realmSet$synced(synced);

        return rmNotification;
    }

    /**
     * Mirror of toRM: builds a fresh Notification and reads each stored field back into it.
     */
    public static Notification fromRM(RMNotification rmNotification) {
        Notification notification = new Notification();
        notification.id = rmNotification.realmGet$id();
        notification.type = rmNotification.realmGet$type();
        notification.idObject = rmNotification.realmGet$idObject();
        notification.time = rmNotification.realmGet$time();
        notification.trueTime = rmNotification.realmGet$trueTime();
        notification.clicked = rmNotification.realmGet$clicked();
        notification.shortTxt = rmNotification.realmGet$shortTxt();
        notification.modified = rmNotification.realmGet$modified();
        notification.deleted = rmNotification.realmGet$deleted();
        notification.synced = rmNotification.realmGet$synced();

        return notification;
    }
}

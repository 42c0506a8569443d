/*
 * Records one emergency call in Realm, keyed by a local UUID string so a row can be made before
 * any server id exists. The constructor stamps the current time, sets an end time 30 minutes ahead
 * and marks the row as not synced. Accessors pass each field through without checking it.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RMEmergencyCall extends RealmObject {
    @PrimaryKey
    @Index
    public String lid;
    @Index
    public Integer id;
    public Double latitude;
    public Double longitude;
    @Index
    public Date time;
    public Date endTime;
    @Index
    public Boolean synced;

    public RMEmergencyCall() {
        this.lid = UUID.randomUUID().toString();
        this.latitude = 0D;
        this.longitude = 0D;
        // time and endTime each read the clock on their own, so endTime can be a few milliseconds
        // more than exactly 30 minutes after time.
        this.time = new Date();
        this.endTime = setEndTime();
        this.synced = false;
    }

    /**
     * Despite its name, this only returns a value and does not assign one. It gives the current
     * clock time plus 30*60 = 1800 seconds, so a call at 12:00:00 returns 12:30:00.
     */
    public Date setEndTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.SECOND, 30*60);
        return cal.getTime();
    }

    public String realmGet$lid() {
        return lid;
    }

    public Integer realmGet$id() {
        return id;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    public Double realmGet$latitude() {
        return latitude;
    }

    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double realmGet$longitude() {
        return longitude;
    }

    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date realmGet$time() {
        return time;
    }

    public void realmSet$time(Date time) {
        this.time = time;
    }

    public Date realmGet$endTime() {
        return endTime;
    }

    public void realmSet$endTime(Date endTime) {
        this.endTime = endTime;
    }

    public void realmSet$synced(Boolean synced) {
        this.synced = synced;
    }
}

/*
 * Keeps location fixes in Realm, linked by an indexed lid that starts null. With no primary key,
 * many fixes can share one lid. toJson turns a fix into a small JSON object that gives its age
 * rather than its timestamp, so the result depends on when it is called. The row starts at
 * coordinates 0,0, with the current time, not synced.
 */
package mobi.vallefen.models.realmObjects;

import com.google.gson.Gson;

import io.realm.RealmObject;
import io.realm.annotations.Index;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RMEmergencyLocations extends RealmObject {
    @Index
    public String lid;
    public Double latitude;
    public Double longitude;
    @Index
    public Date time;
    @Index
    public Boolean synced;

    public RMEmergencyLocations() {
        this.lid = null;
        this.latitude = 0D;
        this.longitude = 0D;
        this.time = new Date();
        this.synced = false;
    }

    /**
     * The key order in the output is not fixed because it comes from a HashMap. If time is null,
     * this throws NullPointerException.
     */
    public String toJson() {
        Map<String, Object> json = new HashMap<>();
        json.put("lat", this.latitude);
        json.put("lon", this.longitude);
        // Both times are cut to whole seconds before subtracting. A fix taken 95.4 s ago therefore
        // gives "s" as 95 or 96, depending on where the millisecond parts fall.
        Long secs = new Date().getTime()/1000;
        Long timeSecs = this.time.getTime()/1000;
        json.put("s", secs - timeSecs);
        return new Gson().toJson(json);
    }

    public void realmSet$lid(String lid) {
        this.lid = lid;
    }

    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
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
}

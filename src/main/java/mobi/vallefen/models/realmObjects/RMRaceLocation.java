/*
 * Realm model for one position fix that belongs to a race, with speed and time, plus a toJSON that
 * writes it as a short-keyed JSON string. The constructor defaults race to 0, the coordinates and
 * speed to 0.0, time to the creation moment and uuid to null.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMRaceLocationRealmProxyInterface;

import java.util.Date;

import mobi.vallefen.helpers.Names;

import org.json.JSONException;
import org.json.JSONObject;

public class RMRaceLocation extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMRaceLocationRealmProxyInterface {

    /**
     * Not part of the toJSON output and not a primary key, so several rows may share the same
     * value, including null.
     */
    public String uuid;
    public Integer race;
    public Double latitude;
    public Double longitude;
    /**
     * Indexed so that fixes can be queried or sorted by time.
     */
    @Index public Date time;
    public Double speed;

    public RMRaceLocation(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$uuid(null);
        this.realmSet$race(0);
        this.realmSet$latitude(0.0);
        this.realmSet$longitude(0.0);
        this.realmSet$time(new Date());
        this.realmSet$speed(0.0);
    }

    /**
     * Returns the JSON text with the keys r, lat, lon, spd and t, leaving uuid out. A
     * JSONException, such as one caused by a NaN speed, is only printed, and the method then
     * returns the string it started with.
     */
    public String toJSON(){
        String s = "";
        try {
            s = new JSONObject()
                    .put("r", realmGet$race())
                    .put("lat", realmGet$latitude())
                    .put("lon", realmGet$longitude())
                    .put("spd", realmGet$speed())
                    .put("t", Names.SIMPLE_DATE_TIME_FORMAT.format(realmGet$time()))
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    @Override
    public String realmGet$uuid() {
        return uuid;
    }

    @Override
    public void realmSet$uuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Integer realmGet$race() {
        return race;
    }

    @Override
    public void realmSet$race(Integer race) {
        this.race = race;
    }

    @Override
    public Double realmGet$latitude() {
        return latitude;
    }

    @Override
    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public Double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    @Override
    public Date realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$time(Date time) {
        this.time = time;
    }

    @Override
    public Double realmGet$speed() {
        return speed;
    }

    @Override
    public void realmSet$speed(Double speed) {
        this.speed = speed;
    }
}

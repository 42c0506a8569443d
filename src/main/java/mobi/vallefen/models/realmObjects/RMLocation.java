/*
 * Realm model for one recorded position fix with speed, time and a water object id, and toJSON
 * turns it into a compact JSON string with short keys. The constructor gives every field a
 * non-null default, with the time set to the moment of creation.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMLocationRealmProxyInterface;

import java.util.Date;

import mobi.vallefen.helpers.Names;

import org.json.JSONException;
import org.json.JSONObject;

public class RMLocation extends RealmObject implements mobi_vallefen_models_realmObjects_RMLocationRealmProxyInterface {

    public Double latitude;
    public Double longitude;
    public Double speed;
    /**
     * Indexed so queries that filter or sort fixes by time can use the index.
     */
    @Index public Date time;

    public Integer idWaterObject;

    public RMLocation(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$latitude(0.0);
        this.realmSet$longitude(0.0);
        this.realmSet$time(new Date());
        this.realmSet$speed(0.0);
        this.realmSet$idWaterObject(0);
    }

    /**
     * Builds a JSON object with the keys lat, lon, spd, t and idwo and returns its text. If any
     * put throws JSONException, for example on a NaN or infinite coordinate, the stack trace is
     * printed and the initial empty string is returned instead.
     */
    public String toJSON(){
        String s = "";
        try {
            s = new JSONObject()
                    .put("lat", realmGet$latitude())
                    .put("lon", realmGet$longitude())
                    .put("spd", realmGet$speed())
                    .put("t", Names.SIMPLE_DATE_TIME_FORMAT.format(realmGet$time()))
                    .put("idwo", realmGet$idWaterObject())
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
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
    public Double realmGet$speed() {
        return speed;
    }

    @Override
    public void realmSet$speed(Double speed) {
        this.speed = speed;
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
    public Integer realmGet$idWaterObject() {
        return idWaterObject;
    }

    @Override
    public void realmSet$idWaterObject(Integer idWaterObject) {
        this.idWaterObject = idWaterObject;
    }
}

/*
 * Realm model for a sign keyed by an integer id, with an indexed type, a raw byte array point and
 * a separate latitude and longitude pair.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMSignRealmProxyInterface;

public class RMSign extends RealmObject implements mobi_vallefen_models_realmObjects_RMSignRealmProxyInterface {
    /**
     * Primary key that defaults to 0; give every sign a distinct id before storing it.
     */
    @PrimaryKey @Index public Integer id;
    /**
     * Indexed, so queries that filter signs by type can use the index.
     */
    @Index public Integer type;
    /**
     * Binary field that is not parsed here. It starts null, and nothing in this class keeps it
     * consistent with pointLatitude and pointLongitude.
     */
    public byte[] point;
    public Double pointLatitude;
    public Double pointLongitude;

    public RMSign(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id(0);
        this.realmSet$type(0);
        this.realmSet$point(null);
        this.realmSet$pointLatitude(0.0);
        this.realmSet$pointLongitude(0.0);
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public Integer realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(Integer type) {
        this.type = type;
    }

    @Override
    public byte[] realmGet$point() {
        return point;
    }

    @Override
    public void realmSet$point(byte[] point) {
        this.point = point;
    }

    @Override
    public Double realmGet$pointLatitude() {
        return pointLatitude;
    }

    @Override
    public void realmSet$pointLatitude(Double pointLatitude) {
        this.pointLatitude = pointLatitude;
    }

    @Override
    public Double realmGet$pointLongitude() {
        return pointLongitude;
    }

    @Override
    public void realmSet$pointLongitude(Double pointLongitude) {
        this.pointLongitude = pointLongitude;
    }
}

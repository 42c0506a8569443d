/*
 * Realm model for a water object keyed by id, holding idOSM, a name, a binary area, a numeric
 * areaVal and an integer bounding box of minimum and maximum latitude and longitude. The four
 * bounds are indexed so that range queries on them can use the index.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMWaterObjectRealmProxyInterface;

public class RMWaterObject extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMWaterObjectRealmProxyInterface {

    /**
     * Primary key that starts at 0; each stored object needs a distinct id.
     */
    @PrimaryKey @Index public Integer id;
    public Integer idOSM;
    public String name;
    /**
     * Raw bytes, null by default; nothing in this class reads or validates them.
     */
    public byte[] area;
    /**
     * The four bounds are Integer rather than Double. All four default to 0, so an object whose
     * bounds were never set has a zero-size box at 0,0.
     */
    @Index public Integer maxLatitude;
    @Index public Integer maxLongitude;
    @Index public Integer minLatitude;
    @Index public Integer minLongitude;
    /**
     * Double value that defaults to 0.0 and is stored independently of the area bytes.
     */
    public Double areaVal;

    /**
     * Every field except area gets a non-null default, so after construction only area needs a
     * null check.
     */
    public RMWaterObject(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id(0);
        this.realmSet$idOSM(0);
        this.realmSet$name("");
        this.realmSet$area(null);
        this.realmSet$maxLatitude(0);
        this.realmSet$maxLongitude(0);
        this.realmSet$minLatitude(0);
        this.realmSet$minLongitude(0);
        this.realmSet$areaVal(0.0);
    }

    @Override
    public Double realmGet$areaVal() {
        return areaVal;
    }

    @Override
    public void realmSet$areaVal(Double areaVal) {
        this.areaVal = areaVal;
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
    public Integer realmGet$idOSM() {
        return idOSM;
    }

    @Override
    public void realmSet$idOSM(Integer idOSM) {
        this.idOSM = idOSM;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public byte[] realmGet$area() {
        return area;
    }

    @Override
    public void realmSet$area(byte[] area) {
        this.area = area;
    }

    @Override
    public Integer realmGet$maxLatitude() {
        return maxLatitude;
    }

    @Override
    public void realmSet$maxLatitude(Integer maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    @Override
    public Integer realmGet$maxLongitude() {
        return maxLongitude;
    }

    @Override
    public void realmSet$maxLongitude(Integer maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    @Override
    public Integer realmGet$minLatitude() {
        return minLatitude;
    }

    @Override
    public void realmSet$minLatitude(Integer minLatitude) {
        this.minLatitude = minLatitude;
    }

    @Override
    public Integer realmGet$minLongitude() {
        return minLongitude;
    }

    @Override
    public void realmSet$minLongitude(Integer minLongitude) {
        this.minLongitude = minLongitude;
    }
}

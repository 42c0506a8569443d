/*
 * Realm model for a located point with a category, a name, the fav flag, a phone and a
 * premiumExpire date, keyed by an integer id. The constructor sets id and category to 0 and the
 * coordinates to 0.0, and leaves name, phone and premiumExpire null.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMPoiRealmProxyInterface;

import java.util.Date;

public class RMPoi extends RealmObject implements mobi_vallefen_models_realmObjects_RMPoiRealmProxyInterface {
    /**
     * Primary key whose default 0 is shared by every new instance. Each object therefore needs its
     * own id before it is copied into a Realm; otherwise it clashes with the row already keyed 0,
     * or replaces that row on an upsert.
     */
    @PrimaryKey @Index public Integer id;
    public Double pointLatitude;
    public Double pointLongitude;
    /**
     * category and name are indexed for lookups. name may be null, so equality queries on it must
     * allow for missing names.
     */
    @Index public Integer category;
    @Index public String name;
    public boolean fav;
    public String phone;
    /**
     * Starts null, so callers comparing it with a date must handle that case.
     */
    public Date premiumExpire;

    public RMPoi(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id(0);
        this.realmSet$category(0);
        this.realmSet$pointLatitude(0d);
        this.realmSet$pointLongitude(0d);
        this.realmSet$name(null);
        this.realmSet$fav(false);
        this.realmSet$phone(null);
        this.realmSet$premiumExpire(null);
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

    @Override
    public Integer realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(Integer category) {
        this.category = category;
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
    public boolean realmGet$fav() {
        return fav;
    }

    @Override
    public void realmSet$fav(boolean fav) {
        this.fav = fav;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public Date realmGet$premiumExpire() {
        return premiumExpire;
    }

    @Override
    public void realmSet$premiumExpire(Date premiumExpire) {
        this.premiumExpire = premiumExpire;
    }
}

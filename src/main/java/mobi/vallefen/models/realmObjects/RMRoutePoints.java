/*
 * Realm model for one named point with coordinates and a line string, keyed by the integer lp.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMRoutePointsRealmProxyInterface;

public class RMRoutePoints extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMRoutePointsRealmProxyInterface {

    /**
     * Primary key that starts at 0, so each new point needs a distinct lp before it is stored, or
     * it runs into the row already using that value.
     */
    @PrimaryKey @Index public Integer lp;
    public Double latitude;
    public Double longitude;
    public String name;
    /**
     * Stored as plain text; nothing in this class checks its format.
     */
    public String line;

    public RMRoutePoints(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Numbers default to zero while name and line start null, so readers must allow for
        // missing text.
        this.realmSet$lp(0);
        this.realmSet$latitude(0.0);
        this.realmSet$longitude(0.0);
        this.realmSet$name(null);
        this.realmSet$line(null);
    }

    @Override
    public Integer realmGet$lp() {
        return lp;
    }

    @Override
    public void realmSet$lp(Integer lp) {
        this.lp = lp;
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$line() {
        return line;
    }

    @Override
    public void realmSet$line(String line) {
        this.line = line;
    }
}

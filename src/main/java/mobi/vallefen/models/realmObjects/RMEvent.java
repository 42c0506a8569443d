/*
 * Stores an event with one point location, an indexed name and an indexed date range in Realm,
 * keyed by id. fav is the only field with a setter, so it is the only value that local code
 * changes through an accessor. The other fields are read through realmGet$ accessors that return
 * them as stored.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RMEvent extends RealmObject {
    @PrimaryKey
    @Index
    public Integer id;
    public Double pointLatitude;
    public Double pointLongitude;
    @Index
    public String name;
    /**
     * A primitive boolean, unlike the boxed types on the other fields, so it is never null and
     * starts false.
     */
    public boolean fav;
    /**
     * Both dates start null, and nothing here checks that start comes before end.
     */
    @Index
    public Date start;
    @Index
    public Date end;

    public RMEvent() {
        this.id = 0;
        this.pointLatitude = 0D;
        this.pointLongitude = 0D;
        this.name = null;
        this.fav = false;
        this.start = null;
        this.end = null;
    }

    public Integer realmGet$id() {
        return id;
    }

    public Double realmGet$pointLatitude() {
        return pointLatitude;
    }

    public Double realmGet$pointLongitude() {
        return pointLongitude;
    }

    public String realmGet$name() {
        return name;
    }

    public boolean realmGet$fav() {
        return fav;
    }

    public void realmSet$fav(boolean fav) {
        this.fav = fav;
    }

    public Date realmGet$start() {
        return start;
    }

    public Date realmGet$end() {
        return end;
    }
}

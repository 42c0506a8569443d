/*
 * Stores a sign placed on the map in the Realm database, keyed by id and indexed by type and by
 * its start and end dates. The constructor sets the numbers to zero and leaves area, desc and both
 * dates null. The realmGet$ accessors return each field as stored. The four min and max bounds
 * have no accessor, so code reads those fields directly.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class RMAreaSign extends RealmObject {
    @PrimaryKey
    @Index
    public Integer id;
    @Index
    public Integer type;
    /**
     * Raw bytes stored as they are, with no parsing here. This is null until it is assigned.
     */
    public byte[] area;
    public Double latitude;
    public Double longitude;
    public Integer value;
    public String desc;
    /**
     * These bounds are Integers, while latitude and longitude are Doubles. Keep that difference in
     * mind when comparing the two.
     */
    public Integer maxLatitude;
    public Integer maxLongitude;
    public Integer minLatitude;
    public Integer minLongitude;
    /**
     * Stays null until it is set. A query on a date range will not match a row with null dates.
     */
    @Index
    public Date start;
    @Index
    public Date end;


    public RMAreaSign() {
        this.id = 0;
        this.type = 0;
        this.area = null;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.value = 0;
        this.desc = null;
        this.maxLatitude = 0;
        this.maxLongitude = 0;
        this.minLatitude = 0;
        this.minLongitude = 0;
        this.start = null;
        this.end = null;
    }

    public Integer realmGet$id() {
        return id;
    }

    public Integer realmGet$type() {
        return type;
    }

    public byte[] realmGet$area() {
        return area;
    }

    public Double realmGet$latitude() {
        return latitude;
    }

    public Double realmGet$longitude() {
        return longitude;
    }

    public Integer realmGet$value() {
        return value;
    }

    public String realmGet$desc() {
        return desc;
    }

    public Date realmGet$start() {
        return start;
    }

    public Date realmGet$end() {
        return end;
    }
}

/*
 * Stores a danger area as a type plus a byte blob, with indexed Integer bounds that queries can
 * filter on. getArea and getId return the same fields as realmGet$area and realmGet$id. The
 * constructor sets zero bounds and a null area, so an area created but never filled covers
 * nothing.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class RMDangerArea extends RealmObject {
    @PrimaryKey
    @Index
    public Integer id;
    @Index
    public Integer type;
    public byte[] area;
    @Index
    public Integer maxLatitude;
    @Index
    public Integer maxLongitude;
    /**
     * All four bounds are indexed so range queries on them stay cheap.
     */
    @Index
    public Integer minLatitude;
    @Index
    public Integer minLongitude;

    public RMDangerArea() {
        this.id = 0;
        this.type = 0;
        this.area = null;
        this.maxLatitude = 0;
        this.maxLongitude = 0;
        this.minLatitude = 0;
        this.minLongitude = 0;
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

    public byte[] getArea() {
        return area;
    }

    public Integer getId() {
        return id;
    }
}

/*
 * Holds a summary of one recorded trip in Realm: distance, average and maximum speed, start and
 * end, duration, paused time and the boat used. The row is keyed by a local UUID (lid), so it can
 * be stored before it has a server id. id starts at 0 and is kept apart from lid. closed and
 * synced both start false, and nothing here changes them on its own; only their setters do. Every
 * field has a realmGet$ and realmSet$ pair that passes the value through unchanged, with no check
 * of range or consistency.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

public class RMHistory extends RealmObject {
    @PrimaryKey
    @Index
    public String lid;
    @Index
    public Integer id;
    public Double distance;
    public Double avgSpeed;
    public Double maxSpeed;
    /**
     * start and end stay null until they are set, and nothing checks that end comes after start.
     */
    @Index
    public Date start;
    public Date end;
    /**
     * seconds and pausesSeconds are kept as separate counters. Nothing here adds one to the other
     * or checks one against the other.
     */
    public Integer seconds;
    public Integer pausesSeconds;
    public Integer boatType;
    public String boatName;
    /**
     * This starts false. Only realmSet$closed changes it.
     */
    public Boolean closed;
    /**
     * This is indexed so queries can find rows that are not yet synced. It starts false.
     */
    @Index
    public Boolean synced;

    public RMHistory() {
        this.lid = UUID.randomUUID().toString();
        this.id = 0;
        this.distance = 0D;
        this.avgSpeed = 0D;
        this.maxSpeed = 0D;
        this.start = null;
        this.end = null;
        this.seconds = 0;
        this.pausesSeconds = 0;
        this.boatType = 0;
        this.boatName = "";
        this.closed = false;
        this.synced = false;
    }

    public String realmGet$lid() {
        return lid;
    }

    public void realmSet$lid(String lid) {
        this.lid = lid;
    }

    public Integer realmGet$id() {
        return id;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    public Double realmGet$distance() {
        return distance;
    }

    public void realmSet$distance(Double distance) {
        this.distance = distance;
    }

    public Double realmGet$avgSpeed() {
        return avgSpeed;
    }

    public void realmSet$avgSpeed(Double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public Double realmGet$maxSpeed() {
        return maxSpeed;
    }

    public void realmSet$maxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Date realmGet$start() {
        return start;
    }

    public void realmSet$start(Date start) {
        this.start = start;
    }

    public Date realmGet$end() {
        return end;
    }

    public void realmSet$end(Date end) {
        this.end = end;
    }

    public Integer realmGet$seconds() {
        return seconds;
    }

    public void realmSet$seconds(Integer seconds) {
        this.seconds = seconds;
    }

    public Integer realmGet$pausesSeconds() {
        return pausesSeconds;
    }

    public void realmSet$pausesSeconds(Integer pausesSeconds) {
        this.pausesSeconds = pausesSeconds;
    }

    public Integer realmGet$boatType() {
        return boatType;
    }

    public void realmSet$boatType(Integer boatType) {
        this.boatType = boatType;
    }

    public String realmGet$boatName() {
        return boatName;
    }

    public void realmSet$boatName(String boatName) {
        this.boatName = boatName;
    }

    public Boolean realmGet$closed() {
        return closed;
    }

    public void realmSet$closed(Boolean closed) {
        this.closed = closed;
    }

    public Boolean realmGet$synced() {
        return synced;
    }

    public void realmSet$synced(Boolean synced) {
        this.synced = synced;
    }
}

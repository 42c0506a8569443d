/*
 * Stores one segment of a trip in Realm, linked to its parent RMHistory through the history field.
 * A segment holds its own distance, maximum speed, time span, duration, type and synced flag, with
 * its path stored as a string in line. lid gets a random UUID, but it is not a primary key and not
 * indexed. history and line start null, and the numbers start at zero. Every accessor passes its
 * value through unchanged.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;

import java.util.Date;
import java.util.UUID;

public class RMHistoryLine extends RealmObject {
    public String lid;
    /**
     * A Realm link that is null until realmSet$history is called. Code reading the parent must
     * handle null.
     */
    public RMHistory history;
    /**
     * Stored as an opaque string, and nothing here parses or checks it.
     */
    public String line;
    public Double distance;
    public Double maxSpeed;
    public Date start;
    public Date end;
    public Integer seconds;
    public Integer type;
    /**
     * Not indexed, unlike the synced flag on RMHistory. It starts false.
     */
    public Boolean synced;

    public RMHistoryLine() {
        this.lid = UUID.randomUUID().toString();
        this.history = null;
        this.line = null;
        this.distance = 0D;
        this.maxSpeed = 0D;
        this.start = null;
        this.end = null;
        this.seconds = 0;
        this.type = 0;
        this.synced = false;
    }

    public String realmGet$lid() {
        return lid;
    }

    public RMHistory realmGet$history() {
        return history;
    }

    public void realmSet$history(RMHistory history) {
        this.history = history;
    }

    public String realmGet$line() {
        return line;
    }

    public void realmSet$line(String line) {
        this.line = line;
    }

    public Double realmGet$distance() {
        return distance;
    }

    public void realmSet$distance(Double distance) {
        this.distance = distance;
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

    public Integer realmGet$type() {
        return type;
    }

    public void realmSet$type(Integer type) {
        this.type = type;
    }

    public Boolean realmGet$synced() {
        return synced;
    }

    public void realmSet$synced(Boolean synced) {
        this.synced = synced;
    }
}

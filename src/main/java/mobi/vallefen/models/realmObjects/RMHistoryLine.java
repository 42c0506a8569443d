package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;

import java.util.Date;
import java.util.UUID;

/**
 * Each line gets its own random lid but has no primary key. The history link starts null and must
 * be set before the line belongs to a trip.
 */
public class RMHistoryLine extends RealmObject {
    public String lid;
    public RMHistory history;
    public String line;
    public Double distance;
    public Double maxSpeed;
    public Date start;
    public Date end;
    public Integer seconds;
    public Integer type;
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
}

package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * Lid is the local primary key, made when the object is created. Id starts at 0, and synced marks
 * whether the record has been sent.
 */
public class RMHistory extends RealmObject {
    @PrimaryKey
    @Index
    public String lid;
    @Index
    public Integer id;
    public Double distance;
    public Double avgSpeed;
    public Double maxSpeed;
    @Index
    public Date start;
    public Date end;
    public Integer seconds;
    public Integer pausesSeconds;
    /**
     * The boat type matches RMBoatSpeeds.boatType.
     */
    public Integer boatType;
    public String boatName;
    public Boolean closed;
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

}

/*
 * Holds one speed per boat type in Realm. boatType is the primary key, so saving a second row with
 * the same type replaces the first rather than adding to it. New rows start with type 0 and speed
 * 0.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class RMBoatSpeeds extends RealmObject {
    @PrimaryKey
    @Index
    public Integer boatType;
    public Double speed;

    public RMBoatSpeeds() {
        this.boatType = 0;
        this.speed = 0D;
    }

    public void realmSet$boatType(Integer boatType) {
        this.boatType = boatType;
    }

    public Double realmGet$speed() {
        return speed;
    }

    public void realmSet$speed(Double speed) {
        this.speed = speed;
    }
}

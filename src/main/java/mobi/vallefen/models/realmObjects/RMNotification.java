/*
 * Realm model for a notification record holding an id, a type, a target object id, two timestamps,
 * a short text and several boolean state flags. Each new instance gets a random UUID string as its
 * primary key lid, so separately created instances do not collide on the key, while id starts at
 * 0. The constructor sets every field through its realmSet$ accessor and leaves both dates null.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMNotificationRealmProxyInterface;

import java.util.Date;
import java.util.UUID;

public class RMNotification extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMNotificationRealmProxyInterface {

    /**
     * Primary key, set to a fresh random UUID on each construction. Code that must match an
     * existing row has to set lid explicitly rather than rely on the default.
     */
    @PrimaryKey @Index public String lid;
    /**
     * Separate from lid and not declared unique, so many records can share the default 0.
     */
    @Index public int id;
    public int type;
    public int idObject;
    /**
     * Both time and trueTime start null, so readers must handle a missing date.
     */
    public Date time;
    public Date trueTime;
    public boolean clicked;
    public String shortTxt;
    /**
     * modified and deleted are indexed, unlike clicked and synced, so filters on these two flags
     * can use the index.
     */
    @Index public boolean modified;
    @Index public boolean deleted;
    public boolean synced;

    public RMNotification(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // UUID.randomUUID yields a 36-character random string, which makes accidental key clashes
        // unlikely.
        this.realmSet$lid(UUID.randomUUID().toString());
        this.realmSet$id(0);
        this.realmSet$type(0);
        this.realmSet$idObject(0);
        this.realmSet$time(null);
        this.realmSet$trueTime(null);
        this.realmSet$clicked(false);
        this.realmSet$shortTxt("");
        this.realmSet$modified(false);
        this.realmSet$deleted(false);
        this.realmSet$synced(false);
    }

    @Override
    public String realmGet$lid() {
        return lid;
    }

    @Override
    public void realmSet$lid(String lid) {
        this.lid = lid;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    @Override
    public int realmGet$idObject() {
        return idObject;
    }

    @Override
    public void realmSet$idObject(int idObject) {
        this.idObject = idObject;
    }

    @Override
    public Date realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$time(Date time) {
        this.time = time;
    }

    @Override
    public boolean realmGet$clicked() {
        return clicked;
    }

    @Override
    public void realmSet$clicked(boolean clicked) {
        this.clicked = clicked;
    }

    @Override
    public String realmGet$shortTxt() {
        return shortTxt;
    }

    @Override
    public void realmSet$shortTxt(String shortTxt) {
        this.shortTxt = shortTxt;
    }

    @Override
    public boolean realmGet$modified() {
        return modified;
    }

    @Override
    public void realmSet$modified(boolean modified) {
        this.modified = modified;
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    @Override
    public void realmSet$deleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean realmGet$synced() {
        return synced;
    }

    @Override
    public void realmSet$synced(boolean synced) {
        this.synced = synced;
    }

    @Override
    public Date realmGet$trueTime() {
        return trueTime;
    }

    @Override
    public void realmSet$trueTime(Date trueTime) {
        this.trueTime = trueTime;
    }
}

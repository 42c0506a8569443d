/*
 * Realm model pairing a water object's numeric id and text with an RMHistory link. The constructor
 * fills in defaults through the realmSet$ accessors, so a managed proxy stores them as well.
 */
package mobi.vallefen.models.realmObjects;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.mobi_vallefen_models_realmObjects_RMHistoryWaterObjectRealmProxyInterface;

public class RMHistoryWaterObject extends RealmObject
        implements mobi_vallefen_models_realmObjects_RMHistoryWaterObjectRealmProxyInterface {

    public Integer idWaterObject;
    public String waterObject;

    /**
     * Starts null, so the link stays empty until a history is assigned.
     */
    public RMHistory history;

    public RMHistoryWaterObject(){
        // A proxy instance needs its Realm object context injected before the realmSet$ calls
        // below, because a proxy can route those calls into its managed storage.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$history(null);
        this.realmSet$idWaterObject(0);
        this.realmSet$waterObject("");
    }

    @Override
    public RMHistory realmGet$history() {
        return history;
    }

    @Override
    public void realmSet$history(RMHistory history) {
        this.history = history;
    }

    @Override
    public Integer realmGet$idWaterObject() {
        return idWaterObject;
    }

    @Override
    public void realmSet$idWaterObject(Integer idWaterObject) {
        this.idWaterObject = idWaterObject;
    }

    @Override
    public String realmGet$waterObject() {
        return waterObject;
    }

    @Override
    public void realmSet$waterObject(String waterObject) {
        this.waterObject = waterObject;
    }
}

/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMHistoryWaterObject: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import mobi.vallefen.models.realmObjects.RMHistory;

public interface mobi_vallefen_models_realmObjects_RMHistoryWaterObjectRealmProxyInterface {
    RMHistory realmGet$history();
    void realmSet$history(RMHistory history);
    Integer realmGet$idWaterObject();
    void realmSet$idWaterObject(Integer idWaterObject);
    String realmGet$waterObject();
    void realmSet$waterObject(String waterObject);
}

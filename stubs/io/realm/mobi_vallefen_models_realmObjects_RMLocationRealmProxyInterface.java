/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMLocation: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import java.util.Date;

public interface mobi_vallefen_models_realmObjects_RMLocationRealmProxyInterface {
    Double realmGet$latitude();
    void realmSet$latitude(Double latitude);
    Double realmGet$longitude();
    void realmSet$longitude(Double longitude);
    Double realmGet$speed();
    void realmSet$speed(Double speed);
    Date realmGet$time();
    void realmSet$time(Date time);
    Integer realmGet$idWaterObject();
    void realmSet$idWaterObject(Integer idWaterObject);
}

/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMRaceLocation: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import java.util.Date;

public interface mobi_vallefen_models_realmObjects_RMRaceLocationRealmProxyInterface {
    String realmGet$uuid();
    void realmSet$uuid(String uuid);
    Integer realmGet$race();
    void realmSet$race(Integer race);
    Double realmGet$latitude();
    void realmSet$latitude(Double latitude);
    Double realmGet$longitude();
    void realmSet$longitude(Double longitude);
    Date realmGet$time();
    void realmSet$time(Date time);
    Double realmGet$speed();
    void realmSet$speed(Double speed);
}

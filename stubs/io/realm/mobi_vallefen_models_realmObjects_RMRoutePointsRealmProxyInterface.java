/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMRoutePoints: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

public interface mobi_vallefen_models_realmObjects_RMRoutePointsRealmProxyInterface {
    Integer realmGet$lp();
    void realmSet$lp(Integer lp);
    Double realmGet$latitude();
    void realmSet$latitude(Double latitude);
    Double realmGet$longitude();
    void realmSet$longitude(Double longitude);
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$line();
    void realmSet$line(String line);
}

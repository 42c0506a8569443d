/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMSign: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

public interface mobi_vallefen_models_realmObjects_RMSignRealmProxyInterface {
    Integer realmGet$id();
    void realmSet$id(Integer id);
    Integer realmGet$type();
    void realmSet$type(Integer type);
    byte[] realmGet$point();
    void realmSet$point(byte[] point);
    Double realmGet$pointLatitude();
    void realmSet$pointLatitude(Double pointLatitude);
    Double realmGet$pointLongitude();
    void realmSet$pointLongitude(Double pointLongitude);
}

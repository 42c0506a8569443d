/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMWaterObject: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

public interface mobi_vallefen_models_realmObjects_RMWaterObjectRealmProxyInterface {
    Double realmGet$areaVal();
    void realmSet$areaVal(Double areaVal);
    Integer realmGet$id();
    void realmSet$id(Integer id);
    Integer realmGet$idOSM();
    void realmSet$idOSM(Integer idOSM);
    String realmGet$name();
    void realmSet$name(String name);
    byte[] realmGet$area();
    void realmSet$area(byte[] area);
    Integer realmGet$maxLatitude();
    void realmSet$maxLatitude(Integer maxLatitude);
    Integer realmGet$maxLongitude();
    void realmSet$maxLongitude(Integer maxLongitude);
    Integer realmGet$minLatitude();
    void realmSet$minLatitude(Integer minLatitude);
    Integer realmGet$minLongitude();
    void realmSet$minLongitude(Integer minLongitude);
}

/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMPoi: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import java.util.Date;

public interface mobi_vallefen_models_realmObjects_RMPoiRealmProxyInterface {
    Integer realmGet$id();
    void realmSet$id(Integer id);
    Double realmGet$pointLatitude();
    void realmSet$pointLatitude(Double pointLatitude);
    Double realmGet$pointLongitude();
    void realmSet$pointLongitude(Double pointLongitude);
    Integer realmGet$category();
    void realmSet$category(Integer category);
    String realmGet$name();
    void realmSet$name(String name);
    boolean realmGet$fav();
    void realmSet$fav(boolean fav);
    String realmGet$phone();
    void realmSet$phone(String phone);
    Date realmGet$premiumExpire();
    void realmSet$premiumExpire(Date premiumExpire);
}

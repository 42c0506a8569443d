/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMNotification: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import java.util.Date;

public interface mobi_vallefen_models_realmObjects_RMNotificationRealmProxyInterface {
    String realmGet$lid();
    void realmSet$lid(String lid);
    int realmGet$id();
    void realmSet$id(int id);
    int realmGet$type();
    void realmSet$type(int type);
    int realmGet$idObject();
    void realmSet$idObject(int idObject);
    Date realmGet$time();
    void realmSet$time(Date time);
    boolean realmGet$clicked();
    void realmSet$clicked(boolean clicked);
    String realmGet$shortTxt();
    void realmSet$shortTxt(String shortTxt);
    boolean realmGet$modified();
    void realmSet$modified(boolean modified);
    boolean realmGet$deleted();
    void realmSet$deleted(boolean deleted);
    boolean realmGet$synced();
    void realmSet$synced(boolean synced);
    Date realmGet$trueTime();
    void realmSet$trueTime(Date trueTime);
}

/*
 * Stand-in for the accessor interface that Realm's annotation processor generates (only in
 * Android builds) for RMLocationTimes: the realmGet$/realmSet$ methods that the class implements.
 */
package io.realm;

import java.util.Date;

public interface mobi_vallefen_models_realmObjects_RMLocationTimesRealmProxyInterface {
    Date realmGet$start();
    void realmSet$start(Date start);
    Date realmGet$end();
    void realmSet$end(Date end);
    Boolean realmGet$isPause();
    void realmSet$isPause(Boolean pause);
    Boolean realmGet$syncing();
    void realmSet$syncing(Boolean syncing);
}

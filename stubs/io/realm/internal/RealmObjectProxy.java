/*
 * Stand-in for Realm's proxy interface (Realm's bytecode transformer, which makes proxies, runs
 * only in Android builds). The stand-in store keeps plain model objects, so no object is ever a
 * proxy and the models' "instanceof RealmObjectProxy" branches never run.
 */
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}

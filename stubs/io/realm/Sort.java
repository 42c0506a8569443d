/*
 * Stand-in for Realm's Sort (Realm runs only on Android): the order of RealmQuery/RealmResults.sort.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}

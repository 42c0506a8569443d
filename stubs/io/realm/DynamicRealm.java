/*
 * Stand-in for Realm's DynamicRealm (Realm runs only on Android): what a migration gets, here only
 * the store's editable schema.
 */
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}

/*
 * Stand-in for Realm's FieldAttribute (Realm runs only on Android): marks a field that a migration
 * adds to the schema.
 */
package io.realm;

public enum FieldAttribute {
    INDEXED,
    /**
     * Realm also defines REQUIRED.
     */
    PRIMARY_KEY
}

/*
 * Stand-in for Realm's RealmSchema (Realm runs only on Android). An in-memory store takes its
 * tables from the model classes and keeps nothing from an older version, so this only records the
 * classes that migrations create, and rejects a class created twice, as Realm does.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public synchronized RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }

    /** The class's schema, or null when it is not in the schema. */
    public synchronized RealmObjectSchema get(String className) {
        return classes.get(className);
    }
}

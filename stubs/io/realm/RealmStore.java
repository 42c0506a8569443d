/*
 * Stand-in for the database file behind Realm (Realm runs only on Android): the model objects of
 * one configuration name, kept in memory and shared by every Realm instance of the process.
 * Objects are stored by copying their public fields; links to other model objects are stored as
 * well (by primary key where there is one) and are cleared when the linked object is deleted.
 * A write transaction holds the store's lock, so writers on different threads take turns; a
 * cancelled transaction undoes its inserts, updates by primary key and deletes (field changes
 * made directly on managed objects stay).
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final RealmSchema schema = new RealmSchema();
    private volatile long schemaVersion;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, Table> tables = new HashMap<>();
    /** Steps that undo the open transaction's changes; only the lock holder uses it. */
    private List<Runnable> undo;

    private RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    static RealmStore open(RealmConfiguration config) {
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(config.name);
            if (store == null) {
                store = new RealmStore(config.schemaVersion);
                STORES.put(config.name, store);
            }
        }
        if (store.schemaVersion != config.schemaVersion) {
            store.upgrade(config);
        }
        return store;
    }

    private void upgrade(RealmConfiguration config) {
        begin();
        try {
            if (config.schemaVersion < schemaVersion) {
                throw new IllegalArgumentException("Schema version " + config.schemaVersion
                        + " is lower than the stored version " + schemaVersion);
            }
            if (config.schemaVersion > schemaVersion) {
                if (config.migration == null) {
                    // Realm throws RealmMigrationNeededException in this case; this stub throws
                    // IllegalStateException.
                    throw new IllegalStateException("Migration is required from schema version "
                            + schemaVersion + " to " + config.schemaVersion);
                }
                config.migration.migrate(new DynamicRealm(schema), schemaVersion, config.schemaVersion);
                schemaVersion = config.schemaVersion;
            }
        } finally {
            commit();
        }
    }

    void begin() {
        writeLock.lock();
        if (writeLock.getHoldCount() == 1) {
            undo = new ArrayList<>();
        }
    }

    void commit() {
        end(false);
    }

    void cancel() {
        end(true);
    }

    private void end(boolean rollBack) {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction");
        }
        if (writeLock.getHoldCount() == 1) {
            if (rollBack) {
                synchronized (this) {
                    for (int i = undo.size() - 1; i >= 0; i--) {
                        undo.get(i).run();
                    }
                }
            }
            undo = null;
        }
        writeLock.unlock();
    }

    private void log(Runnable step) {
        if (writeLock.isHeldByCurrentThread() && undo != null) {
            undo.add(step);
        }
    }

    /** The stored objects of a class, in insertion order, as a list of the caller's own. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> rows(Class<E> type) {
        Table table = tables.get(type);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table.rows);
    }

    /**
     * Stores a copy of an unmanaged object and returns it; an object already in this store is
     * returned as it is. With update, a stored object with the same primary key takes the values
     * instead; without, such an object is an error.
     */
    synchronized RealmObject put(RealmObject object, boolean update) {
        // Nothing checks for an open write transaction here, unlike Realm, which throws
        // IllegalStateException when objects are added outside one.
        if (object.store == this) {
            return object;
        }
        Table table = table(object.getClass());
        RealmObject row = table.key == null ? null : table.byKey.get(read(table.key, object));
        if (row != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(table.key, object));
        }
        boolean added = row == null;
        if (added) {
            row = table.create();
        } else {
            RealmObject updated = row;
            Object[] old = new Object[table.fields.size()];
            for (int i = 0; i < old.length; i++) {
                old[i] = read(table.fields.get(i), row);
            }
            log(() -> {
                for (int i = 0; i < old.length; i++) {
                    write(table.fields.get(i), updated, old[i]);
                }
            });
        }
        for (Field field : table.fields) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                value = put((RealmObject) value, update);
            }
            write(field, row, value);
        }
        if (added) {
            RealmObject inserted = row;
            table.attach(row);
            log(() -> table.detach(inserted));
        }
        return row;
    }

    /** Deletes the objects held here and clears every stored link to them. */
    synchronized void remove(Collection<? extends RealmObject> objects) {
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject object : objects) {
            if (object.store == this) {
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (Table table : tables.values()) {
            List<RealmObject> removed = new ArrayList<>();
            table.rows.removeIf(row -> gone.contains(row) && removed.add(row));
            for (RealmObject row : removed) {
                table.forget(row);
                log(() -> table.attach(row));
            }
            for (Field link : table.links) {
                for (RealmObject row : table.rows) {
                    Object target = read(link, row);
                    if (target != null && gone.contains(target)) {
                        write(link, row, null);
                        log(() -> write(link, row, target));
                    }
                }
            }
        }
    }

    private Table table(Class<?> type) {
        Table table = tables.get(type);
        if (table == null) {
            table = new Table(type);
            tables.put(type, table);
        }
        return table;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored objects of one model class, with its persisted fields and primary key. */
    private final class Table {
        final Class<?> type;
        final List<Field> fields = new ArrayList<>();
        final List<Field> links = new ArrayList<>();
        Field key;
        final List<RealmObject> rows = new ArrayList<>();
        final Map<Object, RealmObject> byKey = new HashMap<>();

        Table(Class<?> type) {
            this.type = type;
            // Only public fields are stored here; Realm persists private fields as well.
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                fields.add(field);
                if (RealmObject.class.isAssignableFrom(field.getType())) {
                    links.add(field);
                }
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    key = field;
                }
            }
        }

        RealmObject create() {
            try {
                return (RealmObject) type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }

        void attach(RealmObject row) {
            rows.add(row);
            if (key != null) {
                byKey.put(read(key, row), row);
            }
            row.store = RealmStore.this;
        }

        void detach(RealmObject row) {
            rows.remove(row);
            forget(row);
        }

        /** Drops the key entry and the store mark of a row already taken out of rows. */
        void forget(RealmObject row) {
            if (key != null) {
                byKey.remove(read(key, row));
            }
            row.store = null;
        }
    }
}

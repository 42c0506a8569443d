/*
 * Stand-in for Realm's RealmResults (Realm runs only on Android): the objects a query found, in
 * its order. The app reads each result right after its query, so the list is not updated later
 * as Realm's live results are; deleteAllFromRealm empties it.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmStore store;
    private final Class<E> type;
    private final List<E> rows;

    RealmResults(RealmStore store, Class<E> type, List<E> rows) {
        this.store = store;
        this.type = type;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(0);
    }

    public E last() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return rows.get(rows.size() - 1);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, type, rows);
    }

    /**
     * No write transaction is needed here, unlike Realm, which throws IllegalStateException
     * outside one.
     */
    public void deleteAllFromRealm() {
        store.remove(rows);
        rows.clear();
    }
}

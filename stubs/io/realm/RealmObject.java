/*
 * Stand-in for Realm's RealmObject (Realm runs only on Android). A model object is managed while an
 * in-memory store holds it; queries hand out those very objects, so their setters write to the
 * store, as a managed Realm object's do.
 */
package io.realm;

import java.util.Collections;

public abstract class RealmObject {
    /** The store holding this object; null while it is unmanaged or after it was deleted. */
    transient volatile RealmStore store;

    public final void deleteFromRealm() {
        RealmStore holder = store;
        if (holder == null) {
            throw new IllegalStateException("Object is not managed by Realm or was already deleted");
        }
        holder.remove(Collections.singletonList(this));
    }
}

/*
 * Stand-in for Realm Java's Realm (io.realm.Realm). The real library needs its native core and the
 * Gradle bytecode transformer, so it runs only on Android devices, not on the JVM host here. Each
 * instance works on the in-memory RealmStore of its configuration's name, which every instance of
 * that name in the process shares, as it would share the database file.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {
    /** Runs async transactions one after another, off the calling thread. */
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    /** Transactions this instance began and has not ended; close() cancels them. */
    private int transactions;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    /** Sets the default configuration (default name, schema version 0) unless one is set. */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before Realm.getDefaultInstance()");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Every call returns a new instance, whereas Realm hands back the thread's cached,
        // reference-counted instance.
        return new Realm(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz, null);
    }

    /** Waits while another thread writes, then starts this thread's write transaction. */
    public void beginTransaction() {
        store.begin();
        transactions++;
    }

    public void commitTransaction() {
        store.commit();
        if (transactions > 0) {
            transactions--;
        }
    }

    /** Cancels the write transactions this instance left open. */
    public void close() {
        // The instance stays usable after close, whereas a closed Realm throws an
        // IllegalStateException on further use.
        while (transactions > 0) {
            transactions--;
            store.cancel();
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        store.remove(store.rows(clazz));
    }

    /** Stores a copy of the object; a stored object with its primary key is an error. */
    public void insert(RealmObject object) {
        store.put(object, false);
    }

    /** Stores a copy of the object, or updates the stored object with its primary key. */
    public void insertOrUpdate(RealmObject object) {
        store.put(object, true);
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        for (RealmObject object : objects) {
            store.put(object, true);
        }
    }

    /**
     * Runs the transaction on a background thread with its own instance of this configuration.
     * onSuccess comes on this thread's Looper after the commit; if the transaction throws, it is
     * cancelled and logged, and onSuccess is not called.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess) {
        // Nothing is returned, so the caller cannot cancel the transaction, whereas Realm returns
        // a RealmAsyncTask for that.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async transactions need a thread with a Looper");
        }
        final Handler caller = new Handler(looper);
        ASYNC.execute(() -> {
            Realm realm = getInstance(configuration);
            try {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
            } catch (Throwable e) {
                Log.e("Realm", "Async transaction failed", e);
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) {
                caller.post(onSuccess::onSuccess);
            }
        });
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }
}

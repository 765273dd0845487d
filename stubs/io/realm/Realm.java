/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: a handle on the in-memory store
 * (Store) through which the app queries and writes its model objects. Objects are stored as given, by
 * reference.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    private static final ExecutorService ASYNC_TRANSACTIONS = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "realm-async-transactions");
        thread.setDaemon(true);
        return thread;
    });

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm() {
    }

    /** Nothing to set up: the store lives in memory. */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        // Returns a fresh instance on each call and never requires init first, unlike Realm, which
        // throws IllegalStateException before init and reuses a counted instance per thread.
        return new Realm();
    }

    /** Stops the change listeners registered through this instance. */
    @Override
    public void close() {
        // Unlike Realm, where a closed instance throws IllegalStateException on further use, this
        // instance keeps working after close.
        ChangeListeners.removeOwnedBy(this);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, () -> Store.rows(clazz));
    }

    public void insertOrUpdate(RealmModel object) {
        Store.insert(object);
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        objects.forEach(Store::insert);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        Store.deleteAll(clazz);
    }

    public void deleteAll() {
        Store.deleteAll();
    }

    public void beginTransaction() {
        Store.begin();
    }

    public void commitTransaction() {
        ChangeListeners.notifyCommit(Store.commit());
    }

    public void cancelTransaction() {
        Store.cancel();
    }

    public boolean isInTransaction() {
        return Store.inTransaction();
    }

    /** Commits when the transaction returns; cancels and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on a background thread, then the callback on this thread's Looper (or on the
     * background thread when this thread has none). A failure without onError is thrown there.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        // Realm refuses async transactions on a thread without a Looper with
        // IllegalStateException, while this stub accepts them.
        Looper looper = Looper.myLooper();
        ASYNC_TRANSACTIONS.execute(() -> {
            Runnable callback;
            try {
                new Realm().executeTransaction(transaction);
                callback = () -> {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                };
            } catch (Throwable e) {
                callback = () -> {
                    if (onError == null) {
                        throw new RuntimeException("Async transaction failed", e);
                    }
                    onError.onError(e);
                };
            }
            if (looper == null) {
                callback.run();
            } else {
                new Handler(looper).post(callback);
            }
        });
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        ChangeListeners.add(this, this, listener, null);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        ChangeListeners.remove(this, listener);
    }

    public void removeAllChangeListeners() {
        ChangeListeners.removeAll(this);
    }
}

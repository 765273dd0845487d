/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the live result of a query. It runs
 * its query again when read after a commit (and on every read inside a write transaction); iterating it
 * goes over the rows of the moment, so writes made in the loop do not disturb the loop.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> type;
    private final Supplier<List<E>> query;
    private volatile Snapshot<E> snapshot;

    /** The rows found after the given number of commits. */
    private record Snapshot<E>(long commitCount, List<E> rows) {
    }

    RealmResults(Realm realm, Class<E> type, Supplier<List<E>> query) {
        this.realm = realm;
        this.type = type;
        this.query = query;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(rows()).iterator();
    }

    /** A query over these results only. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, type, this::rows);
    }

    /** Must be called inside a write transaction; returns whether there was anything to delete. */
    public boolean deleteAllFromRealm() {
        List<E> current = rows();
        current.forEach(row -> Store.delete((RealmModel) row));
        return !current.isEmpty();
    }

    /** Called after each commit that wrote objects of this class, until the Realm is closed. */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        ChangeListeners.add(realm, this, listener, type);
    }

    /**
     * Reads the query again after a commit made on any thread and never checks the calling thread,
     * unlike Realm, which throws IllegalStateException when results are read from a thread other
     * than their Realm's.
     */
    private List<E> rows() {
        if (Store.inTransaction()) {
            return query.get();
        }
        long commitCount = Store.commitCount();
        Snapshot<E> current = snapshot;
        if (current == null || current.commitCount() != commitCount) {
            current = new Snapshot<>(commitCount, query.get());
            snapshot = current;
        }
        return current.rows();
    }
}

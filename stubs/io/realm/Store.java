/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the one in-memory store behind every
 * Realm instance. Each model class has a table of its objects by primary key. A write transaction holds
 * the write lock and works on copies of the tables it changes, which commit publishes, so threads outside
 * the transaction keep reading the last committed tables.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

final class Store {
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final AtomicLong commits = new AtomicLong();
    private static volatile Map<Class<?>, Map<Object, RealmModel>> committed = new HashMap<>();

    // Used only by the thread holding writeLock.
    private static Map<Class<?>, Map<Object, RealmModel>> working;
    private static final Set<Class<?>> changed = new HashSet<>();
    private static final List<RealmObject> deleted = new ArrayList<>();
    /** Objects that a later insert of the same primary key took the place of, and their successors. */
    private static final Map<RealmModel, RealmModel> replaced = new IdentityHashMap<>();

    private Store() {
    }

    static boolean inTransaction() {
        return writeLock.isHeldByCurrentThread();
    }

    /** Counts the commits, so that a reader can tell whether the committed tables have changed. */
    static long commitCount() {
        return commits.get();
    }

    /** Waits while another thread is in a write transaction, as Realm does. */
    static void begin() {
        if (inTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writeLock.lock();
        working = new HashMap<>(committed);
    }

    /** Publishes the transaction's tables and returns the classes it wrote. */
    static Set<Class<?>> commit() {
        checkInTransaction();
        committed = working;
        commits.incrementAndGet();
        Set<Class<?>> written = Set.copyOf(changed);
        end();
        return written;
    }

    /** Drops the transaction's tables; objects it deleted become valid again. */
    static void cancel() {
        checkInTransaction();
        deleted.forEach(object -> object.deletedFromRealm = false);
        end();
    }

    /** The stored objects of a class, as the current thread sees them. */
    @SuppressWarnings("unchecked")
    static <E> List<E> rows(Class<E> type) {
        Map<Object, RealmModel> table = (inTransaction() ? working : committed).get(type);
        return table == null ? List.of() : List.copyOf((Collection<E>) table.values());
    }

    /**
     * Stores the object in place of the one with the same primary key, and the objects it links to. As in
     * Realm, a key has one object: links to the object it replaced then lead to it.
     */
    static void insert(RealmModel object) {
        replaced.clear();
        insert(object, Collections.newSetFromMap(new IdentityHashMap<>()));
        if (!replaced.isEmpty()) {
            relinkAll(link -> replaced.containsKey(link) ? replaced.get(link) : link);
        }
    }

    static void delete(RealmModel object) {
        RealmModel stored = table(object.getClass()).remove(ModelFields.key(object));
        if (stored == null) {
            throw new IllegalStateException("The object is not stored in Realm, or was deleted already.");
        }
        markDeleted(List.of(stored, object));
        dropLinksToDeleted();
    }

    static void deleteAll(Class<?> type) {
        Map<Object, RealmModel> table = table(type);
        markDeleted(table.values());
        table.clear();
        dropLinksToDeleted();
    }

    /**
     * As Realm does, the stored objects lose their links to deleted objects (a link becomes null, a list
     * drops them), so that no later insert brings a deleted object back. A cancel does not restore them.
     */
    private static void dropLinksToDeleted() {
        relinkAll(link -> link instanceof RealmObject object && object.deletedFromRealm ? null : link);
    }

    private static void relinkAll(UnaryOperator<Object> current) {
        working.values().forEach(table -> table.values().forEach(object -> ModelFields.relink(object, current)));
    }

    static void deleteAll() {
        checkInTransaction();
        List.copyOf(working.keySet()).forEach(Store::deleteAll);
    }

    private static void insert(RealmModel object, Set<RealmModel> visited) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        if (visited.add(object)) {
            // Stores the very instance, not a copy as Realm does, so later changes to the object,
            // even outside a transaction, show in every read of this table.
            RealmModel previous = table(object.getClass()).put(ModelFields.key(object), object);
            if (previous != null && previous != object) {
                replaced.replaceAll((copy, latest) -> latest == previous ? object : latest);
                replaced.put(previous, object);
                replaced.remove(object);
            }
            ModelFields.links(object).forEach(link -> insert(link, visited));
        }
    }

    /** The transaction's own copy of the class's table, made when the transaction first writes it. */
    private static Map<Object, RealmModel> table(Class<?> type) {
        checkInTransaction();
        if (changed.add(type)) {
            working.put(type, new LinkedHashMap<>(working.getOrDefault(type, Map.of())));
        }
        return working.get(type);
    }

    private static void markDeleted(Collection<RealmModel> objects) {
        for (RealmModel object : objects) {
            if (object instanceof RealmObject realmObject) {
                realmObject.deletedFromRealm = true;
                deleted.add(realmObject);
            }
        }
    }

    private static void checkInTransaction() {
        if (!inTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a write transaction.");
        }
    }

    private static void end() {
        working = null;
        changed.clear();
        deleted.clear();
        writeLock.unlock();
    }
}

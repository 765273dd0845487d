/*
 * Stand-in for Cloud Firestore (Firebase), a Google service that can't be reached here: one
 * in-memory database per process. Documents are maps of fields kept by their path
 * ("conversations/c1/messages/m1"); writes are applied at once under one lock, and snapshot
 * listeners and task completions are delivered on the main looper, as Firestore does.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** Marks a field that a document does not have (a stored null is a value). */
    static final Object MISSING = new Object();

    enum Kind { SET, UPDATE, DELETE }

    /** One write of a batch, transaction or single call; data is already converted to stored values. */
    record Write(String path, Kind kind, Map<String, Object> data) {
    }

    final Object lock = new Object();
    /** Path to fields. A stored map is never changed afterwards: every write stores a new one. */
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {
    }

    /**
     * Needs no FirebaseApp; Firestore's getInstance() throws IllegalStateException when the
     * default FirebaseApp is not initialized.
     */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, path(null, collectionPath, false));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function at once under the lock; its writes are applied only if it returns normally. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        TResult result = null;
        Exception error = null;
        synchronized (lock) {
            Transaction transaction = new Transaction(this);
            try {
                result = updateFunction.apply(transaction);
                commit(transaction.writes());
            } catch (Exception e) {
                error = e;
            }
        }
        return deliver(result, error);
    }

    // ---- used by the other classes of this package ----

    String newId() {
        StringBuilder id = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** Checks and joins a path; a document path has an even number of segments, a collection path an odd one. */
    static String path(String parent, String relative, boolean document) {
        if (relative == null || relative.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        String full = parent == null ? relative : parent + "/" + relative;
        String[] segments = full.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + full + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection")
                    + " reference. " + (document ? "Document" : "Collection") + " references must have an "
                    + (document ? "even" : "odd") + " number of segments, but " + full + " has " + segments.length);
        }
        return full;
    }

    /** Checks a dotted field path ("lastMessage.seenStatus.uid"). */
    static String fieldPath(String field) {
        // Only empty segments are rejected here; Firestore also rejects dotted paths holding '~',
        // '*', '/', '[' or ']', which must be given through FieldPath.of().
        if (field == null || field.isEmpty() || field.startsWith(".") || field.endsWith(".") || field.contains("..")) {
            throw new IllegalArgumentException("Invalid field path (" + field + "). Paths must not be empty, "
                    + "begin with '.', end with '.', or contain '..'");
        }
        return field;
    }

    /** The value at a dotted field path, or MISSING. */
    static Object getField(Map<String, Object> data, String field) {
        Object value = data;
        for (String segment : field.split("\\.")) {
            if (!(value instanceof Map<?, ?> map) || !map.containsKey(segment)) {
                return MISSING;
            }
            value = map.get(segment);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void setField(Map<String, Object> data, String field, Object value) {
        String[] segments = field.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = map.get(segments[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                map.put(segments[i], child);
            }
            map = (Map<String, Object>) child;
        }
        map.put(segments[segments.length - 1], value);
    }

    /** The fields stored at a path, or null. */
    Map<String, Object> read(String path) {
        synchronized (lock) {
            return documents.get(path);
        }
    }

    /** The documents of a query, filtered, ordered, cut at the cursor and limited. */
    List<QueryDocumentSnapshot> run(Query query) {
        synchronized (lock) {
            String prefix = query.path + "/";
            List<QueryDocumentSnapshot> result = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
                String path = entry.getKey();
                if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0 && query.matches(entry.getValue())) {
                    result.add(new QueryDocumentSnapshot(new DocumentReference(this, path), entry.getValue()));
                }
            }
            result.sort(query::compare);
            if (query.startAfter != null) {
                result.removeIf(document -> query.compare(document, query.startAfter) <= 0);
            }
            if (query.limit >= 0 && result.size() > query.limit) {
                result = new ArrayList<>(result.subList(0, (int) query.limit));
            }
            return result;
        }
    }

    /** Applies writes together (or none of them, throwing), then tells the listeners they touch. */
    @SuppressWarnings("unchecked")
    void commit(List<Write> writes) throws FirebaseFirestoreException {
        // The whole batch is applied before the task is returned and no server step follows;
        // Firestore applies writes to its local cache at once but completes the write task only
        // when the backend acknowledges it.
        synchronized (lock) {
            Date now = new Date();
            Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
            for (Write write : writes) {
                Map<String, Object> current = staged.containsKey(write.path()) ? staged.get(write.path())
                        : documents.get(write.path());
                switch (write.kind()) {
                    case SET -> staged.put(write.path(), (Map<String, Object>) resolve(write.data(), now));
                    case DELETE -> staged.put(write.path(), null);
                    case UPDATE -> {
                        if (current == null) {
                            throw new FirebaseFirestoreException("No document to update: " + write.path(),
                                    FirebaseFirestoreException.Code.NOT_FOUND);
                        }
                        Map<String, Object> updated = (Map<String, Object>) resolve(current, now);
                        for (Map.Entry<String, Object> field : write.data().entrySet()) {
                            setField(updated, field.getKey(), resolve(field.getValue(), now));
                        }
                        staged.put(write.path(), updated);
                    }
                }
            }
            Set<String> changed = new TreeSet<>();
            for (Map.Entry<String, Map<String, Object>> entry : staged.entrySet()) {
                Map<String, Object> before = entry.getValue() == null ? documents.remove(entry.getKey())
                        : documents.put(entry.getKey(), entry.getValue());
                if (!Objects.equals(before, entry.getValue())) {
                    changed.add(entry.getKey());
                }
            }
            for (Watch watch : new ArrayList<>(watches)) {
                if (watch.touchedBy(changed)) {
                    watch.refresh();
                }
            }
        }
    }

    /** Commits writes and gives a task completed on the main looper. */
    Task<Void> write(List<Write> writes) {
        try {
            commit(writes);
            return deliver(null, null);
        } catch (FirebaseFirestoreException e) {
            return deliver(null, e);
        }
    }

    /** A fresh copy of a value to store, with server timestamps set to the commit time. */
    private static Object resolve(Object value, Date now) {
        // A server timestamp becomes the commit time at once and is stored as a Date; Firestore
        // stores a Timestamp, and by default local snapshots read a pending server timestamp as
        // null until the backend sets it.
        if (value instanceof FieldValue) {
            return new Date(now.getTime());
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put((String) key, resolve(child, now)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(child -> copy.add(resolve(child, now)));
            return copy;
        }
        return value instanceof Date date ? new Date(date.getTime()) : value;
    }

    ListenerRegistration watch(DocumentReference document, Query query, EventListener<?> listener) {
        synchronized (lock) {
            Watch watch = new Watch(document, query, listener);
            watches.add(watch);
            watch.refresh();
            return watch;
        }
    }

    static <T> Task<T> deliver(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        onMain(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    /** Posts to the main looper; without one (a plain JVM) the action runs at once. */
    static void onMain(Runnable action) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            action.run();
        } else {
            new Handler(main).post(action);
        }
    }

    /** A snapshot listener on one document or on one query. */
    private final class Watch implements ListenerRegistration {
        private final DocumentReference document;
        private final Query query;
        private final EventListener<?> listener;
        private volatile boolean removed;
        private boolean fired;
        private Map<String, Object> lastData;
        private List<QueryDocumentSnapshot> lastDocuments;

        Watch(DocumentReference document, Query query, EventListener<?> listener) {
            this.document = document;
            this.query = query;
            this.listener = listener;
        }

        boolean touchedBy(Set<String> paths) {
            for (String path : paths) {
                if (document != null ? path.equals(document.getPath())
                        : path.startsWith(query.path + "/") && path.indexOf('/', query.path.length() + 1) < 0) {
                    return true;
                }
            }
            return false;
        }

        /** Sends a snapshot when this is the first one or what the listener sees has changed. */
        @SuppressWarnings("unchecked")
        void refresh() {
            Object snapshot;
            if (document != null) {
                Map<String, Object> data = documents.get(document.getPath());
                if (fired && Objects.equals(data, lastData)) {
                    return;
                }
                lastData = data;
                snapshot = new DocumentSnapshot(document, data);
            } else {
                List<QueryDocumentSnapshot> current = run(query);
                List<DocumentChange> changes = DocumentChange.between(lastDocuments, current);
                if (fired && changes.isEmpty()) {
                    return;
                }
                lastDocuments = current;
                snapshot = new QuerySnapshot(query, current, changes);
            }
            fired = true;
            EventListener<Object> target = (EventListener<Object>) listener;
            onMain(() -> {
                if (!removed) {
                    target.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (lock) {
                watches.remove(this);
            }
        }
    }
}

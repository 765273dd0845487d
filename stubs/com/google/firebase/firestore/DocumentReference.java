/*
 * Stand-in for a Cloud Firestore document reference (Firebase, a Google service that can't be
 * reached here): reads, writes and listens to one document of the in-memory database.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.path(path, collectionPath, false));
    }

    public Task<DocumentSnapshot> get() {
        // Always reads the in-memory map; Firestore's get() asks the server first and falls back
        // to its cache when offline.
        return FirebaseFirestore.deliver(new DocumentSnapshot(this, firestore.read(path)), null);
    }

    /** Replaces the whole document with a map of fields or an object's properties. */
    public Task<Void> set(Object data) {
        // Only this form exists here; Firestore also has set(data, SetOptions) for merging, and an
        // update(field, value, moreFieldsAndValues...) overload.
        return firestore.write(List.of(setWrite(data)));
    }

    /** Changes the given fields (keys may be dotted paths); fails with NOT_FOUND if the document is missing. */
    public Task<Void> update(Map<String, Object> data) {
        return firestore.write(List.of(updateWrite(data)));
    }

    public Task<Void> delete() {
        return firestore.write(List.of(deleteWrite()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(this, null, listener);
    }

    FirebaseFirestore.Write setWrite(Object data) {
        return new FirebaseFirestore.Write(path, FirebaseFirestore.Kind.SET, CustomClassMapper.serializeDocument(data));
    }

    FirebaseFirestore.Write updateWrite(Map<String, Object> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        data.forEach((field, value) -> fields.put(FirebaseFirestore.fieldPath(field), CustomClassMapper.serialize(value)));
        return new FirebaseFirestore.Write(path, FirebaseFirestore.Kind.UPDATE, fields);
    }

    FirebaseFirestore.Write deleteWrite() {
        return new FirebaseFirestore.Write(path, FirebaseFirestore.Kind.DELETE, null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DocumentReference that && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}

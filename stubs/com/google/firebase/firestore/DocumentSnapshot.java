/*
 * Stand-in for a Cloud Firestore document snapshot (Firebase, a Google service that can't be
 * reached here): the fields of one document as they were when it was read, or a missing document.
 */
package com.google.firebase.firestore;

import java.util.Date;
import java.util.Map;

/**
 * No getMetadata() here; Firestore snapshots carry SnapshotMetadata with hasPendingWrites() and
 * isFromCache().
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public boolean exists() {
        return data != null;
    }

    /** A copy of all fields, or null when the document does not exist. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) CustomClassMapper.copy(data);
    }

    /** The value of a field (a dotted path reaches into maps), or null. */
    public Object get(String field) {
        // Stored dates come back as java.util.Date here; Firestore returns a
        // com.google.firebase.Timestamp from get() and getData(), and has getTimestamp().
        Object value = field(field);
        return value == FirebaseFirestore.MISSING ? null : CustomClassMapper.copy(value);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Long getLong(String field) {
        Number value = typed(field, Number.class);
        return value == null ? null : value.longValue();
    }

    public Date getDate(String field) {
        return typed(field, Date.class);
    }

    /** The document as an object of the given class (its properties filled from the fields), or null if missing. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : CustomClassMapper.deserialize(data, valueType);
    }

    Map<String, Object> data() {
        return data;
    }

    /** The stored value at a field path, or FirebaseFirestore.MISSING. */
    Object field(String field) {
        return data == null ? FirebaseFirestore.MISSING
                : FirebaseFirestore.getField(data, FirebaseFirestore.fieldPath(field));
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}

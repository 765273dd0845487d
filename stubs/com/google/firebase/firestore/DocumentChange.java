/*
 * Stand-in for a Cloud Firestore document change (Firebase, a Google service that can't be
 * reached here): one document ADDED to, MODIFIED in or REMOVED from a query's results.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Firestore's DocumentChange also has getOldIndex() and getNewIndex(), which this class lacks.
 */
public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /** The document after the change; for REMOVED, as it was before. */
    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    /** Removals first (in the old order), then additions and modifications in the new order. */
    static List<DocumentChange> between(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> old = new LinkedHashMap<>();
        if (before != null) {
            before.forEach(document -> old.put(document.getReference().getPath(), document));
        }
        Map<String, QueryDocumentSnapshot> now = new LinkedHashMap<>();
        after.forEach(document -> now.put(document.getReference().getPath(), document));
        List<DocumentChange> changes = new ArrayList<>();
        old.forEach((path, document) -> {
            if (!now.containsKey(path)) {
                changes.add(new DocumentChange(Type.REMOVED, document));
            }
        });
        now.forEach((path, document) -> {
            QueryDocumentSnapshot previous = old.get(path);
            if (previous == null) {
                changes.add(new DocumentChange(Type.ADDED, document));
            } else if (!Objects.equals(previous.data(), document.data())) {
                changes.add(new DocumentChange(Type.MODIFIED, document));
            }
        });
        return changes;
    }
}

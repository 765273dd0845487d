/*
 * Stand-in for a Cloud Firestore query document snapshot (Firebase, a Google service that can't be
 * reached here): a document snapshot found by a query, so it always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}

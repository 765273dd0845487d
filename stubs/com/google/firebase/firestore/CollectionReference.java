/*
 * Stand-in for a Cloud Firestore collection reference (Firebase, a Google service that can't be
 * reached here): a query over all documents of one collection, and the way to name its documents.
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /** A document with a new random id (nothing is written). */
    public DocumentReference document() {
        return new DocumentReference(firestore, path + "/" + firestore.newId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, FirebaseFirestore.path(path, documentPath, true));
    }
}

/*
 * Stand-in for Cloud Firestore field values (Firebase, a Google service that can't be reached
 * here): serverTimestamp() is a placeholder that becomes the commit time (a java.util.Date) when
 * the write is applied.
 */
package com.google.firebase.firestore;

public abstract class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
    };

    FieldValue() {
    }

    /**
     * Firestore also offers delete(), increment(), arrayUnion() and arrayRemove(), which are
     * absent here.
     */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}

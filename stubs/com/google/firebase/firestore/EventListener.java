/*
 * Stand-in for the Cloud Firestore snapshot listener interface (Firebase, a Google service that
 * can't be reached here). Called on the main looper; the stand-in never reports an error.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    /**
     * Firestore calls this with a null value and a non-null error when a listen fails.
     */
    void onEvent(T value, FirebaseFirestoreException error);
}

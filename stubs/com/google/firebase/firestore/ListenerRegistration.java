/*
 * Stand-in for a Cloud Firestore listener registration (Firebase, a Google service that can't be
 * reached here): remove() stops the listener, including snapshots already on their way.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}

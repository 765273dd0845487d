/*
 * Stand-in for Firebase's common exception type (Firebase is a Google service that can't be
 * reached here): the base of the Firestore, Auth and Storage exceptions.
 */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}

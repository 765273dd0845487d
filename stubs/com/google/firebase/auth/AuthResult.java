/*
 * Stand-in for the result of a Firebase Authentication sign-in (Firebase, a Google service that
 * can't be reached here): the user that is now signed in.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}

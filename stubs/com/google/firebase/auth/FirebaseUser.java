/*
 * Stand-in for a Firebase Authentication user (Firebase, a Google service that can't be reached
 * here): an account's fixed uid and its e-mail address.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}

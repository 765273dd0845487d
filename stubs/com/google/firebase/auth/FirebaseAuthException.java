/*
 * Stand-in for the Firebase Authentication exception (Firebase, a Google service that can't be
 * reached here): a failed sign-in or sign-up with its error code, e.g. ERROR_USER_NOT_FOUND,
 * ERROR_WRONG_PASSWORD, ERROR_EMAIL_ALREADY_IN_USE.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}

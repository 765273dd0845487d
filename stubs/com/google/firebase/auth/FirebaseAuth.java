/*
 * Stand-in for Firebase Authentication, a Google service that can't be reached here: e-mail and
 * password accounts kept in memory for the life of the process. Each account gets a random uid
 * when it is created and keeps it; signing in makes it the current user. Tasks complete on the
 * main looper, as Firebase's do.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private record Account(FirebaseUser user, String password) {
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) {
            return finish(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!account.password().equals(password)) {
            return finish(null, new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        currentUser = account.user();
        return finish(account.user(), null);
    }

    /**
     * Creates the account and signs it in; fails if the e-mail is taken or malformed, or the password
     * has fewer than 6 characters.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        String key = email.toLowerCase(Locale.ROOT);
        int at = key.indexOf('@');
        if (at <= 0 || at == key.length() - 1 || key.indexOf('@', at + 1) >= 0 || key.contains(" ")) {
            return finish(null, new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        }
        if (accounts.containsKey(key)) {
            return finish(null, new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        if (password.length() < 6) {
            return finish(null, new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), key);
        accounts.put(key, new Account(user, password));
        currentUser = user;
        return finish(user, null);
    }

    /**
     * Only clears the in-memory current user; Firebase's signOut also notifies its
     * AuthStateListeners, which this stub offers no way to add.
     */
    public synchronized void signOut() {
        currentUser = null;
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }

    /** A task completed on the main looper (at once on a plain JVM without one). */
    private static Task<AuthResult> finish(FirebaseUser user, Exception error) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        Runnable complete = () -> {
            if (error == null) {
                source.setResult(() -> user);
            } else {
                source.setException(error);
            }
        };
        Looper main = Looper.getMainLooper();
        if (main == null) {
            complete.run();
        } else {
            new Handler(main).post(complete);
        }
        return source.getTask();
    }
}

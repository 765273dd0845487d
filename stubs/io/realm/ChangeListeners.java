/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: the change listeners registered on
 * Realm instances and on query results. After each commit they are called on the Looper of the thread
 * that registered them, or at once on the committing thread when that thread had no Looper.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class ChangeListeners {
    /** A listener on a Realm (type null: every commit) or on results of one class (type: commits writing it). */
    private record Registration(Realm owner, Object subject, RealmChangeListener<Object> listener, Class<?> type,
            Looper looper) {
    }

    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private ChangeListeners() {
    }

    @SuppressWarnings("unchecked")
    static synchronized <T> void add(Realm owner, T subject, RealmChangeListener<T> listener, Class<?> type) {
        // A null listener is accepted here, unlike Realm, which throws IllegalArgumentException.
        if (registrations.stream().noneMatch(r -> r.subject == subject && r.listener == listener)) {
            registrations.add(new Registration(owner, subject, (RealmChangeListener<Object>) listener, type,
                    Looper.myLooper()));
        }
    }

    static void remove(Object subject, RealmChangeListener<?> listener) {
        registrations.removeIf(r -> r.subject == subject && r.listener == listener);
    }

    static void removeAll(Object subject) {
        registrations.removeIf(r -> r.subject == subject);
    }

    static void removeOwnedBy(Realm owner) {
        registrations.removeIf(r -> r.owner == owner);
    }

    static void notifyCommit(Set<Class<?>> written) {
        for (Registration registration : registrations) {
            // A results listener runs after every commit that writes its class, even when its
            // results did not change, while Realm calls it only when they changed.
            if (registration.type == null || written.contains(registration.type)) {
                if (registration.looper == null) {
                    registration.listener.onChange(registration.subject);
                } else {
                    new Handler(registration.looper).post(() -> {
                        // Not called when removed since the commit.
                        if (registrations.stream().anyMatch(r -> r == registration)) {
                            registration.listener.onChange(registration.subject);
                        }
                    });
                }
            }
        }
    }
}

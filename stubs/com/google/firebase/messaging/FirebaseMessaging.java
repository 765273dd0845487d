/*
 * Stand-in for Firebase Cloud Messaging, a Google service that can't be reached here: it gives this
 * installation a token and records the topics it is subscribed to. No message is ever delivered.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * The token here is a fresh random UUID for each process, while the Firebase Cloud Messaging
     * registration token persists across launches until it is deleted or rotated.
     */
    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to now (stand-in only: lets a test see the subscriptions). */
    public Set<String> getSubscribedTopics() {
        return new LinkedHashSet<>(topics);
    }
}

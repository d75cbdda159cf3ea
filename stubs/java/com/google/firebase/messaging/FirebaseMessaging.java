/*
 * Stand-in for Firebase Messaging, which is not served here: topic subscriptions are kept and
 * answered with a completed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    public final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}

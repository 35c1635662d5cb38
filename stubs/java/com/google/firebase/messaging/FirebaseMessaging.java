// Stand-in for Firebase Cloud Messaging topics: keeps the install's set of subscribed topics and
// logs each subscribe or unsubscribe call under the tag "FirebaseMessaging".
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        change(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        change(topic, false);
    }

    /**
     * Unlike Firebase, which registers the topic with its servers, this stub only stores it in
     * local preferences and logs the change.
     */
    private synchronized void change(String topic, boolean subscribe) {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging_topics", Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        prefs.edit().putStringSet("topics", topics).commit();
        Log.i("FirebaseMessaging", (subscribe ? "subscribe " : "unsubscribe ") + topic + ", topics now " + topics);
    }
}

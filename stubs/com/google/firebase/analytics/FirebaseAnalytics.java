package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served): keeps the events it is given and sends nothing.
 */
public final class FirebaseAnalytics {
    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_NAME = "item_name";
    }

    private static FirebaseAnalytics instance;
    private final List<Bundle> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Each event is kept as its params with the name under "name". */
    public void logEvent(String name, Bundle params) {
        Bundle event = new Bundle(params);
        event.putString("name", name);
        events.add(event);
    }

    public List<Bundle> getEvents() {
        return events;
    }
}

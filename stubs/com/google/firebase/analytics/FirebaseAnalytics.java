// Stand-in for Firebase Analytics (not available): logs only.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs the id; nothing reaches Firebase.
     */
    public void setUserId(String id) {
        Log.d("FirebaseAnalytics", "setUserId " + id);
    }
}

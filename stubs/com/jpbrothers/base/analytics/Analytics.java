// Stand-in for the maker's base library (not available): analytics facade that only logs.
package com.jpbrothers.base.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Each event is written to the log (tag "Analytics") while collection is enabled; nothing is
 * sent anywhere. enable()/disable() follow the user's consent, start()/stop() the session.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    /** Kinds of named events; the screens pass it under several enum names. */
    public enum EventType {
        ACTION
    }

    public enum Category {
        ACTION
    }

    public enum EventParam {
        ACTION
    }

    private static volatile Analytics instance;

    private boolean enabled = true;

    private Analytics() {
    }

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void start() {
        write("session_start", null);
    }

    public void stop() {
        write("session_stop", null);
    }

    /** A named event with key/value pairs: "k1", "v1", "k2", "v2", ... */
    public void logEvent(String name, EventType type, String... keyValues) {
        write(name, pairs(type.name(), keyValues));
    }

    public void logEvent(String name, Category category, String... keyValues) {
        write(name, pairs(category.name(), keyValues));
    }

    public void logEvent(String name, EventParam param, String... keyValues) {
        write(name, pairs(param.name(), keyValues));
    }

    /** A category/action/label event, with optional extra values. */
    public void logEvent(String name, String category, String action, String label, String... extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("category=").append(category).append(", action=").append(action).append(", label=").append(label);
        if (extra != null) {
            for (String value : extra) {
                sb.append(", ").append(value);
            }
        }
        write(name, sb.toString());
    }

    public void sendEvent(String name, String category, String action, String label) {
        logEvent(name, category, action, label);
    }

    public void sendFirebaseAnalytics(String name, String category, String action, String label) {
        logEvent(name, category, action, label);
    }

    private static String pairs(String type, String[] keyValues) {
        StringBuilder sb = new StringBuilder("type=").append(type);
        if (keyValues != null) {
            for (int i = 0; i < keyValues.length; i += 2) {
                sb.append(", ").append(keyValues[i]).append('=')
                        .append(i + 1 < keyValues.length ? keyValues[i + 1] : "");
            }
        }
        return sb.toString();
    }

    private void write(String name, String params) {
        if (!enabled) {
            return;
        }
        Log.i(TAG, name + (params != null ? " {" + params + "}" : ""));
    }
}

/*
 * Stand-in for the Flurry analytics service (the served versions lack onStartSession(Context,
 * String) and onPageView()): it only logs what it is given.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.d(TAG, "event: " + eventId + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event: " + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "timed event ended: " + eventId);
    }

    public static void onPageView() {
        Log.d(TAG, "page view");
    }
}

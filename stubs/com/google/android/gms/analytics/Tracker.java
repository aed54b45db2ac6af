/*
 * Stand-in for the Google Analytics tracker (an analytics service, not rebuilt): it adds its set
 * parameters to each hit and logs the hit under the tag "Tracker"; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    public static final String TAG = "Tracker";

    private final String trackingId;
    private final Map<String, String> parameters = new TreeMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void set(String key, String value) {
        parameters.put(key, value);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(parameters);
        sent.putAll(hit);
        Log.i(TAG, trackingId + " " + sent);
    }
}

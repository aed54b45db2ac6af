/*
 * Stand-in for the Google Analytics service (an analytics service, not rebuilt): it makes trackers
 * that log each hit on the device; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void setDryRun(boolean dryRun) {
        // nothing leaves the device either way
    }

    public Logger getLogger() {
        return logger;
    }
}

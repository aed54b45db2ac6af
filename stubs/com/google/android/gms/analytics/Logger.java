/*
 * Stand-in for the Google Analytics logger (an analytics service, not rebuilt).
 */
package com.google.android.gms.analytics;

public class Logger {

    public void setLogLevel(int level) {
        // hits are logged at info level whatever the level
    }
}

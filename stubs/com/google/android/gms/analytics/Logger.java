/*
 * Stand-in for the Google Analytics logger (an analytics service, not rebuilt).
 */
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}

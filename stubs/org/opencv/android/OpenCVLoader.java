/*
 * Stand-in for OpenCV's Android loader (OpenCV's Android SDK carries natives built for Android
 * only). It loads the desktop OpenCV natives of org.openpnp:opencv instead.
 */
package org.opencv.android;

public class OpenCVLoader {

    private static Boolean loaded;

    /**
     * Loads the OpenCV natives once; true when they are in.
     */
    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }
}

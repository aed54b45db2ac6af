/*
 * Keeps the camera refocusing. A focus attempt starts at construction, and each didFocus callback
 * schedules another attempt 3 seconds later on a daemon Timer while active and not manual.
 * start(delay) schedules a single manual attempt whose completion does not reschedule. stop()
 * cancels the camera focus and any pending task. The focussing flag prevents overlapping requests,
 * and the synchronized methods share that state through this object's lock.
 */
package com.lordevel.checkcapture.core;

import android.hardware.Camera;

import com.lordevel.checkcapture.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public final class AutoFocusManager implements FocusEventListener {

    private static final String TAG = AutoFocusManager.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL_MS = 3000L;

    private final boolean useAutoFocus;
    private final CCJavaCameraView camera;
    private boolean active;
    /**
     * Set when a delayed start(delay) task fires. It stops the next didFocus from scheduling the
     * periodic retry, then is cleared.
     */
    private boolean manual;
    private boolean focussing;
    private final Timer timer;
    private TimerTask outstandingTask;

    AutoFocusManager(CCJavaCameraView camera) {
        this.camera = camera;
        // A daemon timer does not keep the process alive on its own.
        timer = new Timer(true);
        useAutoFocus = true;
        manual = false;
        checkAndStart();
    }

    void checkAndStart() {
        if (useAutoFocus) {
            active = true;
            start();
        }
    }

    private String getCameraFocusMode() {
        final Camera.Parameters parameters = camera.getParameters();
        return (parameters == null) ? null : parameters.getFocusMode();
    }

    /**
     * Only the auto and macro focus modes trigger a focus. In any other mode, such as continuous
     * video, nothing starts and focussing stays false.
     */
    synchronized void start() {
        if (focussing) {
            Log.i(TAG, "start() ignored, already focussing");
            return;
        }

        try {
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(getCameraFocusMode()) || Camera.Parameters.FOCUS_MODE_MACRO.equals(getCameraFocusMode())) {
                Log.i(TAG, "starting camera auto focus");
                focussing = true;
                camera.startAutoFocus(this);
            } else {
                Log.i(TAG, "focus mode does not support autofocus, not starting camera auto focus");
            }
        } catch (RuntimeException re) {
            Log.w(TAG, "Unexpected exception while focusing", re);
        }
    }

    /**
     * Ignored while a focus is in progress. Otherwise any pending task is cancelled and replaced,
     * so at most one delayed start is outstanding.
     */
    public synchronized void start(long delayMSec) {
        if (!focussing) {
            Log.i(TAG, "starting auto focus thread in " + delayMSec + " msec");
            if (outstandingTask != null) {
                outstandingTask.cancel();
            }
            outstandingTask = new TimerTask() {
                @Override
                public void run() {
                    manual = true;
                    start();
                }
            };
            timer.schedule(outstandingTask, delayMSec);
        }
    }

    public synchronized void stop() {
        focussing = false;
        if (useAutoFocus) {
            Log.i(TAG, "stopping camera autofocus");
            camera.cancelAutoFocus();
        }
        if (outstandingTask != null) {
            outstandingTask.cancel();
            outstandingTask = null;
        }
        active = false;
        manual = false;
    }

    @Override
    public synchronized void didFocus(boolean success) {
        focussing = false;
        Log.i(TAG, "didFocus() -> " + success);
        // Only non-manual attempts while active reschedule another check 3000 ms later. manual is
        // then cleared, so the next automatic attempt loops again.
        if (active && !manual) {
            Log.i(TAG, "restarting auto focus thread");
            outstandingTask = new TimerTask() {
                @Override
                public void run() {
                    checkAndStart();
                }
            };
            timer.schedule(outstandingTask, AUTO_FOCUS_INTERVAL_MS);
        }
        manual = false;
    }

    @Override
    public boolean isFocussed() {
        // Returns true on every call, whatever the focus state.
        return true;
    }

    /**
     * True from a started focus request until didFocus or stop().
     */
    public boolean shouldShowFocusIcon() {
        return focussing;
    }
}

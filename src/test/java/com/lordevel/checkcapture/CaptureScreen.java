package com.lordevel.checkcapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.lordevel.example.CheckCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Drives the capture screen in tests: its camera, its start from extras, its views and events. */
final class CaptureScreen {

    /** Adds the back camera and grants its permission; returns the camera's parameters. */
    static Camera.Parameters prepare() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return CheckCamera.install();
    }

    /** Starts the capture screen with the extras given as key, value pairs (String or Integer values). */
    static CheckCaptureActivity start(Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckCaptureActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return CheckCamera.start(CheckCaptureActivity.class, intent);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the analytics tracker sent an event with this action. */
    static boolean sent(String action) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("action=" + action + ",")) {
                return true;
            }
        }
        return false;
    }
}

/*
 * An analyzer stage that, for each analyze call, only fires the listener's Camera() event and
 * returns false, leaving the frames untouched. It keeps the camera view so it can adjust exposure
 * lock and release the camera.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;
import android.hardware.Camera;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

public class CameraAnalyzer implements AnalyzerI {

    CCJavaCameraView mCameraView = null;
    private static String TAG = "CheckCapture::CameraAnalyzer:";
    private long timeWhenLastLockedExposure;
    private long timeWhenLastGoodLighting;

    public CameraAnalyzer(CCJavaCameraView cameraView) {
        mCameraView = cameraView;
    }

    @Override
    public boolean analyze(Mat rgbMat, Mat output, Conditions conditions, CaptureEventsI eventListener) {
        analyzeCameraAdjustments(conditions, eventListener);
        return false;
    }

    /**
     * The conditions argument is not read here. Every call only signals the camera event.
     */
    private void analyzeCameraAdjustments(Conditions conditions, CaptureEventsI eventListener) {
        eventListener.Camera();
    }

    /**
     * Acts only when parameters are available and the device supports auto-exposure lock. It
     * reads, changes and writes the parameters back through the view.
     */
    @SuppressLint("NewApi")
    private void lockExposure(boolean lockIt) {
        Camera.Parameters params = mCameraView.getParameters();
        if (params != null) {
            if (params.isAutoExposureLockSupported()) {
                params.setAutoExposureLock(lockIt);
                mCameraView.setCameraParameters(params);
                Log.i(TAG, "Locking exposure: " + lockIt);
            }
        }
    }

    @Override
	public void start() {}

    @Override
	public void release() {
        // The field is cleared before the view's camera is released.
        CCJavaCameraView v = mCameraView;
        mCameraView = null;
        v.release();
    }

    @Override
	public void onPause() {}

    @Override
	public void onResume() {}
}

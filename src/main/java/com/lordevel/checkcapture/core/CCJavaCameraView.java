/*
 * Extends OpenCV's JavaCameraView. initializeCamera picks the widest preview size that fits within
 * 1280x720 and lets the base class open the camera at that size. It then records the view-to-frame
 * scale and applies exposure, focus and scene settings. AutoFocusManager drives focusing through
 * startAutoFocus, cancelAutoFocus and getParameters, and autofocus results flow from the camera
 * callback to the listener most recently given to startAutoFocus. Most methods act on mCamera,
 * which the base class sets while initializing.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.lordevel.checkcapture.util.Log;

import java.util.List;

import org.opencv.android.JavaCameraView;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CCJavaCameraView extends JavaCameraView {

    private static String TAG = "CheckCapture::CCJavaCameraView:";
    private static final int kMaxFrameWidth  = 1280;
    private static final int kMaxFrameHeight = 720;
    /**
     * The listener that receives autofocus results. It is replaced on each startAutoFocus call.
     */
    private FocusEventListener mListener;
    private boolean torchIsOn;

    public static final int FOCUS_MODE_AUTO      = 0;
    public static final int FOCUS_MODE_CONTINUOUS= 1;
    public static final int FOCUS_MODE_MACRO     = 2;
    private int focusMode = FOCUS_MODE_AUTO;
    private AutoFocusCallBackImpl autoFocusCallBack = null;

    public CCJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the first size that is wider than the best so far and fits both bounds. For sizes
     * 1920x1080, 1280x480, 1280x720, 800x600: 1920 is too wide, 1280x480 is taken, 1280x720 is not
     * wider so it is skipped, and 800 is narrower, giving 1280x480. An empty list gives 0x0.
     */
    private Size bestSizeThatFits(int maxFrameWidth, int maxFrameHeight, List<Camera.Size> cameraSizes) {
        Size bestCamSize = new Size(0,0);
        for (Camera.Size camSize: cameraSizes) {
            boolean isMax = camSize.width > bestCamSize.width;
            int camArea = camSize.width * camSize.height;
            if (isMax && camSize.width <= maxFrameWidth && camSize.height <= maxFrameHeight && camArea <= maxFrameWidth * maxFrameHeight) {
                bestCamSize.width  = camSize.width;
                bestCamSize.height = camSize.height;
            }
            Log.i(TAG, "supported preview size = " + camSize.width + " x " + camSize.height);
        }
        return bestCamSize;
    }

    /**
     * Computes the camera display orientation for the given device rotation.
     */
    public int getCameraDisplayOrientation(int deviceRotationDegrees) {
        // always uses the back facing camera's id
        int cameraId = getBackFacingCameraId(mCamera);
        // With a back camera id, the else branch applies. For example, orientation 90 with device
        // rotation 90 gives (90-90+360)%360 = 0. The front branch only runs when no back camera
        // exists and camera 0 faces front.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int displayOrientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (info.orientation + deviceRotationDegrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
        } else {
            displayOrientation = (info.orientation - deviceRotationDegrees + 360) % 360;
        }
        return displayOrientation;
    }

    // Set the JavaCameraView so as to choose the maximum resolution no larger than
    // 1280x720, so that OpenCV does not have to process/resize larger frames.
    @SuppressLint("LongLogTag")
    @Override
    protected boolean initializeCamera(int width, int height) {
        super.disableFpsMeter();

        // The camera is opened only to read its supported sizes. It must be released before the
        // base class reopens it.
        Camera c = Camera.open();
        Camera.Parameters p = c.getParameters();
        c.release();
        List<Camera.Size> cameraSizes = p.getSupportedPreviewSizes();
        Size bestCamSize = bestSizeThatFits(kMaxFrameWidth, kMaxFrameHeight, cameraSizes);
        Log.i(TAG, "best camera size = " + bestCamSize.width + " x " + bestCamSize.height);
        // Caps the base class so it cannot choose a frame larger than the fitted size.
        super.setMaxFrameSize((int) bestCamSize.width, (int) bestCamSize.height);
        boolean initCameraOK = super.initializeCamera((int) bestCamSize.width, (int) bestCamSize.height);
        if (mCamera != null) {
            // View width over frame width, for example 1920/1280 = 1.5. Exactly 1.0 becomes 0,
            // which the OpenCV base class treats as drawing without scaling.
            float f = (float) width / (float) bestCamSize.width;
            if (f == 1.0f) {
                f = 0.0f;
            }
            mScale = f;
            Camera.Size preferredVideoSize = p.getPreferredPreviewSizeForVideo();
            if (preferredVideoSize != null) {
                Log.i(TAG, "preferred video size = " + preferredVideoSize.width + " x " + preferredVideoSize.height);
            }
            Camera.Size videoSize = p.getPreviewSize();
            Log.i(TAG, "actual camera preview size = " + videoSize.width + " x " + videoSize.height);
        } else {
            Log.i(TAG, "mCamera is null !!");
        }

        // Each setter reads, changes and writes the parameters itself. The focus mode chosen by
        // setCameraFocusMode is stored in the field.
        setExposure();
        setFocusMode(setCameraFocusMode());
        setSceneMode();

        return initCameraOK;
    }

    @SuppressLint("LongLogTag")
    private int getBackFacingCameraId(Camera mCamera) {
        // Falls back to 0 when no camera faces back. The first back-facing camera found wins.
        int cameraId = 0;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                Log.d(TAG, "Back facing cameraId: " + cameraId);
                break;
            }
        }
        return cameraId;
    }

    /**
     * Forwards each result to the current listener, which AutoFocusManager uses to clear its
     * focussing flag.
     */
    private class AutoFocusCallBackImpl implements android.hardware.Camera.AutoFocusCallback {
        @SuppressLint("LongLogTag")
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.i(TAG, "didFocus = " + success);
            mListener.didFocus(success);
        }
    }

    /**
     * autoFocus is only issued once setCameraFocusMode has created the callback. The result
     * arrives asynchronously, and this method returns true in every case.
     */
    @SuppressLint("LongLogTag")
    public boolean startAutoFocus(FocusEventListener focusListener) {
        mListener = focusListener;
        if (autoFocusCallBack != null) {
            mCamera.autoFocus(autoFocusCallBack);
        }
        Log.i(TAG, "starting auto focus");
        return true;
    }

    /**
     * 0 when the view width equals the frame width, as set in initializeCamera.
     */
    public float getScale() {
        return mScale;
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Frame dimensions set by the base class when the camera is initialized.
     */
    public Size getCameraFrameSize() {
        return new Size(mFrameWidth, mFrameHeight);
    }

    /**
     * Parameters are written back even when torch mode is unsupported, and torchIsOn records the
     * request in both cases.
     */
    @SuppressLint("LongLogTag")
    public void turnOnTorch(boolean on) {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> supportedFlashModes = params.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (on)
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                else
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                Log.i(TAG, "Flash modes are not supported on this device!");
            }
            mCamera.setParameters(params);
            torchIsOn = on;
        }
    }

    public boolean isTorchOn() {
        return torchIsOn;
    }

    public void setSceneMode() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            mCamera.setParameters(params);
        }
    }

    @SuppressLint({"LongLogTag", "NewApi"})
    public void setExposure() {
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            boolean exposureLockSupported = params.isAutoExposureLockSupported();
            Log.i(TAG, "Exposure Lock Supported = " + exposureLockSupported);
            boolean exposureLock = params.getAutoExposureLock();
            Log.i(TAG, "Exposure Lock = " + exposureLock);
            int exposureCompensationIndex = params.getExposureCompensation();
            Log.i(TAG, "Exposure Compensation Index = " + exposureCompensationIndex);
            float exposureCompensationStep = params.getExposureCompensationStep();
            Log.i(TAG, "Exposure Compensation Step = " + exposureCompensationStep);
            float EV = exposureCompensationIndex * exposureCompensationStep;
            Log.i(TAG, "EV = " + EV);
            int maxExposureCompensation = params.getMaxExposureCompensation();
            int minExposureCompensation = params.getMinExposureCompensation();
            Log.i(TAG, "Min/MaxExposure Compensation = " + minExposureCompensation + "/" + maxExposureCompensation);
            // exposure compensation is supported unless min and max are 0
            if (minExposureCompensation * maxExposureCompensation != 0) {
                params.setExposureCompensation(-2);
            }
            mCamera.setParameters(params); // NECESSARY
        }
    }

    /**
     * Set the camera focus mode: continuous-video if supported, otherwise auto.
     *
     * @return FOCUS_MODE_CONTINUOUS or FOCUS_MODE_AUTO
     */
    @SuppressLint("LongLogTag")
    public int setCameraFocusMode() {
        // This local shadows the field, which initializeCamera updates from the return value.
        int focusMode = FOCUS_MODE_AUTO;
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();

            List<String> focusModes = params.getSupportedFocusModes();
            for (int i = 0; i < focusModes.size(); i++) {
                Log.i(TAG, "Supports focus mode: " + focusModes.get(i));
            }
            // Continuous video is preferred. With it set, AutoFocusManager.start finds neither
            // auto nor macro mode and issues no focus request.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                focusMode = FOCUS_MODE_CONTINUOUS;
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                focusMode = FOCUS_MODE_AUTO;
            } else {
                Log.e(TAG, "No required supported focus modes");
                Log.e(TAG, "Please add a check in isSupported test for mobile deposit.");
            }

            // Creating the callback here is what lets startAutoFocus issue autoFocus calls.
            if (autoFocusCallBack == null) {
                autoFocusCallBack = new AutoFocusCallBackImpl();
            }

            mCamera.setParameters(params); // NECESSARY
        }
        return focusMode;
    }

    /**
     * Returns null until the base class has opened the camera.
     */
    public Camera.Parameters getParameters() {
        return ( (mCamera == null) ? null : mCamera.getParameters() );
    }

    public void drawFocusIndicator(boolean notFocussed, Mat img) {
        CaptureViewHelper.drawFocusIndicator(notFocussed, img);
    }

    public int getFocusMode() {
        return focusMode;
    }

    private void setFocusMode(final int mode) {
        focusMode = mode;
    }

    /**
     * Expects an open camera. AutoFocusManager and CameraAnalyzer call these while one is open.
     */
    public void setCameraParameters(Camera.Parameters params) {
        mCamera.setParameters(params);
    }

    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    /**
     * Hands camera release to the OpenCV base class.
     */
    public void release() {
        super.releaseCamera();
    }
}

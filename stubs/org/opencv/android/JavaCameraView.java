/*
 * Stand-in for OpenCV's Android JavaCameraView (OpenCV's Android SDK carries natives built for
 * Android only). It opens android.hardware.Camera, takes its NV21 preview frames and turns each
 * into an RGBA Mat for the listener.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    protected Camera mCamera;
    private byte[] mBuffer;
    private Mat mYuv;
    private Mat mRgba;

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the camera and starts its preview at the largest size within width x height and the
     * max frame size.
     */
    protected boolean initializeCamera(int width, int height) {
        synchronized (this) {
            try {
                // Only the default camera is tried here. OpenCV's view, with no camera index set,
                // goes on to try the other cameras when Camera.open() gives none.
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                mCamera = null;
            }
            if (mCamera == null) {
                return false;
            }
            Camera.Parameters params = mCamera.getParameters();
            int maxW = mMaxWidth > 0 ? Math.min(width, mMaxWidth) : width;
            int maxH = mMaxHeight > 0 ? Math.min(height, mMaxHeight) : height;
            Camera.Size best = null;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.width <= maxW && size.height <= maxH
                        && (best == null || size.width * size.height > best.width * best.height)) {
                    best = size;
                }
            }
            if (best == null) {
                releaseCamera();
                return false;
            }
            params.setPreviewFormat(ImageFormat.NV21);
            params.setPreviewSize(best.width, best.height);
            mCamera.setParameters(params);
            mFrameWidth = best.width;
            mFrameHeight = best.height;
            mBuffer = new byte[mFrameWidth * mFrameHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];
            mYuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
            mRgba = new Mat();
            mCamera.addCallbackBuffer(mBuffer);
            mCamera.setPreviewCallbackWithBuffer(this);
            try {
                mCamera.setPreviewTexture(new SurfaceTexture(10));
            } catch (IOException e) {
                return false;
            }
            mCamera.startPreview();
            return true;
        }
    }

    protected void releaseCamera() {
        synchronized (this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            }
            mCamera = null;
        }
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        return initializeCamera(width, height);
    }

    @Override
    protected void disconnectCamera() {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null || mYuv == null || data.length < mYuv.total()) {
            return;
        }
        mYuv.put(0, 0, data);
        // Converts and delivers each frame right here in the preview callback. OpenCV's view
        // instead hands the frame to its own worker thread for that.
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return mRgba;
            }
        });
        if (mCamera != null) {
            mCamera.addCallbackBuffer(mBuffer);
        }
    }
}

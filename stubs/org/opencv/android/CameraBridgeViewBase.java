/*
 * Stand-in for OpenCV's Android camera view base (OpenCV's Android SDK carries natives built for
 * Android only). The view starts its camera once it is enabled, has a listener and has been laid
 * out; each frame goes to the listener, and the Mat the listener returns is drawn on the surface.
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);
        void onCameraViewStopped();
        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxWidth;
    protected int mMaxHeight;
    /** Scale from frame to view when drawing; 0 draws the frame unscaled. */
    protected float mScale = 0;
    /** The last frame drawn. */
    protected Bitmap mCacheBitmap;
    private CvCameraViewListener2 mListener;
    private boolean mEnabled;
    private boolean mStarted;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
        checkCurrentState();
    }

    public void SetCaptureFormat(int format) {
        // frames are always delivered as RGBA
    }

    public void disableFpsMeter() {
    }

    /** Caps the frame size that connectCamera chooses. */
    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableView() {
        mEnabled = true;
        checkCurrentState();
    }

    public void disableView() {
        mEnabled = false;
        checkCurrentState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkCurrentState();
    }

    private void checkCurrentState() {
        boolean wantStarted = mEnabled && mListener != null && getWidth() > 0 && getHeight() > 0;
        if (wantStarted && !mStarted) {
            if (connectCamera(getWidth(), getHeight())) {
                mStarted = true;
                mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
            }
        } else if (!wantStarted && mStarted) {
            mStarted = false;
            disconnectCamera();
            if (mListener != null) {
                mListener.onCameraViewStopped();
            }
        }
    }

    /** Hands the frame to the listener and draws what it returns. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame.rgba();
        if (modified == null) {
            return;
        }
        if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols()
                || mCacheBitmap.getHeight() != modified.rows()) {
            mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(modified, mCacheBitmap);
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            float scale = mScale == 0 ? 1 : mScale;
            int w = (int) (mCacheBitmap.getWidth() * scale), h = (int) (mCacheBitmap.getHeight() * scale);
            int left = (canvas.getWidth() - w) / 2, top = (canvas.getHeight() - h) / 2;
            canvas.drawBitmap(mCacheBitmap, null, new Rect(left, top, left + w, top + h), null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}

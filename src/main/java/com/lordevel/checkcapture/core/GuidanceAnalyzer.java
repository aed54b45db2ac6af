/*
 * Draws one line of guidance text onto the analyzer output buffer and asks the renderer to show a
 * matching icon, while never reporting a candidate frame. Each call picks a message from the
 * condition level, stability, focus and lock status held in Conditions. The icon and the text then
 * pass through separate election counters, so either appears only after it has stayed the same for
 * several consecutive frames. useGuidance can switch off the lock-based hints.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 *
 * This class draws guidance text over the analyzed frame. It does not report output to the
 * parent frame analyzer.
  */

public class GuidanceAnalyzer implements AnalyzerI {

    private final static Scalar mWhiteScalar = new Scalar(255.0, 255.0, 255.0);
    private static final Scalar mRedScalar = new Scalar(255.0, 10.0, 10.0);
    private static final int kFontType = Imgproc.FONT_HERSHEY_COMPLEX;
    private static final int kElectionThreshold = 5;
    private static String TAG = "CheckCapture::GuidanceAnalyzer:";
    private CaptureViewRendererI mViewRenderer = null;
    private boolean mUseGuidance = true;

    public GuidanceAnalyzer(CaptureViewRendererI renderer) {
        this.mViewRenderer = renderer;
    }

    @Override
    public boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer) {

        // Draws into output, the shared scratch buffer, not into the analyzed frame.
        this.showGuidance(output, conditions);
        return false;
    }

    @Override
    public void start() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Last chosen icon and text, with the count of consecutive frames each has repeated; they
     * persist between calls and drive the elections below.
     */
    private int mGuidanceIconType;
    private String mGuidanceText;
    private int guidanceIconTypeElections;
    private int guidanceTextElections;

    /**
     * Priority: lighting (LEVEL_CONTRAST), contrast (LEVEL_SETTLED), instability at LEVEL_LOCK, poor
     * focus at LEVEL_CAPTURE, then lock guidance if enabled. The first match wins.
     */
    private void showGuidance(Mat frame, Conditions cond) {
        String guidance_text = null;
        int guidance_icon_type = CaptureViewRendererI.ICON_NONE;
        LockAnalyzer.LockStatus status = cond.getLockStatus();
        // The text is anchored at the centre of the output buffer it is drawn on.
        Point textPoint = new Point(frame.size().width / 2, frame.size().height / 2);
        if (cond.getLevel() == Conditions.LEVEL_CONTRAST) {
            guidance_text = "Improve Lighting";
            guidance_icon_type = CaptureViewRendererI.ICON_LIGHTING;
        } else if (cond.getLevel() == Conditions.LEVEL_SETTLED) {
            guidance_text = "Improve Contrast";
            guidance_icon_type = CaptureViewRendererI.ICON_CONTRAST;
        } else if ((cond.getLevel() == Conditions.LEVEL_LOCK) && !cond.isStable()) {
            guidance_text = "Hold Steady";
            guidance_icon_type = CaptureViewRendererI.ICON_STEADY;
        } else if ((cond.getLevel() == Conditions.LEVEL_CAPTURE) && !cond.isGoodFocus()) {
            guidance_text = "Unable to Focus";
            guidance_icon_type = CaptureViewRendererI.ICON_NOT_FOCUSSED;
        } else if (mUseGuidance) {
            // Reached only when no level-based message applied and guidance is on; LOCK_LOCKED and
            // LOCK_UNKNOWN leave the text null so nothing is drawn, and a null status makes this
            // switch throw NullPointerException.
            switch (status) {
                case LOCK_NOT_FOUND:
                    guidance_icon_type = CaptureViewRendererI.ICON_NONE;
                    guidance_text = "Frame check in camera";
                    break;
                case LOCK_LOCKED:
                case LOCK_UNKNOWN:
                    guidance_icon_type = CaptureViewRendererI.ICON_NONE;
                    break;
                case LOCK_PARTIAL:
                    guidance_icon_type = CaptureViewRendererI.ICON_NONE;
                    guidance_text = "Align more edges";
                    break;
                case LOCK_TILTED_BACK:
                    guidance_icon_type = CaptureViewRendererI.ICON_TILT_FORWARD;
                    guidance_text = "Tilt camera forward";
                    break;
                case LOCK_TILTED_FORWARD:
                    guidance_icon_type = CaptureViewRendererI.ICON_TILT_BACK;
                    guidance_text = "Tilt camera back";
                    break;
                case LOCK_TOO_FAR:
                    guidance_icon_type = CaptureViewRendererI.ICON_MOVE_CLOSER;
                    guidance_text = "Move camera closer";
                    break;
                case LOCK_TOO_CLOSE:
                    guidance_icon_type = CaptureViewRendererI.ICON_MOVE_BACK;
                    guidance_text = "Move camera back";
                    break;
            }
        }

        // Election to prevent darting
        if (guidance_icon_type == mGuidanceIconType) {
            guidanceIconTypeElections++;
        } else {
            this.mGuidanceIconType = guidance_icon_type;
            guidanceIconTypeElections = 0;
            showGuideIcon(CaptureViewRendererI.ICON_NONE);
        }

        // A changed icon resets the count to 0 and hides the icon, and each repeat counts up, so a
        // new icon is first shown on its seventh consecutive frame (count 6, above 5) and re-sent
        // on every frame after.
        if (guidanceIconTypeElections > kElectionThreshold) {
            showGuideIcon(guidance_icon_type);
        }

        // Compared by reference: each message here is a string literal, and identical literals are
        // the same interned object, so the same message, or null twice, counts as a repeat.
        if (guidance_text == mGuidanceText) {
            guidanceTextElections++;
        } else {
            this.mGuidanceText = guidance_text;
            guidanceTextElections = 0;
        }

        if (guidanceTextElections > kElectionThreshold) {
            if (guidance_text != null) {
                // Text follows the same election as the icon, so a message is drawn on every frame
                // from its seventh repeat onward and not while it is still settling.
                CaptureViewHelper.drawText(frame, guidance_text, textPoint, kFontType, 1.0, mWhiteScalar, 2);
            }
        }

        if (guidance_text == null) {
            // The fallback text only feeds the log line below; it is built after drawing, so it
            // never appears on screen.
            guidance_text = "Condition Level(" + cond.getLevel() + ") Lock(" + cond.getLockStatus() + ")Focus(" + cond.isGoodFocus() + ")";
        }
        Log.i(TAG, "Guidance Text: " + guidance_text);
    }

    private void showGuideIcon(int type) {
        this.mViewRenderer.showGuidanceIcon(type);
    }

    public void useGuidance(boolean use){
        // With false the lock-status switch is skipped, so unless a level check matches, the icon
        // is ICON_NONE and no text is drawn.
        mUseGuidance = use;
    }

    @Override
    public void release() {
        mViewRenderer = null;
    }
}

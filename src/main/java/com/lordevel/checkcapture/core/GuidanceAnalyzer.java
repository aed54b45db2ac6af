package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;

/**
 *
 * This class draws guidance text over the analyzed frame. It does not report output to the
 * parent frame analyzer.
  */

public class GuidanceAnalyzer implements AnalyzerI {

    private final static Scalar mWhiteScalar = new Scalar(255.0, 255.0, 255.0);
    private static final Scalar mRedScalar = new Scalar(255.0, 10.0, 10.0);
    private static final int kFontType = 3;
    private static final int kElectionThreshold = 5;
    private static String TAG = "CheckCapture::GuidanceAnalyzer:";
    private CaptureViewRendererI mViewRenderer = null;
    private boolean mUseGuidance = true;

    public GuidanceAnalyzer(CaptureViewRendererI renderer) {
        this.mViewRenderer = renderer;
    }

    @Override
    public boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer) {

        this.showGuidance(output, conditions);
        // Only draws; never marks the frame as a candidate.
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

    private int mGuidanceIconType;
    private String mGuidanceText;
    private int guidanceIconTypeElections;
    private int guidanceTextElections;

    /**
     * Priority: lighting (level 2), contrast (level 1), instability at level 6, poor focus at
     * level 7, then lock guidance if enabled. The first match wins.
     */
    private void showGuidance(Mat frame, Conditions cond) {
        String guidance_text = null;
        int guidance_icon_type = 0;
        LockAnalyzer.LockStatus status = cond.getLockStatus();
        // The text is anchored at the centre of the output buffer it is drawn on.
        Point textPoint = new Point(frame.size().width / 2, frame.size().height / 2);
        if (cond.getLevel() == 2) {
            guidance_text = "Improve Lighting";
            guidance_icon_type = 1;
        } else if (cond.getLevel() == 1) {
            guidance_text = "Improve Contrast";
            guidance_icon_type = 2;
        } else if ((cond.getLevel() == 6) && !cond.isStable()) {
            guidance_text = "Hold Steady";
            guidance_icon_type = 7;
        } else if ((cond.getLevel() == 7) && !cond.isGoodFocus()) {
            guidance_text = "Unable to Focus";
            guidance_icon_type = 8;
        } else if (mUseGuidance) {
            switch (status) {
                case LOCK_NOT_FOUND:
                    guidance_icon_type = 0;
                    guidance_text = "Frame check in camera";
                    break;
                case LOCK_LOCKED:
                // Locked and unknown leave the text null, so nothing is drawn.
                case LOCK_UNKNOWN:
                    guidance_icon_type = 0;
                    break;
                case LOCK_PARTIAL:
                    guidance_icon_type = 0;
                    guidance_text = "Align more edges";
                    break;
                case LOCK_TILTED_BACK:
                    guidance_icon_type = 4;
                    guidance_text = "Tilt camera forward";
                    break;
                case LOCK_TILTED_FORWARD:
                    guidance_icon_type = 3;
                    guidance_text = "Tilt camera back";
                    break;
                case LOCK_TOO_FAR:
                    guidance_icon_type = 5;
                    guidance_text = "Move camera closer";
                    break;
                case LOCK_TOO_CLOSE:
                    guidance_icon_type = 6;
                    guidance_text = "Move camera back";
                    break;
            }
        }

        // Election to prevent darting
        if (guidance_icon_type == mGuidanceIconType) {
            // A change hides the icon immediately. The new icon appears once the same type has
            // been chosen on seven consecutive frames (count must exceed 5), and is then re-sent
            // every frame.
            guidanceIconTypeElections++;
        } else {
            this.mGuidanceIconType = guidance_icon_type;
            guidanceIconTypeElections = 0;
            showGuideIcon(0);
        }

        if (guidanceIconTypeElections > kElectionThreshold) {
            showGuideIcon(guidance_icon_type);
        }

        // Reference comparison: every candidate text is a string literal or null, so identical
        // choices compare equal. A text built at run time would reset the election every frame.
        if (guidance_text == mGuidanceText) {
            guidanceTextElections++;
        } else {
            this.mGuidanceText = guidance_text;
            guidanceTextElections = 0;
        }

        if (guidanceTextElections > kElectionThreshold) {
            if (guidance_text != null) {
                CaptureViewHelper.drawText(frame, guidance_text, textPoint, kFontType, 1.0, mWhiteScalar, 2);
            }
        }

        // Built after drawing, so this fallback only reaches the log, never the frame.
        if (guidance_text == null) {
            guidance_text = "Condition Level(" + cond.getLevel() + ") Lock(" + cond.getLockStatus() + ")Focus(" + cond.isGoodFocus() + ")";
        }
        Log.i(TAG, "Guidance Text: " + guidance_text);
    }

    private void showGuideIcon(int type) {
        this.mViewRenderer.showGuidanceIcon(type);
    }

    /**
     * Turning guidance off suppresses only the lock-based hints; lighting, contrast, steadiness
     * and focus hints still show.
     */
    public void useGuidance(boolean use){
        mUseGuidance = use;
    }

    @Override
    public void release() {
        mViewRenderer = null;
    }
}

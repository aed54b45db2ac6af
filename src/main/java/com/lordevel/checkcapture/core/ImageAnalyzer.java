package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * The image analyzer evaluates the reticule rectangle to indicate that there is document within.
 */

public class ImageAnalyzer implements AnalyzerI {

    private static final double kContrastThreshold = 0.40;
    private static final double kLightingThreshold = 190;
    private static String TAG = "CheckCapture::ImageAnalyzer:";

    // Mean luma of each measured area
    private double center;
    private double upper;
    private double left;
    private double right;
    private double lower;

    public ImageAnalyzer() {
    }

    @Override
    public boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer) {
        // Must run first: lighting and contrast read the means it stores.
        measureAreas(frame, conditions);
        analyzeLighting(frame, conditions, capturer);
        analyzeContrast(frame, conditions, capturer);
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

    // Measure center, upper, left, right, and lower areas of the rectangle.
    private void measureAreas(Mat frame, Conditions cond) {
        boolean requireTilt = cond.getRequireTilt();
        List<Point> reticule = CaptureViewHelper.getReticulePoints(requireTilt, frame.size());
        Size sz = frame.size();
        // Idenitfy areas in the top, left, right, and bottom halves of
        // the rectange as well as the center (which should require higher
        // brightness

        double sideLength = reticule.get(0).x;
        // sideLength is the x of the first reticule point. With 480x270 and sideLength 40, centre
        // is the 80x80 square at (200,95); upper is 40x40 at (240,0), starting at the midline
        // rather than centred on it. Every square stays inside the frame only while sideLength is
        // at most half the height.
        double x = sz.width / 2;
        double y = sz.height / 2;
        center = sumArea(frame, x - sideLength, y - sideLength, sideLength * 2);
        upper = sumArea(frame, x, 0, sideLength);
        left = sumArea(frame, 0, y, sideLength);
        right = sumArea(frame, sz.width - sideLength, y, sideLength);
        lower = sumArea(frame, x, sz.height - sideLength, sideLength);
    }

    private double sumArea(Mat orig, double x, double y, double sideLength) {
        // Coordinates are truncated to whole pixels; submat throws if the rectangle leaves the
        // frame.
        Rect rect = new Rect((int) x, (int) y, (int) sideLength, (int) sideLength);
        Scalar sum = Core.sumElems(orig.submat(rect));
        double R = sum.val[0];
        double G = sum.val[1];
        double B = sum.val[2];
        // Weighted channel sums divided by pixel count give mean luma on the 0-255 scale of an
        // 8-bit frame; channel 0 is weighted as red.
        return (0.2126*R + 0.7152*G + 0.0722*B)/(sideLength*sideLength);
    }

    // Analyze contrast by seeing if the middle is brighter than the edges
    private void analyzeContrast(Mat frame, Conditions cond, CaptureEventsI capturer) {
        double avg = (upper + left + right + lower) / 4.0;
        double Lh = Math.max(center, avg);
        double Ll = Math.min(center, avg);

        // Relative difference, e.g. centre 200 and edge average 100 give 0.5. If both are 0, this
        // is NaN and the check fails.
        double contrast = Math.abs((Lh - Ll) / Lh);
        // A bright enough centre is also required, so a dark frame with a darker border still
        // reports low contrast.
        boolean passed = ((contrast > kContrastThreshold) && (center>95));

        if (passed) {
            capturer.Contrast();
        } else {
            Log.i(TAG, "Contrast: " + contrast + " < " + kContrastThreshold);
            capturer.LowContrast();
        }
    }

    // This is check if the check is bright enough
    private void analyzeLighting(Mat frame, Conditions cond, CaptureEventsI capturer) {
        // Strictly above 190; a mean of exactly 190 is low light.
        boolean passed = (center > kLightingThreshold);

        if (passed) {
            capturer.Light();
        } else {
            Log.i(TAG, "Lighting: " + center + " < " + kLightingThreshold);
            capturer.LowLight();
        }
    }

    @Override
    public void release() {
    }


}

/*
 * Draws a diagnostics overlay onto each camera frame passed to processFrame. The overlay has two
 * text lines: the frame size and a smoothed frames-per-second figure. Width and height are fixed
 * at construction, while the FPS estimate and last-call timestamp update on every call.
 */
package com.lordevel.checkcapture;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class DiagnosticsManager {

    private int      width           = 0;
    private int      height          = 0;
    private long     lastTime        = 0;
    /**
     * Starting estimate for the moving average. The shown value converges towards the real rate
     * over the first frames.
     */
    private double   fps             = 1.0;
    private final Scalar foregroundColor = new Scalar(255, 255, 255, 255);
    private final Scalar backgroundColor = new Scalar(0, 0, 0, 255);

    public DiagnosticsManager(int width, int height) {

        this.width  = width;
        this.height = height;
    }

    public void processFrame(Mat inputFrame) {

        // Runs once per frame, so the FPS figure measures the interval between processFrame calls.
        calcFPS();

        String szSize = String.format("%d x %d", width, height);
        String szFPS  = String.format("%.1f FPS", fps);

        drawCentered(inputFrame, szSize, 0.40);
        drawCentered(inputFrame, szFPS , 0.50);
    }

    private void calcFPS() {

        long nowTime = System.currentTimeMillis();
        // On the first call lastTime is 0, so dT is the whole epoch time and the first instant FPS
        // is close to 0.
        long dT      = nowTime - lastTime;

        // The +1 avoids dividing by zero when two frames land in the same millisecond. For
        // example, dT 49 gives 1000/50 = 20 FPS.
        double instFPS = 1000.0 * (1.0 / (dT + 1));

        // For example, an average of 10 and an instant 20 give 0.8*10 + 0.2*20 = 12.
        fps = 0.80 * fps + 0.20 * instFPS; // exponentially-weighted moving average
        lastTime = nowTime;
    }

    private void drawCentered(Mat frame, String text, double yPercentage) {

        int thickness = 2;
        double fontScale = 1.0;

        int cx = width / 2;
        // For example, 0.40 * 720 = 288 pixels down for the size line.
        double cy = yPercentage * height;

        // Integer division puts x at one sixth of the width: width 1280 gives cx 640 and x 213.
        // The text starts there rather than being centred on it.
        double centeredX = (cx / 3);

        // draw two offset shadows, then the text itself
        Imgproc.putText(frame, text, new Point(2 + centeredX, 2 + cy), Imgproc.FONT_HERSHEY_COMPLEX, fontScale, backgroundColor, thickness);
        Imgproc.putText(frame, text, new Point(centeredX - 2, cy - 2), Imgproc.FONT_HERSHEY_COMPLEX, fontScale, backgroundColor, thickness);
        Imgproc.putText(frame, text, new Point(    centeredX,     cy), Imgproc.FONT_HERSHEY_COMPLEX, fontScale, foregroundColor, thickness);
    }
}

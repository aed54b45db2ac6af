/*
 * Judges image sharpness once the capture has reached lock-init. It takes the variance of the
 * Laplacian over the central part of the frame, preferring the quarter gray frame when one is set,
 * and stores whether it meets the focus threshold from Conditions. analyze always returns false,
 * and the lifecycle methods do nothing.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.imgproc.Imgproc;

public class FocusAnalyzer implements AnalyzerI{

  private static final java.lang.String TAG = "CheckCapture::FocusAnalyzer:";

  @Override
  public boolean analyze(Mat cameraFrame, Mat displayFrame, Conditions conditions, CaptureEventsI capturer) {
    if (conditions.isAtLeastLevel(Conditions.LEVEL_LOCK_INIT))
    {
      // Measure focus inside a margin of one eighth of the rows and cols from the edges.
      Mat regionFrame = (conditions.quarterGrayFrame() == null ? cameraFrame : conditions.quarterGrayFrame());
      // For 480 rows the margin is 60, and the region spans rows 60 up to 420 (end exclusive),
      // trimming one eighth from each side.
      int rowMargin = regionFrame.rows()/8;
      int colMargin = regionFrame.cols()/8;
      int nrows = regionFrame.rows() - rowMargin;
      int ncols = regionFrame.cols() - colMargin;
      double focusValue = maxLaplacianValue(regionFrame, rowMargin, nrows, colMargin, ncols);
      // For example, on a check front the threshold is 90, so a measured 85 is reported as poor
      // focus.
      conditions.setGoodFocus(focusValue >= conditions.getFocusThreshold());
    }

    return false;
  }

  public static double varianceOfLaplacian(Mat src) {
    Mat lap = new Mat();
    Imgproc.Laplacian(src, lap, CvType.CV_64F);
    MatOfDouble mu = new MatOfDouble(), sigma = new MatOfDouble();
    Core.meanStdDev(lap, mu, sigma);
    double[] sigmaValues = sigma.get(0,0);
    // Squares the standard deviation of the Laplacian to get its variance.
    return sigmaValues[0] * sigmaValues[0];
  }

  public static double normalizedGraylevelVariance(Mat src) {
    MatOfDouble mu = new MatOfDouble(), sigma = new MatOfDouble();
    Core.meanStdDev(src, mu, sigma);
    double[] muValues = mu.get(0,0);
    double[] sigmaValues = sigma.get(0,0);
    // Variance divided by mean; a zero mean gives an infinite or NaN result under double
    // arithmetic.
    return sigmaValues[0] * sigmaValues[0] /muValues[0];
  }

  /**
   * Returns the variance of the Laplacian of the given region; the end row and column are
   * exclusive bounds.
   */
  public static double maxLaplacianValue(Mat src, int startRow, int endRow, int startCol, int endCol) {
    Mat gray = src.submat(startRow,endRow,startCol,endCol);
    // Multi-channel input is treated as BGRA and converted to gray before measuring.
    if (src.channels() != 1) {
      gray = new Mat();
      Imgproc.cvtColor(src.submat(startRow,endRow,startCol,endCol), gray, Imgproc.COLOR_BGRA2GRAY);
    }

    // The timing only feeds the log line and does not affect the result.
    long startTime = System.currentTimeMillis();
    double LAPV = varianceOfLaplacian(gray);
    long endTime = System.currentTimeMillis();
    long delta = endTime - startTime;
    Log.i(TAG, "Focus Metric = " + LAPV + " (" + (delta) + " msec)");
    return LAPV;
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

  @Override
  public void release() {
  }
}

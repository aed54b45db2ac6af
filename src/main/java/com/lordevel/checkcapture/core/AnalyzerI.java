package com.lordevel.checkcapture.core;

import org.opencv.core.Mat;

/**
 * One step of frame analysis. analyze returns true when it has drawn into the output frame.
 */
public interface AnalyzerI {
    boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer);
    void start();
    void onPause();
    void onResume();
    void release();
}

/*
 * Runs a fixed chain of analyzers over each camera frame after shrinking it. The constructor
 * builds a reduced colour buffer and a scratch buffer of the same size. analyze resizes the frame
 * into the first and passes both buffers to every analyzer in list order, with the same Conditions
 * and callbacks. Order matters because later analyzers read what earlier ones set in Conditions,
 * such as the lock status GuidanceAnalyzer reads after LockAnalyzer writes it. Lifecycle calls are
 * forwarded to each analyzer in the same order.
 */
package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.util.Log;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * This class composes a collection of Analyzers who each take a frame and
 * analyze a potential document.
 */
@SuppressWarnings({"unused"})
public class FrameAnalyzer implements AnalyzerI {

    private static final String TAG = "CC::FrameAnalyzer:";

    private Vector<AnalyzerI> analyzers = new Vector<AnalyzerI>();
    private Size choppedSize;
    private Mat choppedMat;
    private Mat scratchChoppedMat;
    private ContourAnalyzer contourAnalyzer;


    // Integer division truncates: 1280x720 with chopFactor 4 gives 320x180, and 1281 would also
    // give 320; a chopFactor of zero throws ArithmeticException.
    public FrameAnalyzer(CaptureViewRendererI renderer, CCJavaCameraView cameraView, int sizeX, int sizeY, int chopFactor) {
        int choppedX = sizeX / chopFactor;
        int choppedY = sizeY / chopFactor;
        choppedSize = new Size(choppedX, choppedY);
        choppedMat = new Mat(choppedSize, CvType.CV_8UC3);
        scratchChoppedMat = new Mat(choppedSize, CvType.CV_8UC3);
        analyzers.add(new ImageAnalyzer());
        analyzers.add(contourAnalyzer = new ContourAnalyzer(choppedX, choppedY));
        analyzers.add(new MotionAnalyzer(cameraView.getContext()));
        analyzers.add(new CameraAnalyzer(cameraView));
        analyzers.add(new FocusAnalyzer());
        analyzers.add(new LockAnalyzer());
        analyzers.add(new GuidanceAnalyzer(renderer));
    }

    @Override
    public boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer) {
        boolean candidateFrame = false;
        Size sz = output.size();
        long start_time = System.currentTimeMillis();
        // Nearest-neighbour shrink into the preallocated buffer, so each analyzer sees the reduced
        // 3-channel image, not the full frame.
        Imgproc.resize(frame, choppedMat, choppedSize, 0, 0, Imgproc.INTER_NEAREST);
        long end_time = System.currentTimeMillis();
        long time_span = end_time - start_time;
        Log.i(TAG, "Frame analyzer resize took " + time_span + " msec");

        if (conditions.getDebugStage() != Conditions.DebugStage.DBG_STAGE_NONE) {
            // The scratch buffer is blanked only in debug stages; otherwise it keeps what was
            // drawn into it on earlier frames.
            scratchChoppedMat.setTo(new Scalar(0.0d, 0.0d, 0.0d));
        }

        for (AnalyzerI a : analyzers) {
            start_time = System.currentTimeMillis();
            // Results are OR-ed, so one true is enough; ImageAnalyzer, MotionAnalyzer,
            // LockAnalyzer and GuidanceAnalyzer always return false.
            candidateFrame |= a.analyze(choppedMat, scratchChoppedMat, conditions, capturer);
            time_span = System.currentTimeMillis() - start_time;
            if (time_span > 25) {
                Log.i(TAG, a + " time took " + time_span + " msec");
            }
        }
        if (candidateFrame) {
            // Scales the scratch overlay back up to the output size read before the loop.
            Imgproc.resize(scratchChoppedMat, output, sz);
        }
        return candidateFrame;
    }

    @Override
    public void start() {
        for (AnalyzerI a : analyzers) {
            a.start();
        }
    }

    @Override
    public void onPause() {
        for (AnalyzerI a : analyzers) {
            a.onPause();
        }
    }

    @Override
    public void onResume() {
        for (AnalyzerI a : analyzers) {
            a.onResume();
        }
    }


    @Override
    public void release() {
        for (AnalyzerI a : analyzers) {
            a.release();
        }
        // An emptied list makes later lifecycle calls loop over nothing.
        analyzers.clear();
        contourAnalyzer = null;
        choppedMat.release();
        scratchChoppedMat.release();
    }

}

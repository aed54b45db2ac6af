/*
 * Robolectric unit tests of the capture core, run without an activity. They cover the level rules
 * and focus thresholds in Conditions, the CheckCaptureManager state machine driven through its
 * event methods, and PostProcessor output in black and white, gray and colour, with a border and
 * with a blurred frame. A last test covers a MICR reader whose files are all missing. The tests
 * that use OpenCV call OpenCVLoader.initDebug first, and private fields are reached by reflection.
 * checkCorners gives the check's corners in the test frame in lower left, upper left, upper right,
 * lower right order.
 */
package com.lordevel.checkcapture.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {

    @Test
    public void conditionLevelsRiseOneStepAtATimeAndFallBelowAFailedCondition() {
        Conditions c = new Conditions();
        // From LEVEL_INIT a true contrast condition is ignored, because the level rises only to
        // the next step.
        c.conditionChanged(Conditions.LEVEL_CONTRAST, true);
        assertEquals(Conditions.LEVEL_INIT, c.getLevel());
        c.conditionChanged(Conditions.LEVEL_SETTLED, true);
        c.conditionChanged(Conditions.LEVEL_CONTRAST, true);
        // Settled, contrast and lighting arrive in order, so the level climbs one step per call to
        // LEVEL_LIGHTING.
        c.conditionChanged(Conditions.LEVEL_LIGHTING, true);
        assertEquals(Conditions.LEVEL_LIGHTING, c.getLevel());
        // A failure above the current level leaves it unchanged.
        c.conditionChanged(Conditions.LEVEL_CAMERA, false);
        assertEquals(Conditions.LEVEL_LIGHTING, c.getLevel());
        // A failed contrast drops the level to the step below contrast, LEVEL_SETTLED.
        c.conditionChanged(Conditions.LEVEL_CONTRAST, false);
        assertEquals(Conditions.LEVEL_SETTLED, c.getLevel());

        c.setIsFront(false);
        c.setDocumentKind(CheckCaptureManager.DocumentKind.DOC_CARD);
        // Back side and card kind give focus thresholds of 40 / 1.5 ≈ 26.67 and 12 / 1.5 = 8.
        assertEquals(40.0 / 1.5, c.getFocusThreshold(), 1e-9);
        assertEquals(12.0 / 1.5, c.getPostProcessingFocusThreshold(), 1e-9);
    }

    @Test
    public void stateMachineClimbsStepByStepAndFallsBackOnLowContrastOrLongLowLight() throws Exception {
        OpenCVLoader.initDebug();
        CCJavaCameraView view = new CCJavaCameraView(RuntimeEnvironment.getApplication(), null);
        // The stub renderer ignores every call, so only the state machine is exercised.
        CaptureViewRendererI renderer = new CaptureViewRendererI() {
            public void showGuidanceIcon(int iconID) {}
            public void createOverlays(boolean requireTilt) {}
            public void release() {}
        };
        // the kind it is made for reaches its conditions
        CheckCaptureManager card = new CheckCaptureManager(null, renderer, view, 1280, 720, CheckCaptureManager.DocumentKind.DOC_CARD);
        Field conditions = CheckCaptureManager.class.getDeclaredField("conditions");
        conditions.setAccessible(true);
        // A manager built for DOC_CARD hands that kind to its private Conditions.
        assertEquals(CheckCaptureManager.DocumentKind.DOC_CARD, ((Conditions) conditions.get(card)).getDocumentKind());
        CheckCaptureManager m = new CheckCaptureManager(null, renderer, view, 1280, 720, CheckCaptureManager.DocumentKind.DOC_CHECK);
        assertEquals("Map1.Init", state(m));
        // Contrast in Init is ignored; only Settled moves the machine on.
        m.Contrast();
        assertEquals("Map1.Init", state(m));
        m.Settled();
        // Light in Settled is ignored until Contrast has come first.
        m.Light();
        assertEquals("Map1.Settled", state(m));
        m.Contrast();
        m.Light();
        m.Camera();
        assertEquals("Map1.Camera", state(m));
        // A lock with 0 edges leaves Camera; one with 2 edges enters LockInit.
        m.Lock(0);
        assertEquals("Map1.Camera", state(m));
        m.Lock(2);
        assertEquals("Map1.LockInit", state(m));
        // focus has not had its 2 s to settle
        m.Lock(4);
        assertEquals("Map1.LockInit", state(m));
        m.LowContrast();
        assertEquals("Map1.Settled", state(m));
        // low light counts once no light has been seen for 2 s
        m.LowLight();
        assertEquals("Map1.Settled", state(m));
        try {
            // Sleeping 2100 ms passes the 2 s window, so the second LowLight drops the machine
            // back to Init.
            Thread.sleep(2100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        m.LowLight();
        assertEquals("Map1.Init", state(m));
        // release is called once the manager is no longer needed.
        m.release();
    }

    private static String state(CheckCaptureManager m) {
        // State names come back as "Map1." followed by the state.
        return m._fsm.getState().getName();
    }

    @Test
    public void postProcessingDeskewsToTheWidthInTheColourAskedWithItsBorder() {
        OpenCVLoader.initDebug();
        Mat frame = new Mat();
        // imread yields BGR, which is converted to the RGBA layout the processor is given.
        Imgproc.cvtColor(Imgcodecs.imread("src/test/resources/capture/check-front.png"), frame, Imgproc.COLOR_BGR2RGBA);
        PostProcessor p = new PostProcessor(null);
        Conditions c = new Conditions();

        // Size(800, 0) fixes the width at 800 and leaves the height to the corners.
        Mat bw = p.processedImage(frame, checkCorners(), new Size(800, 0), CheckCaptureManager.OutputColor.COLOR_BW, 0, c);
        assertEquals(800, bw.cols());
        // The expected height is 800 * 526 / 1126 = 373 by integer division, allowed to be off by
        // 1.
        assertEquals(800 * 526 / 1126, bw.rows(), 1);
        assertEquals(1, bw.channels());
        Mat mid = new Mat();
        Core.inRange(bw, new org.opencv.core.Scalar(1), new org.opencv.core.Scalar(254), mid);
        // Black and white output has no value from 1 to 254, only 0 and 255.
        assertEquals(0, Core.countNonZero(mid));

        Mat gray = p.processedImage(frame, checkCorners(), new Size(800, 0), CheckCaptureManager.OutputColor.COLOR_GRAY, 0, c);
        assertEquals(1, gray.channels());
        Core.inRange(gray, new org.opencv.core.Scalar(1), new org.opencv.core.Scalar(254), mid);
        assertTrue(Core.countNonZero(mid) > 0);

        Mat color = p.processedImage(frame, checkCorners(), new Size(800, 0), CheckCaptureManager.OutputColor.COLOR_COLOR, 10, c);
        assertEquals(3, color.channels());
        // A 10 percent border on each side of 800 adds 80 + 80, giving 960 columns.
        assertEquals(960, color.cols());
        // The top-left pixel and a left-edge pixel halfway down both read 40, the border's value.
        assertEquals(40.0, color.get(0, 0)[0], 0);
        assertEquals(40.0, color.get(color.rows() / 2, 2)[1], 0);

        Mat blurred = new Mat();
        Imgproc.GaussianBlur(frame, blurred, new Size(31, 31), 0);
        // After a 31 x 31 Gaussian blur, processedImage returns null instead of an image.
        assertNull(p.processedImage(blurred, checkCorners(), new Size(800, 0), CheckCaptureManager.OutputColor.COLOR_BW, 0, c));
    }

    @Test
    public void aMicrReaderThatFailsToBuildLeavesTheReaderLockFree() throws Exception {
        OpenCVLoader.initDebug();
        // no symbol or template files
        PostProcessor p = new PostProcessor(name -> null);
        p.setWantsMicrAnalysis(true);
        Field loader = PostProcessor.class.getDeclaredField("micrLoaderThread");
        loader.setAccessible(true);
        ((Thread) loader.get(p)).join(60000);
        // micrReader runs on another thread and must return null within 10 s; blocking on the
        // reader lock would time out and fail the test.
        assertNull(Executors.newSingleThreadExecutor().submit(p::micrReader).get(10, TimeUnit.SECONDS));
    }

    /** The check's corners in that frame: lower left, upper left, upper right, lower right. */
    private static Corner[] checkCorners() {
        // The corners are in the order lower left, upper left, upper right, lower right.
        return new Corner[] {
                new Corner(new Point(76.8, 612)), new Corner(new Point(115.2, 108)),
                new Corner(new Point(1164.8, 108)), new Corner(new Point(1203.2, 612))};
    }
}

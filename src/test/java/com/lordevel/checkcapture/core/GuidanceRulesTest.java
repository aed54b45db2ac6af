/*
 * Robolectric unit tests of guidance geometry and guidance decisions. They check
 * CaptureViewHelper's reticule points for each document kind and tilt, the icon GuidanceAnalyzer
 * elects from a Conditions, and the lock status LockAnalyzer derives from four corners. The
 * renderer and events stubs record each requested icon and each Lock edge count in the icons and
 * locks lists, which the tests read back. CaptureViewHelper's document kind persists between
 * calls, so tearDown puts it back to DOC_CHECK for the tests that follow.
 */
package com.lordevel.checkcapture.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordevel.checkcapture.core.CheckCaptureManager.DocumentKind;
import com.lordevel.checkcapture.core.LockAnalyzer.LockStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuidanceRulesTest {

    @After
    public void tearDown() {
        CaptureViewHelper.setDocumentKind(DocumentKind.DOC_CHECK);
    }

    private static void assertReticule(boolean tilt, double... xy) {
        // The points are for a 1000 x 600 view; xy holds x, y pairs in the order lower left, upper
        // left, upper right, lower right.
        List<Point> points = CaptureViewHelper.getReticulePoints(tilt, new Size(1000, 600));
        for (int i = 0; i < 4; i++) {
            assertEquals(xy[2 * i], points.get(i).x, 1e-6);
            assertEquals(xy[2 * i + 1], points.get(i).y, 1e-6);
        }
    }

    @Test
    public void reticulePointsFollowTheKindAndTheTilt() {
        CaptureViewHelper.setDocumentKind(DocumentKind.DOC_CHECK);
        // For a check with tilt, the bottom corners sit 60 px in from each side and the top
        // corners 90 px in; both rows keep 90 px from the top and bottom edges. Without tilt the
        // top corners line up with the bottom ones.
        assertReticule(true, 60, 510, 90, 90, 910, 90, 940, 510);
        assertReticule(false, 60, 510, 60, 90, 940, 90, 940, 510);
        CaptureViewHelper.setDocumentKind(DocumentKind.DOC_CARD);
        assertReticule(true, 120, 510, 180, 90, 820, 90, 880, 510);
        // Setting the kind that is already set returns false.
        assertFalse(CaptureViewHelper.setDocumentKind(DocumentKind.DOC_CARD));
        CaptureViewHelper.setDocumentKind(DocumentKind.DOC_PAGE);
        // The page reticule is upright: x from 180 to 820, y from 30 to 570.
        assertReticule(true, 180, 570, 180, 30, 820, 30, 820, 570);
    }

    /** The icons the renderer was asked for, and the Lock counts sent. */
    private final List<Integer> icons = new ArrayList<>();
    private final List<Integer> locks = new ArrayList<>();
    private final CaptureViewRendererI renderer = new CaptureViewRendererI() {
        public void showGuidanceIcon(int iconID) { icons.add(iconID); }
        public void createOverlays(boolean requireTilt) {}
        public void release() {}
    };
    private final CaptureEventsI events = new CaptureEventsI() {
        public void Camera() {}
        public void Contrast() {}
        public void Light() {}
        public void Lock(int numEdges) { locks.add(numEdges); }
        public void LowContrast() {}
        public void LowLight() {}
        public void Settled() {}
        public void Start() {}
        public void Unstable() {}
        public void triggeredFocus() {}
    };

    /** The icon shown once the same choice has held for seven frames. */
    private int elected(GuidanceAnalyzer guidance, int level, LockStatus status, boolean stable, boolean focus) {
        Conditions c = new Conditions();
        c.setLevel(level);
        c.setLockStatus(status);
        c.setIsStable(stable);
        c.setGoodFocus(focus);
        // The frame's content is never set; the same Mat serves as both input and output.
        Mat frame = new Mat(180, 320, CvType.CV_8UC3);
        icons.clear();
        for (int i = 0; i < 7; i++) {
            guidance.analyze(frame, frame, c, events);
        }
        // This throws if no icon was requested during the seven frames.
        return icons.get(icons.size() - 1);
    }

    @Test
    public void guidanceIsElectedFromTheLevelThenTheLockStatus() {
        OpenCVLoader.initDebug();
        GuidanceAnalyzer g = new GuidanceAnalyzer(renderer);
        assertEquals(CaptureViewRendererI.ICON_LIGHTING, elected(g, 2, LockStatus.LOCK_LOCKED, true, true));
        // a new choice first clears the icon
        assertEquals(CaptureViewRendererI.ICON_NONE, (int) icons.get(0));
        // At level 1 the contrast icon is elected, whatever the lock status.
        assertEquals(CaptureViewRendererI.ICON_CONTRAST, elected(g, 1, LockStatus.LOCK_LOCKED, true, true));
        // At level 6 an unstable device gets the steady icon even while the lock status is
        // LOCK_LOCKED.
        assertEquals(CaptureViewRendererI.ICON_STEADY, elected(g, 6, LockStatus.LOCK_LOCKED, false, true));
        // Tilted back calls for the opposite move, tilt forward, and the reverse holds at 564.
        assertEquals(CaptureViewRendererI.ICON_TILT_FORWARD, elected(g, 6, LockStatus.LOCK_TILTED_BACK, true, true));
        assertEquals(CaptureViewRendererI.ICON_NOT_FOCUSSED, elected(g, 7, LockStatus.LOCK_LOCKED, true, false));
        // At level 4 the lock status decides, even though the device is unstable and out of focus.
        assertEquals(CaptureViewRendererI.ICON_TILT_BACK, elected(g, 4, LockStatus.LOCK_TILTED_FORWARD, false, false));
        assertEquals(CaptureViewRendererI.ICON_MOVE_CLOSER, elected(g, 4, LockStatus.LOCK_TOO_FAR, true, true));
        assertEquals(CaptureViewRendererI.ICON_MOVE_BACK, elected(g, 4, LockStatus.LOCK_TOO_CLOSE, true, true));
        // A partial lock elects no icon.
        assertEquals(CaptureViewRendererI.ICON_NONE, elected(g, 4, LockStatus.LOCK_PARTIAL, true, true));

        // the elected text is drawn on the output, which the frame analyzer shows, not on the frame
        Conditions c = new Conditions();
        c.setLevel(2);
        Mat frame = Mat.zeros(180, 320, CvType.CV_8UC3);
        Mat output = Mat.zeros(180, 320, CvType.CV_8UC3);
        for (int i = 0; i < 7; i++) {
            g.analyze(frame, output, c, events);
        }
        assertTrue(Core.countNonZero(output.reshape(1)) > 0);
        // Seven frames at level 2 draw the text into output and leave the all-zero frame
        // untouched.
        assertEquals(0, Core.countNonZero(frame.reshape(1)));
    }

    private LockStatus lockStatus(double... xy) {
        Conditions c = new Conditions();
        Corner[] corners = new Corner[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Corner(new Point(xy[2 * i], xy[2 * i + 1]));
        }
        c.setCorners(corners);
        // The frame is an empty 1280 x 720 four-channel Mat with no output; each call appends one
        // Lock count to locks.
        new LockAnalyzer().analyze(new Mat(720, 1280, CvType.CV_8UC4), null, c, events);
        return c.getLockStatus();
    }

    @Test
    public void lockStatusComparesTheCornersWithTheReticule() {
        OpenCVLoader.initDebug();
        // the check reticule of a 1280x720 frame: 76.8, 612 / 115.2, 108 / 1164.8, 108 / 1203.2, 612
        assertEquals(LockStatus.LOCK_LOCKED, lockStatus(80, 610, 118, 110, 1160, 110, 1200, 610));
        assertEquals(4, (int) locks.get(0));
        // Upper corners 150 px in from the reticule read as tilted back; upper corners pushed out
        // to the frame edges read as tilted forward.
        assertEquals(LockStatus.LOCK_TILTED_BACK, lockStatus(76.8, 612, 265.2, 108, 1014.8, 108, 1203.2, 612));
        assertEquals(LockStatus.LOCK_TILTED_FORWARD, lockStatus(76.8, 612, 0, 108, 1280, 108, 1203.2, 612));
        // A small quadrilateral well inside the reticule is too far.
        assertEquals(LockStatus.LOCK_TOO_FAR, lockStatus(500, 450, 538.4, 270, 741.6, 270, 780, 450));
        // tilted back, only the lower edge lies on the reticule
        assertEquals(1, (int) locks.get(1));
        // The too-far quadrilateral matches 0 edges; the third call's count is not checked.
        assertEquals(0, (int) locks.get(3));
        // the lower corners on the reticule, the upper ones 80 px inside it: not locked
        assertEquals(LockStatus.LOCK_TOO_FAR, lockStatus(76.8, 612, 195.2, 108, 1084.8, 108, 1203.2, 612));
        // This case matches only its lower edge, 1 count, and still reads as too far rather than
        // locked.
        assertEquals(1, (int) locks.get(4));
    }
}

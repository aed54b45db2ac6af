package com.lordevel.checkcapture.core;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * The Lock Analyzer examimes the reticule points and the four corners to identify if they are
 * in the same place, and thus, locked together.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class LockAnalyzer implements AnalyzerI {

    // Distance margin between the current crop region (usually the preview crop)
    // and the document for which the margin lock is acquired, as a fraction of the frame width.
    private static final double DCheckMargin = 0.04;
    private static final double DPageMargin = 0.05;
    private static final double DCardMargin = 0.08;
    private static final int kTiltEdgesThreshold = 1;
    // Shared by all instances and reassigned on every analyze call; the isClose helpers read it,
    // so it must be set before any edge test.
    private static double D = 0.0;

    @Override
    public void start() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }


    public enum LockStatus {
        LOCK_LOCKED,
        LOCK_NOT_FOUND,
        LOCK_TOO_CLOSE,
        LOCK_TOO_FAR,
        LOCK_TILTED_FORWARD,
        LOCK_TILTED_BACK,
        LOCK_PARTIAL,
        LOCK_UNKNOWN
    }

    @Override
    public boolean analyze(Mat img, Mat output, Conditions conditions, CaptureEventsI capturer) {

        Corner[] corners = conditions.getCorners();
        CheckCaptureManager.DocumentKind doc_kind = conditions.getDocumentKind();
        double width = img.width();
        // Checks use 4%, cards 8%, and any other kind 5% of the frame width, e.g. 0.04 * 480 =
        // 19.2 px for a check.
        D = (doc_kind == CheckCaptureManager.DocumentKind.DOC_CHECK ? DCheckMargin : CheckCaptureManager.DocumentKind.DOC_CARD == doc_kind ? DCardMargin : DPageMargin)*width;
        boolean requireTilt = conditions.getRequireTilt();
        List<Point> points = CaptureViewHelper.getReticulePoints(requireTilt, img.size());

        /**
         * Since the doc is rotated (not randomly) we have to check
         * to see if the angle is correct vs. the correct orientation.
         * We also check the closeness of the four edges.
         *
         * Rotation Corner Identification
         *
         *      0       3
         *
         *      1       2
         *
         *
         * di = euclid(ri)
         * Careful to align the points correctly.
         * Verify the 0,1, 1,2, 2,3, 3,0 lines angle. This satisfies the
         * first valance, but the second angle may be near flipped (horizontal)
         * Verify that for each pair, c = center,
         *
         *               3.     2.
         *               .      .
         *               TTTTTTTTTT
         *    1.           0.    1.
         *
         *     if c1 < c2 -> or slope is same, but reverse direction, then the correct alignment exists
         *     if c1 > c3 -> slope has increased which has reduced the angle, which might be > 10degrees
         *     If the angle is correct and either c1 or c3 is split by more than threshold(10% of width?)
         *     Then there is an error condition.
         *
         */

        double docWidth = Math.abs(points.get(2).x - points.get(1).x);
        // Tolerance is 10% of the reticule width between points 1 and 2, e.g. 400 px gives 40 px.
        double slope_epsilon = 0.10 * docWidth;
        boolean tiltsClose = true;
        int tiltLeftStatus = 0;
        int tiltRightStatus = 0;
        int edges_locked = 0;
        // Verify there are four lines close to the corners in position.
        // Although it is a rectangle, lines close is stronger that angles close
        for (int i = 0; i < 4; i++) {
            // Edges run 0-1, 1-2, 2-3, 3-0. Only the side edges starting at 0 and 2 also need
            // their tilt to match before they count as locked.
            int start = i;
            int end = (i == 3 ? 0 : i + 1);
            boolean line_close = isLineClose(start, end, corners, points, slope_epsilon);
            boolean tilt_close = true;
            if (start == 0) {
                tiltLeftStatus = slopeCompare(points.get(0), points.get(1), corners[0], corners[1], slope_epsilon);
                tilt_close = tiltLeftStatus == 0;
            } else if (start == 2) {
                tiltRightStatus = slopeCompare(points.get(2), points.get(3), corners[2], corners[3], slope_epsilon);
                tilt_close = tiltRightStatus == 0;
            }
            boolean edge = line_close && tilt_close;
            conditions.setEdgeIsClose(i, edge);
            tiltsClose = tiltsClose && tilt_close;
            edges_locked += edge ? 1 : 0;
        }
        int numPointsGood = 0;
        for (int i = 0; i < 4; i++) {
            // A corner counts when it is good and separated from the next corner, wrapping 3 to 0,
            // giving 0 to 4.
            int end = (i == 3 ? 0 : i + 1);
            if (corners[i].isGood() && corners[i].separated(corners[end])) {
                numPointsGood++;
            }
        }
        conditions.setNumGoodPoints(numPointsGood);
        conditions.setNumEdgesFound(edges_locked);

        // Reported before the status is derived, with the raw count of 0 to 4.
        capturer.Lock(edges_locked);

        LockStatus lock_status = determineLockStatus(edges_locked, tiltLeftStatus, tiltRightStatus, numPointsGood);
        conditions.setLockStatus(lock_status);

        return false;
    }

    // Checked in priority order: full lock, tilted forward, tilted back, partial, too far, else
    // unknown. Same-sign side tilts with at least one locked edge are classed as tilted above, so
    // twisted only yields partial when no edge is locked.
    private LockStatus determineLockStatus(int edges_locked, int tiltLeftStatus, int tiltRightStatus, int numPointsGood) {
        LockStatus lock_status = LockStatus.LOCK_UNKNOWN;
        boolean twisted = ((tiltRightStatus == tiltLeftStatus) && (tiltRightStatus != 0));
        boolean tiltedBack = (tiltLeftStatus == 1) && (tiltRightStatus == 1);
        boolean tiltedFront = (tiltLeftStatus == -1) && (tiltRightStatus == -1);

        if ((edges_locked == 4) && (numPointsGood == 4)) {
            lock_status = LockStatus.LOCK_LOCKED;
        } else if ((edges_locked >= kTiltEdgesThreshold) && tiltedFront) {
            lock_status = LockStatus.LOCK_TILTED_FORWARD;
        } else if ((edges_locked >= kTiltEdgesThreshold) && tiltedBack) {
            lock_status = LockStatus.LOCK_TILTED_BACK;
        } else if ((edges_locked >= 2) || twisted) {
            lock_status = LockStatus.LOCK_PARTIAL;
        } else if ((numPointsGood == 4) && (edges_locked <= 1)) {
            lock_status = LockStatus.LOCK_TOO_FAR;
        }
        return lock_status;
    }

    // Return true if four points are within threshold distance and they have same slope.
    // Note: corners (tilt-x, y) points are opposite (mirrored) such that when both are be
    // same angle. So a tilt-y match indicates the rectange is closely aligned whereas a tilt-x match
    // indicate the rectangle is severly twisted. An inexact match tilt-x fit can indicate either.
     static boolean isLineClose(int start, int end, Corner[] corners, List<Point> points, double slope_epsilon) {
        boolean start_close = false;
        boolean end_close = false;
        boolean slopeMatched = true;

        if ((start == 0) || (start == 1)) {
            start_close = isClose(points.get(0), points.get(1), corners[start]);
        } else {
            start_close = isClose(points.get(2), points.get(3), corners[start]);
        }

        if ((end == 0) || (end == 1)) {
            end_close = isClose(points.get(0), points.get(1), corners[end]);

        } else {
            end_close = isClose(points.get(2), points.get(3), corners[end]);
        }
        // Slope matching is only done for lines starting at corners 0 and 2
        if ((start == 1) || (start == 3)) {
            slopeMatched = true;
        } else {
            // Start 0 pairs with end 1 and start 2 with end 3, matching the two side edges.
            slopeMatched = (slopeCompare(points.get(start), points.get(end), corners[start], corners[end], slope_epsilon) == 0);
        }
        return slopeMatched && start_close && end_close;
    }


    // Return true if corner is within D of the line.
    private static boolean isClose(Point lp1, Point lp2, Corner corner) {
        double distance = 0.0;

        // For a nearly vertical line, the slope and intercept become, inconsintent.
        // However the point is close to the reticule if very close (within a few pixels)
        // of the (vertical) line
        if (Math.abs(lp1.x - lp2.x) < 2.0) {
            // Treated as vertical when the endpoints differ by under 2 px in x.
            distance = Math.abs(lp2.x - corner.x);
        } else {
            double m = slopeOfLine(lp1, lp2);
            double b = lp1.y - lp1.x * m;
            // x= (y - b)/m
            double x = (corner.y - b) / m;  // x value on line
            distance = Math.abs(x - corner.x);
        }
        return corner.isGood() && (distance <= D);
    }

    // Return true if two points are within D of each other.
    private static boolean isClose(Point p1, Corner corner) {
        double distance = Math.sqrt((corner.x - p1.x) * (corner.x - p1.x) + (corner.y - p1.y) * (corner.y - p1.y));
        // Strict bound, unlike the line test.
        return corner.isGood() && (distance < D);
    }

    // Return slope of a line.
    private static double slopeOfLine(Point p1, Point p2) {
        return (p1.y - p2.y) / (p1.x - p2.x);
    }

    // Compare the x-offset between the corners with the x-offset between the reticule points:
    // Return 1 if the corner offset is smaller than the reticule offset
    //        0 if the corner offset is within epsilon of the reticule offset
    //        -1 if the corner offset is larger than the reticule offset.
    private static int slopeCompare(Point pt1, Point pt2, Corner corner1, Corner corner2, double epsilon) {
        // "Slope" here is a signed x-offset, not dy/dx. E.g. reticule offset 0 and corner offset
        // -30 with epsilon 20 gives 1, since the corner offset is smaller.
        double slope = pt1.x - pt2.x;
        double cslope = corner1.x - corner2.x;
        double delta = cslope - slope;
        return (Math.abs(delta) < epsilon) ? 0 : (cslope < slope) ? 1 : -1;
    }

    @Override
    public void release() {
    }
}

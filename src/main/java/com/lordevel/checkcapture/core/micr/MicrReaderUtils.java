/*
 * Helpers for a MICR line reader that locate the code band at the bottom of a check image and turn
 * binary contours into symbol-sized boxes. The usual path is that extractMicrIplFromCheckImage
 * gives the band's rectangle, findContours gives the raw bounding boxes, and reduceContours merges
 * and filters those boxes in a chosen order before sorting them left to right. The other helpers
 * give statistics over box lists, turn recognised symbols into text and check the routing digits,
 * deskew the band and draw debug markup. Several helpers change the Rect or MicrSymbol objects
 * passed in rather than copying them, so callers that reuse the inputs see the new values.
 * findContours writes into the static MicrReader.hierarchy and MicrReader.approxCurve Mats, so
 * calls must not overlap.
 */
package com.lordevel.checkcapture.core.micr;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.core.CoreUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Every member is static, and every method except isRoutingChecksumOK is package-private.
 */
public class MicrReaderUtils {
    private static final String TAG = "MicrReaderUtil";

    private static final int kBoxFilterWindowSize = 3;
    private static final int scaleUpFactor = 4;

    /**
     * Returns a rectangle in the image's pixel coordinates. For example, a 1200 x 500 image has
     * aspect ratio 2.4, so the check is taken as 8.5 x 3.5 inches. That gives about 141.2 px per
     * inch across and 142.9 px per inch down, a left margin of 17 px, a right margin of 35 px and
     * an ROI width of 1148.
     */
    static Rect extractMicrIplFromCheckImage(Mat img) {
        float aspectRatio = (float)img.width()/(float)img.height();
        CCLog.d(TAG, "MICR: check image is " + img.width() + " x " + img.height());
        CCLog.d(TAG, "MICR: check aspect ratio is " + aspectRatio);
        float realWidth;
        float realHeight;
        // The aspect-ratio bands map to assumed check sizes. Below 2.26 the check is 6 x 2.75
        // inches, below 2.38 it is 8 x 3.5, below 2.6 it is 8.5 x 3.5, and otherwise it is 8.5 x
        // 3.
        if ( aspectRatio < 2.26f )
            realWidth = 6.0f;
        else if ( aspectRatio < 2.38f )
            realWidth = 8.0f;
        else if ( aspectRatio < 2.6f )
            realWidth = 8.5f;
        else
            realWidth = 8.5f;

        if ( aspectRatio < 2.26f )
            realHeight = 2.75f;
        else if ( aspectRatio < 2.38f )
            realHeight = 3.5f;
        else if ( aspectRatio < 2.6f )
            realHeight = 3.5f;
        else
            realHeight = 3.f;

        // The horizontal and vertical scales are kept separate, so an image stretched differently
        // on each axis still maps inches to pixels correctly on each axis.
        float wPixelToScaleRatio = (float)img.width()/realWidth;
        float hPixelToScaleRatio = (float)img.height()/realHeight;
        CCLog.d(TAG, "MICR: check size  = " + realHeight + " x " + realWidth);
        CCLog.d(TAG, "MICR: check scale = " + wPixelToScaleRatio + " x " + hPixelToScaleRatio);

        // left and right offsets in inches
        float leftOffsetInInches = 0.125f;
        float rightOffsetInInches = 0.25f;
        // Casting to int truncates, so each margin is rounded down to whole pixels.
        int leftOffsetInPixels = (int) (wPixelToScaleRatio * leftOffsetInInches);
        int rightOffsetInPixels = (int) (wPixelToScaleRatio * rightOffsetInInches);

        // the MICR band is the bottom 0.75 inch of the check
        int roi_x = leftOffsetInPixels;
        // The band is placed so that it ends at the bottom row of the image, and its height in
        // pixels is MicrReader.MICR_ROI_HEIGHT_INCHES times the vertical scale.
        int roi_y = (int) (img.height() - MicrReader.MICR_ROI_HEIGHT_INCHES * hPixelToScaleRatio);

        int roi_width = img.width() - leftOffsetInPixels - rightOffsetInPixels;
        int roi_height = (int) (MicrReader.MICR_ROI_HEIGHT_INCHES * hPixelToScaleRatio);
        Rect roi = new Rect(roi_x, roi_y, roi_width, roi_height);
        CCLog.d(TAG, "MICR ROI: " + roi);

        return roi;
    }

    // Measure of distance for set partitioning
    //
    static double squaredDiff(double w, Rect box, Vector<Rect> boxes) {
        // boxes is taken as a grid laid out by scaleBoxes with pitch w and starting at boxes[0].x.
        // N picks the grid cell that box.x falls into, and the result is the squared gap between
        // the right edges of that cell and the box. For example, with x0=10 and w=20, a box at
        // x=55 with width 12 gives N=2; that cell's right edge is 69 and the box's is 66, so the
        // result is 9. box.x must lie inside the grid so that N indexes an existing cell.
        int x0 = boxes.get(0).x;
        int N = (int)((box.x - x0) / w);
        Rect rect = boxes.get(N);
        double D = (rect.x + rect.width - 1) - (box.x + box.width - 1);
        return D*D;
    }

    // Measure of distance for set partitioning
    //
    static double rmsDistance( double w, Vector<Rect> contours, Vector<Rect> boxes ) {
        // Returns the square root of the mean of squaredDiff over all contours against the same
        // grid. An empty contours vector gives 0/0, which is NaN.
        double sumDiffSq = 0.0;
        for(int c = 0; c < contours.size(); ++c) {
            Rect rect = contours.get(c);
            sumDiffSq += squaredDiff(w, rect, boxes);
        }
        double N = contours.size();
        return Math.sqrt(sumDiffSq / N);
    }

    // Given set partition boundaries, set the bounding boxes
    //
    static void scaleBoxes( Vector<Rect> boxes, int x0, double w ) {
        // The Rect objects are overwritten in place. Box i becomes x0 + floor(i*w) with width
        // floor(w); for example, w=20.5 puts box 3 at x0+61 with width 20.
        for(int i = 0; i < boxes.size(); ++i) {
            Rect rect = boxes.get(i);
            rect.x = (int)(i*w) + x0;
            rect.width = (int)w;
            boxes.set(i, rect);
        }
    }

    static Rect medianBox(Vector<Rect> boxes) {
        // Returns the element at index size/2, which is the upper middle one when the size is
        // even. The vector is not sorted here, so the caller must sort it first. An empty vector
        // throws.
        int N = boxes.size()/2;
        return boxes.get(N);
    }

    // Median of the y coordinate of the bounding boxes
    //
    static int medianY( Vector<Rect> boxes ) {
        // Boxes are not sorted here, so this gives the y of the middle box in the caller's current
        // order, for example by x.
        return medianBox(boxes).y;
    }

    // Median of the height coordinate of the bounding boxes
    //
    static int medianH( Vector<Rect> boxes ) {
        // Sorting a shallow clone leaves the caller's order untouched. The Rect objects themselves
        // are shared between the two vectors.
        Vector<Rect> boxes1 = (Vector<Rect>) boxes.clone();
        Collections.sort(boxes1, MicrReader.COMPARE_BY_HEIGHT);
        return medianBox(boxes1).height;
    }
    // Median of the center of the bounding boxes
    //
    static int medianCenter( Vector<Rect> boxes ) {
        // Sorts a clone by MicrReader.COMPARE_BY_CENTER, then returns the middle box's vertical
        // center, which is y + height/2 using integer division.
        Vector<Rect> boxes1 = (Vector<Rect>) boxes.clone();
        Collections.sort(boxes1, MicrReader.COMPARE_BY_CENTER);
        Rect box = medianBox(boxes1);
        return box.y + box.height/2;
    }

    // Average of the y coordinate of the bounding boxes
    //
    static int avgY( Vector<Rect> boxes ) {
        // Uses integer sum and integer division, so the result is truncated. An empty vector
        // throws ArithmeticException from the division by zero, and avgW and avgH behave the same
        // way.
        int sum = 0;
        for(int b = 0; b < boxes.size(); ++b){
            Rect rect = boxes.get(b);
            sum += rect.y;
        }
        return sum / boxes.size();
    }

    // Average of the width of the bounding boxes
    //
    static int avgW( Vector<Rect> boxes ) {
        int sum = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            sum += rect.width;
        }
        return sum / boxes.size();
    }

    // Minimum of the y coordinate of the bounding boxes
    //
    static int minY( Vector<Rect> boxes ) {
        int min = 1000;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.y < min ) {
                min = rect.y;
            }
        }
        // An empty vector returns 0 rather than the starting value.
        if ( boxes.size() <= 0 )
            min = 0;
        return min;
    }

    // Maximum of the y coordinate of the bounding boxes
    //
    static int maxY( Vector<Rect> boxes ) {
        // Starts from 0, so an empty vector returns 0.
        int max = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.y > max ) {
                max = rect.y;
            }
        }
        return max;
    }

    /**
     * Returns the largest bottom edge (y + height) over the boxes, which is one row past the
     * lowest covered row, or 0 when the vector is empty.
     */
    static int maxYH( Vector<Rect> boxes ) {
        int max = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.y + rect.height > max ) {
                max = rect.y + rect.height;
            }
        }
        return max;
    }

    // Maximum of the width of the bounding boxes
    //
    static int maxW( Vector<Rect> boxes ) {
        int max = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.width > max ) {
                max = rect.width;
            }
        }
        return max;
    }

    // Minimum of the width of the bounding boxes
    //
    static int minW( Vector<Rect> boxes ) {
        int min = 1000;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.width < min ) {
                min = rect.width;
            }
        }
        return min;
    }

    // Maximum of the height of the bounding boxes
    //
    static int maxH( Vector<Rect> boxes ) {
        int max = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.height > max ) {
                max = rect.height;
            }
        }
        return max;
    }

    // Minimum of the height of the bounding boxes
    //
    static int minH( Vector<Rect> boxes ) {
        int min = 1000;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            if ( rect.height < min ) {
                min = rect.height;
            }
        }
        return min;
    }

    // Average of the height of the bounding boxes
    //
    static int avgH( Vector<Rect> boxes ) {
        int sum = 0;
        for(int b = 0; b < boxes.size(); ++b) {
            Rect rect = boxes.get(b);
            sum += rect.height;
        }
        return sum / boxes.size();
    }

    /**
     * Collects each symbol's box() in the same order as the symbols, so index i still refers to
     * symbol i.
     */
    static Vector<Rect> boxesOfSymbols( Vector<MicrSymbol> symbols ) {
        Vector<Rect> boxes = new Vector<Rect>();

        for(int i = 0; i < symbols.size(); ++i) {
            boxes.add(symbols.get(i).box());
        }
        return boxes;
    }

    /**
     * The horizontal extent comes from the arguments and the vertical extent spans all boxes. For
     * example, boxes at y=10 with h=30 and y=14 with h=28 give Ymin 10, Ymax 42 and a height of
     * 32.
     */
    static Rect roiOfBoxes( int x, int w, Vector<Rect> boxes ) {
        int Ymin = minY(boxes);
        int Ymax = maxYH(boxes);
        return new Rect(x, Ymin, w, Ymax - Ymin);
    }

    /**
     * Keeps the symbols whose correlation is at least threshold, in their original order; a value
     * equal to the threshold is kept.
     */
    static Vector<MicrSymbol> filterSymbolsByCorrelation(Vector<MicrSymbol> symbols, double threshold) {
        Vector<MicrSymbol> results = new Vector<MicrSymbol>();
        for(int i = 0; i < symbols.size(); ++i) {
            MicrSymbol m = symbols.get(i);
            if ( m.correlation >= threshold ) {
                results.add(m);
            }
        }
        return results;
    }

    /**
     * Clamps each box's vertical span into the band from the top of bestBoxes to their lowest
     * bottom edge. The Rects in boxes are changed in place, and the returned vector holds those
     * same objects. For example, with Ymin 10 and Ymax 42, a box at y=5 with h=50 becomes y=10
     * with h=32.
     */
    static Vector<Rect> clipSegments( Vector<Rect> boxes, Vector<Rect> bestBoxes) {
        Vector<Rect> clippedBoxes = new Vector<Rect>();
        int Ymin = minY(bestBoxes);
        int Ymax = maxYH(bestBoxes);
        for(int i=0; i<boxes.size(); ++i) {
            Rect bb = boxes.get(i);
            int y = bb.y;
            bb.y = Math.max(y, Ymin);
            int oldYH = y + bb.height;
            int YH = Math.min(oldYH, Ymax);
            bb.height = YH - bb.y;
            clippedBoxes.add(i, bb);
        }
        return clippedBoxes;
    }

    /**
     * Builds a regular row of equal boxes from x=0 up to the last box's x. The last element must
     * therefore be the rightmost box, and the vector must not be empty.
     */
    static Vector<Rect> approxBoxes( Vector<Rect> boxes ) {
        Vector<Rect> newBoxes = new Vector<Rect>();

        Rect lastBox = boxes.get(boxes.size()-1);
        int w = maxW(boxes);

        // The 1-pixel pad above and below covers rows from minY-1 through maxYH. For example, with
        // boxes from y=10 to a bottom edge of 42, y is 9 and h is 35.
        int y = minY(boxes) - 1;
        int h = maxYH(boxes) - y + 2;

        int end = lastBox.x;
        // With w=20 and the last box at x=100, boxes start at 0, 20, 40, 60, 80 and 100, giving
        // six boxes. The end bound is inclusive.
        for(int x = 0; x <= end; x += w) {
            Rect box = new Rect(x, y, w, h);
            newBoxes.add(box);
        }

        return newBoxes;
    }

    /**
     * Keeps the boxes whose width and height fall strictly between 80% and 120% of the smallest
     * and largest sizes in bestBoxes. The kept Rects are the same objects as in the input.
     */
    static Vector<Rect> dropBoxes( Vector<Rect> boxes, Vector<Rect> bestBoxes ) {
        Vector<Rect> keepers = new Vector<Rect>();

        int Hmax = maxH(bestBoxes);
        int Hmin = minH(bestBoxes);
        int Wmax = maxW(bestBoxes);
        // For example, bestBoxes widths ranging from 10 to 20 give wmin 8 and wmax 24. Because the
        // tests are strict, a box exactly 8 or 24 wide is dropped.
        int wmin = (int)(0.8*minW(bestBoxes));
        int wmax = (int)(1.2*Wmax);
        int hmin = (int)(0.8*Hmin);
        int hmax = (int)(1.2*Hmax);
        for(int i=0; i<boxes.size(); ++i) {
            Rect box = boxes.get(i);
            int w = box.width;
            int h = box.height;
            if ( w > wmin && w < wmax && h > hmin && h < hmax ) {
                keepers.add(boxes.get(i));
            }
            else {
                CCLog.d(TAG, String.format("Dropped box [%d x %d]", box.width, box.height));
            }
        }
        return keepers;
    }

    /**
     * Only the upper bound in maxes is compared; mins is not read. The same holds for notTooTall.
     */
    static boolean notTooWide( Rect box, Size mins, Size maxes )
    {
        return box.width <= maxes.width;
    }
    static boolean notTooTall( Rect box, Size mins, Size maxes )
    {
        return box.height <= maxes.height;
    }

    // Merges narrow neighbouring boxes (under 0.05 inch wide) into a box, right to left,
    // as long as the merged box stays at most 0.108 inch wide
    //
    static Vector<Rect> mergeHorizontalBoxes( Vector<Rect> boxes, float pixPerInch ) {
        // For example, at 200 px per inch, a box absorbs neighbours while it is narrower than 21.6
        // px, and a neighbour is absorbed only if it is narrower than 10 px.
        float maxWidth = (float)(pixPerInch * 0.108);
        float minWidth = (float)(pixPerInch * 0.049999999999999996);

        int dx = 1;

        Vector<Rect> newBoxes = new Vector<Rect>();
        // Walks from the rightmost index down, so the input must already be sorted by x for index
        // neighbours to be spatial neighbours. When a merge happens, i moves onto the absorbed
        // box, so that box is not emitted again on its own.
        for(int i=boxes.size()-1; i>=0; ) {
            Rect box = boxes.get(i);
            putBetterBox:
            while (box.width < maxWidth) {
                if ( i-dx >= 0 ) {
                    Rect nextBox = boxes.get(i-dx);
                    Rect mergedBox = MicrUtils.unionRects(box, nextBox);
                    // Only the left neighbour needs to be narrow; the current box may be of any
                    // width under maxWidth. For example, a box 8 px wide with a 6 px neighbour 2
                    // px away unions to 16 px and merges. If the next neighbour is 12 px wide, the
                    // merging stops.
                    if ( nextBox.width < minWidth && mergedBox.width <= maxWidth) {
                        box = mergedBox;
                        i = i - dx;
                        // start over
                        continue putBetterBox;
                    }
                }

                break;
            }
            newBoxes.add(box);
            dx = 1;
            --i;
        }

        // Output is built right to left, so it is sorted back into left-to-right order before
        // returning.
        Collections.sort(newBoxes, MicrReader.COMPARE_BY_X);

        return newBoxes;
    }


    /**
     * Makes a single pass in input order, joining each box into the previous output box when the
     * two share columns, as judged by MicrUtils.overlapsInX, and the union is within the maximum
     * width and height. Otherwise it starts a new output box.
     */
    static Vector<Rect> mergeVerticalBoxes( Vector<Rect> boxes, Size mins, Size maxes ) {
        Vector<Rect> newBoxes = new Vector<Rect>();
        int n = 0;

        for(int b = 0; b < boxes.size(); ++b) {
            Rect box = boxes.get(b);

            // A box that is already too wide is never merged; it starts a new entry, and the next
            // box is then compared with it.
            if ( n == 0 ||
                    !notTooWide(box, mins, maxes) ||
                    !MicrUtils.overlapsInX(newBoxes.get(n - 1), box)) {
                newBoxes.add(box);
                ++n;
            }
            else {
                Rect prevBox = newBoxes.get(n-1);
                Rect mergedBox = MicrUtils.unionRects(prevBox, box);
                if ( notTooWide(mergedBox, mins, maxes) && notTooTall(mergedBox, mins, maxes) )
                    newBoxes.set( n-1, mergedBox );
                else {
                    newBoxes.add(box);
                    ++n;
                }
            }
        }
        return newBoxes;
    }

    /**
     * OCR_FILTER_NONE never drops; OCR_FILTER_GLOBAL drops when the center is more than 33% of maxSymbolHeight from
     * globalAvg; any other value compares with the median center of up to three boxes on each
     * side, excluding b, at 20%. For maxSymbolHeight 60 the limits are 19 and 12 pixels.
     */
    static boolean shouldDropY(Vector<Rect> boxes, int b, int globalAvg, int center, int maxSymbolHeight, int method) {
        boolean result;

        if ( method == MicrReader.OCR_FILTER_NONE )
            // never drop for y
            result = false;

        else if ( method == MicrReader.OCR_FILTER_GLOBAL ) {
            // drop it if it is too far from the global average
            int centerThreshold = (int) (maxSymbolHeight * 0.33);
            result = Math.abs(center - globalAvg) > centerThreshold;

        }
        else {
            // drop it if it is too far from the median of its neighbours
            int centerThreshold = (int)(maxSymbolHeight * 0.20);
            // The window is indices b-3 through b+3 with b itself left out, so it holds at most
            // six neighbours and fewer near either end.
            int i0 = b - 3;
            int i1 = b + 3;

            int maxI = boxes.size() - 1;
            Vector<Rect> windowBoxes = new Vector<Rect>();
            for(int i=i0; i<=i1; ++i) {
                if ( i >= 0 && i <= maxI && i != b ) {
                    Rect box = boxes.get(i);
                    windowBoxes.add(box);
                }
            }
            int centerAvg;
            // With fewer than three neighbours the local median is not used. For example, b=0 in a
            // list of three boxes has only indices 1 and 2, so globalAvg is used instead.
            if ( windowBoxes.size() >= 3 )
                centerAvg = medianCenter(windowBoxes);
            else
                centerAvg = globalAvg;

            result = Math.abs(center - centerAvg) > centerThreshold;

            if ( result ) {
                Rect box = boxes.get(b);
                // log it out
                CCLog.d(TAG, "Drop " + box + " with center " + center + " for variance = " +
                        Math.abs(center - centerAvg) + " > " +
                        centerThreshold + " from avg = " + centerAvg);
            }
        }
        return result;
    }

    static Vector<Rect> filterBoxes(Vector<Rect> boxes, Size mins, Size maxes, int filterY)
    {
        Vector<Rect> fitBoxes = new Vector<Rect>();
        Vector<Rect> newBoxes = new Vector<Rect>();

        if ( boxes.size() == 0)
            // no boxes to filter
            return newBoxes;

        // center median is used
        int centerAvg = medianCenter(boxes);

        // centerAvg was taken from all input boxes before the size filter, so boxes later dropped
        // for size still affect the reference center passed to shouldDropY.
        int maxSymbolHeight = (int)maxes.height;
        int minSymbolHeight = (int)mins.height;
        int maxSymbolWidth = (int)maxes.width;
        int minSymbolWidth = (int)mins.width;

        CCLog.d(TAG, "Contour reduction limits are [" + minSymbolWidth + ".." + maxSymbolWidth + "] x [" + minSymbolHeight + ".." + maxSymbolHeight + "]");

        // drop boxes outside the size limits
        int i;
        for( i = 0; i < boxes.size(); ++i) {
            Rect box = boxes.get(i);

            // The limits are inclusive, so a box exactly at a minimum or maximum size is kept.
            if ( box.height > maxSymbolHeight || box.height < minSymbolHeight || box.width > maxSymbolWidth || box.width < minSymbolWidth ) {
                CCLog.d(TAG, "Dropped (" + box.x + "," + box.y + ") [" + box.width + " x " + box.height + "] bad size");
            }
            else
                fitBoxes.add(box);
        }

        for( i = 0; i < fitBoxes.size(); ++i) {
            Rect box = fitBoxes.get(i);

            int center = box.y + box.height/2;

            // i indexes fitBoxes, so the neighbour window in shouldDropY is built only from boxes
            // that passed the size filter, including ones this loop later drops.
            if ( shouldDropY(fitBoxes, i, centerAvg, center, maxSymbolHeight, filterY) ) {
                CCLog.d(TAG, "Dopped (" + box.x + "," + box.y + ") [" + box.width + " x " + box.height +  "] for bad Ycenter=" + center + " compared to average Y= "+ centerAvg);
            }
            else
                newBoxes.add(box);
        }

        return newBoxes;
    }

    /**
     * MicrSymbol is assignable to Rect here, so each symbol's own x, y, width and height are
     * tested. No maximum width is applied.
     */
    static Vector<MicrSymbol> filterSymbols(Vector<MicrSymbol> symbols, float  pixPerGrid )
    {
        Vector<MicrSymbol> newBoxes = new Vector<MicrSymbol>();

        // For example, pixPerGrid 5 gives area limits of 168 to 1890, a minimum width of 16 and
        // heights from 16 to 54.
        int smallestSymbolArea = (int)(22.400000000000002*pixPerGrid);
        int largestSymbolArea = (int)(75.60000000000001*pixPerGrid);

        int minWidth = (int) (0.8f * (4.0f*pixPerGrid));
        // maximum height of largest object * 120%
        int maxHeight = (int)(1.2f * pixPerGrid * 9.0f);
        int minHeight = (int) (0.8f * pixPerGrid * 4.0f);
        int areaMin = (int) (1.5f * smallestSymbolArea);
        int areaMax = (int) (5.0f * largestSymbolArea);

        // keep only symbols within the area and size limits
        int i;
        for( i = 0; i < symbols.size(); ++i) {
            Rect box = symbols.get(i);

            int area = box.width * box.height;
            if ( area > areaMax ||
                    area < areaMin ||
                    box.width < minWidth ||
                    box.height > maxHeight ||
                    box.height < minHeight) {
                continue;
            }
            newBoxes.add(symbols.get(i));
        }

        return newBoxes;
    }

    /**
     * Works on a shallow clone, so the caller's vector keeps its order. The Rects themselves may
     * still be shared with the result.
     */
    static Vector<Rect> reduceContours(Size mins, Size maxes, Vector<Rect> boxes, int order, int filterY, float  pixPerInch)
    {
        Vector<Rect> newBoxes = (Vector<Rect>)boxes.clone();

        int filter = 0;
        int merge = 0;
        // The two ranks decide which steps run and in what order. The step with the larger rank
        // runs first, a rank of 0 skips the step, and any other order value only sorts the boxes.
        if ( order == MicrReader.OCR_ORDER_FILTER )
            filter = 1;
        else if ( order == MicrReader.OCR_ORDER_MERGE )
            merge = 1;
        else if ( order == MicrReader.OCR_ORDER_MERGE_FILTER ) {
            filter = 1;
            merge = 2;
        }
        else if ( order == MicrReader.OCR_ORDER_FILTER_MERGE ) {
            filter = 2;
            merge = 1;
        }
        // When merging comes first, boxes are merged horizontally and then vertically. When
        // merging runs after filtering, at the condition below, the vertical merge comes first.
        if ( merge > filter && merge > 0 ) {
            Vector<Rect> horizontal = mergeHorizontalBoxes(newBoxes, pixPerInch);
            newBoxes = mergeVerticalBoxes(horizontal, mins, maxes);
        }
        if ( filter > 0 )
            newBoxes = filterBoxes(newBoxes, mins, maxes, filterY);
        // Reached only for OCR_ORDER_FILTER_MERGE, where filter=2 and merge=1.
        if ( filter > merge && merge > 0 ) {
            Vector<Rect> vertical = mergeVerticalBoxes(newBoxes, mins, maxes);
            newBoxes = mergeHorizontalBoxes(vertical, pixPerInch);
        }

        // sort left to right
        Collections.sort(newBoxes, MicrReader.COMPARE_BY_X);

        return newBoxes;
    }

    /**
     * Only outer contours are taken (RETR_EXTERNAL). Each one that passes the area threshold is
     * simplified to a polygon and returned as its bounding Rect, in the order findContours reports
     * them.
     */
    static Vector<Rect> findContours(Mat img_contornos, Mat markupImg)
    {
        Vector<Rect> boxes = new Vector<Rect>();
        List<MatOfPoint> contours = new ArrayList();
        Imgproc.findContours(
                img_contornos,
                contours,
                MicrReader.hierarchy,
                Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        // The threshold is a fraction of the whole image area; for example, a 1000 x 100 image
        // needs a contour area above 20 px².
        double areaThreshold = 0.0002 * img_contornos.rows() * img_contornos.cols();
        for (int i = 0; i < contours.size(); i++) {
            // skip contours that are too small
            double area = Imgproc.contourArea(contours.get(i));
            if (area > areaThreshold) {
                MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());
                // The tolerance for approxPolyDP is 2% of the closed contour's perimeter, which
                // removes small jags before the bounding box is taken.
                double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
                Imgproc.approxPolyDP(contour2f, MicrReader.approxCurve, approxDistance, true);

                MatOfPoint points = new MatOfPoint(MicrReader.approxCurve.toArray());

                // Get bounding rect of contour
                Rect rect = Imgproc.boundingRect(points);

                Point pt1 = new Point();
                Point pt2 = new Point();

                pt1.x = rect.x;
                pt2.x = rect.x + rect.width;
                pt1.y = rect.y;
                pt2.y = rect.y + rect.height;

                boxes.add(rect);
            }
        }
        return boxes;
    }

    static void saveImageToStorage(Mat image, String name) {
        // Writes a PNG only at LEVEL_DEBUG or higher, through an RGB_565 bitmap.
        if ( MicrReader.debugLevel() >= MicrReader.LEVEL_DEBUG ) {
            final Bitmap.CompressFormat kFormat = Bitmap.CompressFormat.PNG;
            Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.RGB_565);
            Utils.matToBitmap(image, bitmap);
            File imageFile = CoreUtils.saveBitmapToFile(bitmap, "IPCC", name, kFormat);
            CCLog.d(TAG, "saved image to " + imageFile.getAbsolutePath() + " " + image.width() + " x " + image.height());
        }
    }

    /**
     * Moves coordinates from ROI-relative to image-relative by changing the symbols in place.
     * Applying it twice would shift them twice.
     */
    static Vector<MicrSymbol> offsetSymbolsToROI(Vector<MicrSymbol> symbols, Rect roi) {
        Vector<MicrSymbol> ss = new Vector<MicrSymbol>();
        for(int i = 0; i < symbols.size(); ++i) {
            MicrSymbol s = symbols.get(i);
            s.x = s.x + roi.x;
            s.y = s.y + roi.y;
            ss.add(s);
        }
        return ss;
    }

    /**
     * Widens, in place, each box narrower than pixPerCharWidth by moving its left edge leftward
     * while keeping its right edge. The left edge never moves past the previous box's right edge,
     * which is taken as 0 for the first box.
     */
    static Vector<Rect> extendBoxes( Vector<Rect> boxes, float pixPerCharWidth) {
        for(int i=0; i<boxes.size(); ++i) {
            Rect box = boxes.get(i);
            if ( box.width < pixPerCharWidth ) {
                int prevEndX = i == 0 ? 0 : boxes.get(i-1).x + boxes.get(i-1).width;
                int endX = box.x + box.width;
                // For example, with pixPerCharWidth 20, a box at x=50 with w=12 is moved to x=42,
                // then clamped to 45 because the previous box ends there, giving width 17.
                box.x = (int)(box.x - (pixPerCharWidth - box.width));
                box.x = Math.max(box.x, prevEndX);
                box.width = endX - box.x;
                boxes.set(i, box);
            }
        }

        return boxes;
    }

    /**
     * Returns, for each row, the number of dark pixels in an 8-bit single-channel image with
     * values 0 or 255; only channel 0 of the sum is used.
     */
    static Vector<Integer> horizontalProjection(Mat img) {
        Vector<Integer> sums = new Vector<Integer>();
        for(int i=0; i<img.rows(); ++i) {
            Mat row = img.row(i);
            Scalar row_sum = Core.sumElems(row);
            // For example, a 100-column row with 30 pixels at 0 and 70 at 255 sums to 70*255, so
            // the inverted sum is 30*255 and the count is 30.
            int invertedSum = (int) (img.cols() * 255 - row_sum.val[0]);
            int normalizedSum = invertedSum / 255;
            sums.add(normalizedSum);
        }
        return sums;
    }

    /**
     * Maps '?' to 'X', 'A' to 'T', 'B' to 'A', 'C' to 'U' and 'D' to '-', and returns every other
     * character unchanged.
     */
    static char translateSymbol(char c) {
        if (c == '?')
            c = 'X';
        else if (c == 'A')
            c = 'T';
        else if (c == 'B')
            c = 'A';
        else if (c == 'C')
            c = 'U';
        else if (c == 'D')
            c = '-';
        return c;
    }

    /**
     * Linear search starting at from; returns -1 when the symbol does not appear at or after it.
     * The assert is checked only when assertions are enabled.
     */
    static int indexOfSymbol( Vector<MicrSymbol> symbols, char symbol, int from ) {
        assert from >= 0;

        int i = -1;
        for(i = from; i < symbols.size(); ++i) {
            if ( symbols.get(i).symbol == symbol )
                break;
        }
        if ( i >= symbols.size() )
            i = -1;
        return i;
    }

    /**
     * Letters count from 'A' as 0, so 'C' gives 2, and digit characters give their value, so '7'
     * gives 7.
     */
    static int digitOfSymbol(MicrSymbol symbol) {
        char c = symbol.symbol;
        return c >= 'A' ? c - 'A' : c - '0';
    }

    /**
     * Pads the first and last boxes by 2 px and returns the four corners in the order lower-left,
     * upper-left, upper-right and lower-right, the same order deskew maps onto its output corners.
     */
    static Point[] cornersOfMicrBoxes(Vector<Rect> boxes, int symbolHeight, Rect roi ) {

        Point[] corners = new Point[4];

        Rect box = boxes.get(0);
        // For example, a first box at (10,20) with size 15 x 30 gives lx=8, ul=18 and ll=52.
        int ll = box.y + box.height + 2;
        int lx = box.x - 2;
        int ul = box.y - 2;

        box = boxes.get(boxes.size()-1);
        int ur = box.y - 2;
        int rx = box.x + box.width + 2;
        int lr = box.y + box.height + 2;

        corners[0] = new Point(lx, ll);
        corners[1] = new Point(lx, ul);
        corners[2] = new Point(rx, ur);
        corners[3] = new Point(rx, lr);

        return corners;
    }

    // Determine how well the mask fits the original image, higher is better [0..1]
    //
    static double calculateFitScore(Mat origImg, Mat maskImg, Mat scratch) {
        // scratch receives the XOR of the two images, so it is overwritten. For 0/255 images, each
        // differing pixel adds 255 to the sum.
        Core.bitwise_xor(origImg, maskImg, scratch);
        double maxScore = (double)origImg.width()*(double)origImg.height()*255;
        double score = Core.sumElems(scratch).val[0];
        // For example, a 100 x 50 image with 250 differing pixels scores (5000-250)/5000 = 0.95.
        // Identical images score 1 and fully inverted ones score 0.
        return (maxScore - score) / maxScore;
    }

    /**
     * Draws 1-px black rectangles onto img in place and logs each box; markupSymbolsOfImage does
     * the same for symbols.
     */
    static void markupSegmentsOfImage(Mat img, Vector<Rect> segments) {
        for(int i=0; i<segments.size(); ++i) {
            Rect rect = segments.get(i);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", rect.x, rect.y, rect.width, rect.height));
            Scalar color = new Scalar(0, 0, 0);
            Point pt1 = new Point(rect.x, rect.y);
            Point pt2 = new Point(rect.x + rect.width, rect.y+rect.height);
            Imgproc.rectangle(img, pt1, pt2, color, 1, 8, 0);
        }
    }

    static void markupSymbolsOfImage(Mat img, Vector<MicrSymbol> symbols) {
        for(int i=0; i<symbols.size(); ++i) {
            Rect rect = symbols.get(i);
            CCLog.d(TAG, String.format("Contour (%d,%d) [%d x %d]", rect.x, rect.y, rect.width, rect.height));
            Scalar color = new Scalar(0, 0, 0);
            Point pt1 = new Point(rect.x, rect.y);
            Point pt2 = new Point(rect.x + rect.width, rect.y+rect.height);
            Imgproc.rectangle(img, pt1, pt2, color, 1, 8, 0);
        }
    }

    /**
     * Finds the first 'T', which translateSymbol produces from 'A', so this expects translated
     * symbols. It then reads the nine symbols after the 'T' as digits.
     */
    public static boolean isRoutingChecksumOK(Vector<MicrSymbol> symbols) {
        boolean ok = false;

        int i = indexOfSymbol(symbols, 'T', 0);
        // size - i > 10 requires at least ten symbols after the 'T'. Otherwise, including when no
        // 'T' is found, the result is false.
        if ( i >= 0 && symbols.size() - i > 10 ) {
            int d1, d2, d3, d4, d5, d6, d7, d8, d9;

            ++i;
            d1 = digitOfSymbol(symbols.get(i));
            d2 = digitOfSymbol(symbols.get(i + 1));
            d3 = digitOfSymbol(symbols.get(i + 2));
            d4 = digitOfSymbol(symbols.get(i + 3));
            d5 = digitOfSymbol(symbols.get(i + 4));
            d6 = digitOfSymbol(symbols.get(i + 5));
            d7 = digitOfSymbol(symbols.get(i + 6));
            d8 = digitOfSymbol(symbols.get(i + 7));
            d9 = digitOfSymbol(symbols.get(i + 8));

            // The digits are weighted 3, 7, 1 in repeating order, and the sum must be a multiple
            // of 10. For example, 123456780 gives 12*3 + 15*7 + 9 = 150, which passes.
            int checksum = (d1 + d4 + d7) * 3 + (d2 + d5 + d8) * 7 + (d3 + d6 + d9);
            ok = checksum % 10 == 0;
        }
        return ok;
    }

    /**
     * The column counterpart of horizontalProjection: for each column it returns the number of
     * pixels at 0, assuming 0/255 values.
     */
    static Vector<Integer> verticalProjection(Mat img) {
        Vector<Integer> sums = new Vector<Integer>();
        for(int i=0; i<img.width(); ++i) {
            Mat col = img.col(i);
            Scalar col_sum = Core.sumElems(col);
            int invertedSum = (int) (img.height() * 255 - col_sum.val[0]);
            int normalizedSum = invertedSum / 255;
            sums.add(normalizedSum);
        }
        return sums;
    }

    /**
     * Returns the mean correlation, or 0 for an empty vector rather than dividing by zero.
     */
    static float avgCorrelationOfSymbols(Vector<MicrSymbol> symbols) {
        float sum = 0f;
        int N = symbols.size();
        for( MicrSymbol s : symbols) {
            sum += s.correlation;
        }
        return N == 0 ? 0f : sum / N;
    }

    /**
     * Rewrites each symbol's character in place, so the returned vector holds the same objects as
     * the input.
     */
    static Vector<MicrSymbol> translateSymbols(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> translated = new Vector<MicrSymbol>();
        for(int i=0; i<symbols.size(); ++i) {
            MicrSymbol s = symbols.get(i);
            s.symbol = translateSymbol(s.symbol);
            translated.add(s);
        }
        return translated;
    }

    /**
     * Maps the quadrilateral in corners onto a finalSize rectangle with a perspective warp.
     * corners must hold at least four points, in the order lower-left, upper-left, upper-right,
     * lower-right, that cornersOfMicrBoxes produces.
     */
    static Mat deskew(Mat capturedFrame, Point[] corners, org.opencv.core.Size finalSize)
    {
        Mat deskewedMat = new Mat(finalSize, capturedFrame.type());

        List<org.opencv.core.Point> cornersList = new ArrayList<org.opencv.core.Point>(4);
        for (int i = 0; i < 4; i++)
        {
            cornersList.add(corners[i]);
            CCLog.i(TAG, "corner["+i+"] = "+corners[i]);
        }
        Mat cornersMat = Converters.vector_Point2f_to_Mat(cornersList);

        List<org.opencv.core.Point> outputCorners = new ArrayList<org.opencv.core.Point>(4);
        //the order matters

        /**
         *   lx, ul -- rx, ur
         *   |            |
         *   |            |
         *   |            |
         *   ll ---- lr
         */
        // Outputcorners of deskewedMat
        outputCorners.add(new org.opencv.core.Point(0, finalSize.height));
        outputCorners.add(new org.opencv.core.Point(0, 0));
        outputCorners.add(new org.opencv.core.Point(finalSize.width, 0));
        outputCorners.add(new org.opencv.core.Point(finalSize.width, finalSize.height));

        Mat targetMat = Converters.vector_Point2f_to_Mat(outputCorners);

        // The source and target points are paired by index, so changing the order of either list
        // would flip or rotate the output.
        Mat transform = Imgproc.getPerspectiveTransform(cornersMat, targetMat);

        // INTER_CUBIC resamples with bicubic interpolation, and the result has the same type as
        // the captured frame.
        Imgproc.warpPerspective(capturedFrame, deskewedMat, transform, finalSize, Imgproc.INTER_CUBIC);

        return deskewedMat;
    }

    // Drops a 'D' symbol at the end of the sequence.
    static Vector<MicrSymbol> filterSymbolsSemantic(Vector<MicrSymbol> symbols)
    {
        // Only the final position is tested, so MicrReader.DASH symbols anywhere else are kept,
        // and an empty input returns an empty vector.
        Vector<MicrSymbol> newSymbols = new Vector<MicrSymbol>();
        int size = symbols.size();
        int last = size-1;
        for(int i=0; i<symbols.size(); ++i) {
            MicrSymbol symbol = symbols.get(i);
            char s = symbols.get(i).symbol;
            if ( i == last && s == MicrReader.DASH ) {
                CCLog.i(MicrReader.TAG, "Dropping symbol " + s + " from end of string");
            }
            else
                newSymbols.add(symbol);
        }
        return newSymbols;
    }

}

/*
 * Finds the four corners of a document in each camera frame and, in two debug stages, paints
 * edges, contours, lines and intersections onto the output frame. analyze turns the input into one
 * channel (red, green, blue or gray), chosen by a rotation that probes all four sources and then
 * keeps the one whose accepted contours covered the most area. That channel is shrunk to quarter
 * size, binarized with Otsu and run through Canny, and its contours are filtered into an outline.
 * Hough lines are found on each half of the outline, and crossings of roughly perpendicular lines
 * are grouped per quadrant, scaled back up by kChop and written into the caller's Corner array.
 * The Mats allocated in the constructor are reused on every frame until release, and start resets
 * the rotation state.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;

import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/**
 * Keeps per-frame state (area per color source, the rotation counters) and the reusable work
 * buffers, so one instance serves one frame size and one stream of frames.
 */
public class ContourAnalyzer implements AnalyzerI {
	private static final String TAG = "CheckCapture::ContourAnalyzer:";

	// scale factor between the working resolution and the output frame
	private static final int kChop = 4;
	/**
	 * Number of frames in the counter cycle between probes of all four color sources; the counter
	 * stops during a probe, so the full cycle is longer (traced in getNextColorIndex).
	 */
	private static final int kColorRotationFrameCount = 10;
	/**
	 * Contour area accepted on the latest frame for each color source: slots 0 to 2 are single
	 * channels of the input and slot 3 is the gray conversion.
	 */
	private int[] mArea = new int[] { 0, 0, 0, 0 };
	/**
	 * Drives the probe timing, and only advances on frames that are not part of an active probe.
	 */
	private int frameCount = 0;
	/**
	 * True while the four sources are being stepped through, one per frame.
	 */
	private boolean rotatingColors = false;

	// control parameters
	private static final int mCannyThreshold1 = 75;
	/**
	 * With edge linking always on in canny, the low threshold is replaced by 0, so this upper
	 * value is the one that matters for card documents.
	 */
	private static final int mCannyThreshold2 = 255;
	/**
	 * Only the first ten Hough lines of each half take part in intersection search, which caps the
	 * work at 90 ordered pairs per half.
	 */
	private static final int mHoughMaxLines = 10;
	private static final int mHoughThreshold = 30;
	/**
	 * Angle tolerance in degrees: a line pair is kept when the angle between them lies strictly
	 * between 90 minus this and 90 plus this.
	 */
	private static final int mMinTheta = 30;

	private Mat	 mRgba;
	private Mat	 mGray;
	private Mat	 mIntermediateMat;
	private Mat  mHalfTmp;
	private Mat  mQuarterTmp1;
	private Mat  mQuarterGray;
	private Mat  mQuarterTmp2;
	/**
	 * Canny result at quarter resolution; contours, and everything after them, work in these
	 * coordinates until scalePoints.
	 */
	private Mat  mQuarterEdges;

	private static final Scalar mBlackScalar = new Scalar(0, 0, 0);
	private static final Scalar mWhiteScalar = new Scalar(255, 255, 255);
	private static final Scalar mBlueScalar  = new Scalar(50, 50, 255);
	private static final Scalar mRedScalar   = new Scalar(255, 50, 50);
	private static final Scalar mGreenScalar = new Scalar(50, 255, 50);
	private static final Scalar mGrayScalar  = new Scalar(200, 200, 200);
	/**
	 * Indexed by color source, so a filled debug contour shows which source produced it.
	 */
	private Scalar[] debugColors = new Scalar[] {
	 mRedScalar, mGreenScalar, mBlueScalar, mGrayScalar 
	};

	/**
	 * Orders by y, then by x only when the y values are exactly equal; the difference is truncated
	 * to int, so 2.7 versus 2.2 gives 0 and the two points compare as equal.
	 */
	private static Comparator<? super Point> compareOnY = new Comparator<Point>(){
        public int compare(Point lhs, Point rhs) {
        	double r = lhs.y - rhs.y;
        	if (r == 0) {
        		r = lhs.x - rhs.x;
        	}
            return (int) r;
        }};
    /**
     * Same as compareOnY with the axes swapped, and with the same truncation of fractional
     * differences.
     */
    private static Comparator<? super Point> compareOnX = new Comparator<Point>(){
        public int compare(Point lhs, Point rhs) {
        	double r = lhs.x - rhs.x;
        	if (r == 0) {
        		r = lhs.y - rhs.y;
        	}
            return (int) r;
        }};

    private static final int boost = 50;

	/**
	 * Returns a value in the inclusive range min..max; the generator is seeded with the current
	 * millisecond, so two calls within the same millisecond return the same value.
	 */
	public static int randInt(int min, int max) {
	    Random rand = new Random(System.currentTimeMillis());
	    return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Sizes every work buffer from the frame size; the quarter buffers assume the input is shrunk
	 * twice by pyrDown in canny.
	 */
	public ContourAnalyzer(int width, int height) {
		mRgba = new Mat(height, width, CvType.CV_8UC4);								// decoded RBGA frame
		mGray = new Mat(mRgba.size(), CvType.CV_8UC1);								// single channel frame used to |contours|
		mIntermediateMat = new Mat(height, width, CvType.CV_8UC3);				// channelized RGB
		mHalfTmp = new Mat(height / 2, width / 2, CvType.CV_8UC1); 					// miniature / half size channelized decoded RBGA
		mQuarterTmp1 = new Mat(height / 4, width / 4, CvType.CV_8UC1); 					// miniature / quarter size work buffer
		mQuarterGray = new Mat(height / 4, width / 4, CvType.CV_8UC1); 				// miniature / quarter size single channel frame
		mQuarterTmp2 = new Mat(height / 4, width / 4, CvType.CV_8UC1); 				    // miniature dwnsampled Gray. Used for Canny.
		mQuarterEdges = new Mat(height / 4, width / 4, CvType.CV_8UC1);					// down sampled quarter size Canny result
	}

	@Override
	public boolean analyze(Mat inputFrame, Mat output, Conditions conditions, CaptureEventsI capturer) {

		boolean showOutput = false;		// for displays in the debugger, lets some display(s) override mRGBA
		// Filled in place: the caller's array is updated instead of a new one being returned.
		Corner[] corners = conditions.getCorners();

		if (conditions.getLevel() >= Conditions.LEVEL_LIGHTING) {
			// Only these two stages draw into output, so the return value tells the caller to
			// display it.
			if (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_CANNY ||
				conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES) {
				showOutput = true;
			}

			// level 3
			convertColor(inputFrame, mGray, conditions);
			contours(mGray, output, corners, conditions);
		} else {
			// set default line view - empty
			Corner noCorner = new Corner();
        	// The same empty Corner instance is placed in all four slots.
        	for (int i = 0; i < 4; i++) {
        		corners[i] = noCorner;
        	}
		}

		return showOutput;
	}

	/**
	 * Returns the slot with the strictly largest area, so ties keep the lower index and all-zero
	 * areas give 0.
	 */
	private int getBestIndex() {
		int largestArea = 0;
		int bestIndex = 0;
		for (int i = 0; i < 4; i++) {
			if (mArea[i] > largestArea) {
				largestArea = mArea[i];
				bestIndex = i;
			}
		}
		return bestIndex;
	}

	/**
	 * Frame by frame from frameCount 0: the probe returns sources 0, 1, 2 and 3, the fifth frame
	 * reaches 4, ends the probe and picks getBestIndex. The next nine frames raise frameCount from
	 * 1 to 10 and reuse the stored source, then the probe repeats, a cycle of 14 frames. The
	 * result is stored in conditions because contours reads it back from there.
	 */
	private int getNextColorIndex(Conditions conditions) {
		int index = conditions.getColorSourceIndex();
		if ((frameCount % kColorRotationFrameCount) == 0) {
			if (!rotatingColors) {
				index = -1; // starting the rotation
				rotatingColors = true;
			} else {
				// Continues from the source used on the previous probe frame.
				index = conditions.getColorSourceIndex();
			}
			index += 1; // next color
			if (index > 3) {
				rotatingColors = false;
				// Moves frameCount off the multiple of ten so the next frame does not start
				// another probe at once.
				frameCount += 1;
				index = getBestIndex();
			}
			conditions.setColorSourceIndex(index);
		} else {
			frameCount += 1;
		}
		return index;
	}

	private void convertColor(Mat input, Mat output, Conditions conditions) {
		int index = getNextColorIndex(conditions);
		// Source 3 is a true luminance conversion; the others copy a single channel.
		if (index == 3) {
			Imgproc.cvtColor(input, output, Imgproc.COLOR_BGRA2GRAY, 1);
		} else {
	        List<Mat> src = new ArrayList<Mat>();
	        src.add(input);
	        List<Mat> dst = new ArrayList<Mat>();
	        dst.add(output);
	        // Clamped so an out-of-range stored index still names a real channel.
	        index = Math.min(Math.max(0,index), 2);
	        // Pairs are (source channel, destination channel), so this copies channel index of
	        // input into the only channel of output.
	        MatOfInt fromTo = new MatOfInt(index, 0);
	        Core.mixChannels(src, dst, fromTo);
		}
	}

	/*
 	 * contours	: process |frame| and find contours, paints |view| with lines and corners.
	 */
	@SuppressLint("LongLogTag")
    private void contours(Mat input, Mat output, Corner[] corners, Conditions conditions) {
		// Both flags read the same debug stage, so at most one of them is true.
		boolean showHoughLines = (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES);
		boolean showCanny = (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_CANNY);
		int colorIndex = conditions.getColorSourceIndex();
		// Reset before the contour loops add to it, so the slot holds only this frame's area for
		// the current source.
		mArea[colorIndex] = 0;

		// canny requires single channel
		canny(input, mQuarterEdges, conditions);

		// copy the edge image and the input into the output for testing / display
		if (showCanny || showHoughLines) {
			Log.d(TAG, "mQuarterEdges: " + mQuarterEdges.size() + " input: " + input.size());
			// Scales the quarter-size edges up to the frame size so they line up pixel for pixel
			// with input in the mix below.
			Imgproc.resize(mQuarterEdges, mIntermediateMat, output.size());
	        List<Mat> src = new ArrayList<Mat>();
	        src.add(0, mIntermediateMat);
	        src.add(1, input);

	        List<Mat> dst = new ArrayList<Mat>();
	        dst.add(output);
	        // mixChannels numbers channels across all source Mats in list order. Since resize
	        // leaves mIntermediateMat single-channel like mQuarterEdges, index 1 is the input's first
	        // channel. Edges go to output channel 0 and the gray frame to channel 1.
	        MatOfInt fromTo = new MatOfInt(0,0,
	        		    				   1,1);
	        Core.mixChannels(src, dst, fromTo);
		}

		/// Find contours
		Mat src = mQuarterEdges;
		// mQuarterTmp1 is reused here as the canvas for accepted outlines, which the Hough step
		// reads afterwards.
		Mat dst = mQuarterTmp1;
		CheckCaptureManager.DocumentKind kind = conditions.getDocumentKind();
		Mat hierarchy = new Mat();
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		// RETR_EXTERNAL keeps only outermost contours, so edges inside the document do not produce
		// contours of their own.
		Imgproc.findContours(src, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_L1);
		MatOfPoint2f approxCurve = new MatOfPoint2f();
		List<MatOfPoint> curve = new ArrayList<MatOfPoint>();

		// The buffer still holds the morphology result from canny, so it must be blanked before
		// outlines are drawn on it.
		dst.setTo(mBlackScalar); // clear the dst buffer

		// Filter out small contours
		double areaMin = (kind == CheckCaptureManager.DocumentKind.DOC_CARD) ? 8000.0 : 3000.0;
		// Cards merge many pieces into one convex outline; other documents need one contour that
		// is already a quadrilateral.
		boolean unionOfPointsMethod = (kind == CheckCaptureManager.DocumentKind.DOC_CARD);

		for (int i = 0; i < contours.size(); i++) {

			if (unionOfPointsMethod) {
				MatOfInt hull = new MatOfInt();
				Imgproc.convexHull(contours.get(i), hull, false);
				List<MatOfPoint> hullContour = hull2Points(hull, contours.get(i));

				// Each piece only needs a quarter of the minimum area, 2000 pixels for a card,
				// because the pieces are combined below.
				if (Imgproc.contourArea(hullContour.get(0)) > (areaMin/4.0)) {
					curve.add(hullContour.get(0));
				}

			} else {

					double area = Imgproc.contourArea(contours.get(i));

					if (area > areaMin) {
						MatOfPoint2f contour2f = new MatOfPoint2f( contours.get(i).toArray() );

						// Approximate polygonal curve
						double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
						Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

						// Keep only quadrilaterals
						if (approxCurve.total() == 4) {
							// This accumulated area is what getBestIndex compares between color
							// sources.
							mArea[colorIndex] += (int)area;
							curve.add(new MatOfPoint( approxCurve.toArray() ));

							// Draw the contour
							Imgproc.drawContours(dst, curve, curve.size() - 1, mWhiteScalar, 1);
						}
					}
				}
		}

		if (unionOfPointsMethod) {
			List<MatOfPoint> hullContour;
			// With two or more pieces, the hull of the union of all their points gives one outline
			// around them all; with zero or one piece the list is used as it is.
			if (curve.size() > 1) {
				MatOfInt hull = new MatOfInt();
				MatOfPoint points = matOfPointListToMatOfPoint(curve);
				Imgproc.convexHull(points, hull, false);
				hullContour = hull2Points(hull, points);
			} else {
				hullContour = curve;
			}
			// Approximate polygonal curve
			if (hullContour.size() > 0) {
				MatOfPoint2f contour2f = new MatOfPoint2f( hullContour.get(0).toArray() );
				double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
				Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

				// Accept polygons with 4 to 6 sides
				int numSides = (int)approxCurve.total();
				// Four to six sides allows a card outline whose corners are cut off by the
				// simplification.
				if (numSides >= 4 && numSides <= 6) {
					mArea[colorIndex] += (int)Imgproc.contourArea(hullContour.get(0));
					// The pieces are replaced by the single approximated outline, so index 0 below
					// names it.
					curve.clear();
					curve.add(new MatOfPoint( approxCurve.toArray() ));

					// Draw the contour
					Imgproc.drawContours(dst, curve, 0, mWhiteScalar, 1);
				}
			}
		}

		if (showCanny || showHoughLines) {
			// Thickness -2 is negative, which OpenCV treats as a filled shape.
			Imgproc.drawContours(output, curve, 0, debugColors[colorIndex], -2);	// -2 says to fill in colors
		}

        int height       = (int) dst.size().height;
        int width        = (int) dst.size().width;
        int mMaxLines    = mHoughMaxLines;
        // Passed on to acceptPolarLinePair as the angle tolerance.
        int theta        = mMinTheta;				// theta is measured in degrees

        Mat houghInput = dst;

        // The frame is searched in two halves so each side of the document yields its own lines;
        // with an odd width such as 321 both halves are 160 wide.
        int halfWidth = ((int) houghInput.size().width / 2);
        Mat houghLines = new Mat();
        List<Point> leftIntersections = new ArrayList<Point> ();
        List<Point> rightIntersections = new ArrayList<Point> ();

        // FIND LEFT SIDE INTERSECTIONS
        Rect leftROI = new Rect(0, 0, halfWidth, height);
    	// Resolution of 1 pixel in distance and 1 degree in angle; a line needs 30 votes from
    	// outline pixels.
    	Imgproc.HoughLines(houghInput.submat(leftROI), houghLines, 1, Math.PI / 180, mHoughThreshold);

        // draw the new lines
    	int xoffset = 0;
        Vector<double[]> lines = new Vector<double[]>();
        for (int i = 0; i < houghLines.rows(); i++)
        {
            // Each row holds one line as (rho, theta), measured from the top-left of the region
            // searched.
            Mat leftCols = houghLines.row(i);
        	// Drawn before any shift; drawLines adds xoffset itself.
        	drawLines(output, leftCols, xoffset);
        	addLinesToCollection(leftCols, lines);
        }
        if (lines.size() > 0) {
        	// Left-half coordinates already match the full frame, so no offset is needed.
        	leftIntersections = computeClassicalIntersections(mMaxLines, xoffset, theta, output, lines, conditions);
        }

        // FIND RIGHT SIDE INTERSECTIONS
        Rect rightROI = new Rect(halfWidth, 0, halfWidth, height);
    	Imgproc.HoughLines(houghInput.submat(rightROI), houghLines, 1, Math.PI / 180, mHoughThreshold);

        // draw the new lines and shift them into full-width coordinates
        xoffset = halfWidth;
        // A new collection, so left lines never pair with right lines.
        lines = new Vector<double[]>();
        for (int i = 0; i < houghLines.rows(); i++)
        {
            Mat rightCols = houghLines.row(i);
            // This must stay ahead of the shift below, or the drawn line would be offset twice.
            drawLines(output, rightCols, xoffset);
            // Rewrites rho in the row so that addLinesToCollection reads lines in full-width
            // coordinates.
            adjustPolarLinesByOffset(rightCols, xoffset);
            addLinesToCollection(rightCols, lines);
        }
        if (lines.size() > 0) {
        	// Passed an offset of 0 because the lines were already shifted above.
        	rightIntersections = computeClassicalIntersections(mMaxLines, 0, theta, output, lines, conditions);
        }

        // scale up all outputs because we work at mQuarterEdges resolution
        List<Point> documentCorners = new ArrayList<Point> ();
        // Each corner is taken from its own quadrant of the quarter-size frame; a quadrant with no
        // intersection yields (-1,-1), which becomes (-4,-4) after scaling.
        documentCorners.add(0, markCorner(leftIntersections, 0, width/2-1, height/2, height-1, new Point(width/2, height/2), output, conditions)); // BOTTOM_LEFT
        documentCorners.add(1, markCorner(leftIntersections, 0, width/2-1, 0, height/2-1, new Point(width/2, height/2), output, conditions));    // TOP_LEFT
        documentCorners.add(2, markCorner(rightIntersections, width/2, width-1, 0, height/2-1, new Point(width/2, height/2), output, conditions)); // TOP_RIGHT
        documentCorners.add(3, markCorner(rightIntersections, width/2, width-1, height/2, height-1, new Point(width/2, height/2), output, conditions)); // BOTTOM_RIGHT
        // Scales in place by 4, so a quarter-size corner at (40,30) becomes (160,120) in frame
        // coordinates.
        scalePoints(documentCorners, kChop);
        
        // setup the Corner data for drawing by analyzer in the update()
    	for (int i = 0; i < documentCorners.size(); i++) {
    		// The caller's array must have at least four slots.
    		corners[i] = new Corner(documentCorners.get(i));
    	}
    	// The matrices made for this frame are freed now, not left to the finalizers.
    	hierarchy.release();
    	approxCurve.release();
    	houghLines.release();
    	for (MatOfPoint contour : contours) {
    		contour.release();
    	}
    	for (MatOfPoint contour : curve) {
    		contour.release();
    	}
	}

	/**
	 * Flattens the points of every contour into one set, in list order, so a single convex hull
	 * can enclose them all.
	 */
	MatOfPoint matOfPointListToMatOfPoint(List<MatOfPoint> list) {
		List<Point> pointList = new ArrayList<Point>();
		for (MatOfPoint mop : list) {
			int rows = mop.rows();
			for (int i = 0; i < rows; i++) {
				double[] p = mop.get(i, 0);
				pointList.add(new Point(p[0], p[1]));
			}
		}
		MatOfPoint points = new MatOfPoint();
		points.fromList(pointList);
		return points;
	}

	/**
	 * convexHull was asked for indices, so each index is looked up in contour to get the actual
	 * point. The result always holds exactly one MatOfPoint, so callers can read element 0 and
	 * pass the list to drawing calls.
	 */
	List<MatOfPoint> hull2Points(MatOfInt hull, MatOfPoint contour) {
		List<Point[]> hullpoints = new ArrayList<Point[]>();
		Point[] points = new Point[hull.rows()];
		for(int j = 0; j < hull.rows(); j++) {
			int index = (int)hull.get(j, 0)[0];
			points[j] = new Point(contour.get(index, 0)[0], contour.get(index, 0)[1]);
		}

		hullpoints.add(points);

		List<MatOfPoint> hullmop = new ArrayList<MatOfPoint>();
		for(int i = 0; i < hullpoints.size(); i++) {
			MatOfPoint mop = new MatOfPoint();
			mop.fromArray(hullpoints.get(i));
			hullmop.add(mop);
		}

		return hullmop;
	}

	/**
	 * Each stored line is converted to two far-apart points, shifted by xoffset, and scaled by
	 * kChop to frame coordinates; left lines are blue, right lines red.
	 */
	private void drawLines(Mat output, Mat lines, int xoffset) {
        // draw the lines scaled to the output frame
        for (int i = 0; i < lines.cols(); i++)
        {
           	double[] line = lines.get(0, i);
            Vector<Point> vec = polarLineToPointPair(line);
            Point p1 = vec.get(0);
            Point p2 = vec.get(1);
            Point start = new Point((kChop * (p1.x + xoffset)), (kChop * p1.y));
            Point end = new Point((kChop * (p2.x + xoffset)), (kChop * p2.y));
            Imgproc.line(output, start, end, xoffset==0?mBlueScalar:mRedScalar, 2);
        }
	}

	/**
	 * A line x·cos t + y·sin t = r in the right region, with frame x equal to region x plus the
	 * offset, becomes x·cos t + y·sin t = r + offset·cos t in frame coordinates. Theta is
	 * unchanged, and a horizontal line (t = 90 degrees) keeps its rho.
	 */
	private void adjustPolarLinesByOffset(Mat lines, int x) {
        for (int i = 0; i < lines.cols(); i++)
        {
           	double[] line = lines.get(0, i);
           	double r = line[0];
           	double t = line[1];
           	double p = r + x * Math.cos(t);
           	line[0] = p;
           	lines.put(0, i, line);
        }
	}

	/**
	 * Each get returns a fresh array holding the current values, so later writes to the Mat do not
	 * change what is collected.
	 */
	private void addLinesToCollection(Mat lines, Vector<double[]> vec) {
        for (int i = 0; i < lines.cols(); i++)
        {
           	double[] line = lines.get(0, i);
           	vec.add(line);
        }
	}

	// Canny method optimized for smaller resolution
	private void canny(Mat input, Mat output, Conditions conditions) {

			// Two pyrDown calls halve the size twice, so edges are found on a quarter-size image,
			// 1/16 of the pixels.
			Imgproc.pyrDown(input, mHalfTmp);
			Imgproc.pyrDown(mHalfTmp, mQuarterGray); // make it much smaller
			if (conditions != null) {
				conditions.setQuarterGrayFrame(mQuarterGray);	 // used to pass quarter grey scale image to utility
			}

			boolean useOtsuThresholding = true;
			boolean useEdgeLinking = true;
			boolean useAutoThresholding = (conditions.getDocumentKind() != CheckCaptureManager.DocumentKind.DOC_CARD);

			if (useOtsuThresholding) {
				// With THRESH_OTSU the given threshold of 0 is ignored and Otsu picks one, leaving
				// a black-and-white image.
				Imgproc.threshold(mQuarterGray, mQuarterTmp2, 0, 255, Imgproc.THRESH_OTSU);
				Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(7,7) );
				// Dilating and then eroding with the same 7x7 block closes dark gaps and holes a
				// few pixels wide, so the document becomes one solid region.
				Imgproc.dilate( mQuarterTmp2, mQuarterTmp1, element );
				Imgproc.erode( mQuarterTmp1, mQuarterTmp2, element );
			} else {
				Size ksize = new Size ( 3, 3 );
				Imgproc.blur(mQuarterGray, mQuarterTmp2, ksize );
			}

			double threshold1 = mCannyThreshold1;
			double threshold2 = mCannyThreshold2;

			// On the binary image the mean and standard deviation depend only on the fraction of
			// white pixels: with half the pixels white both are 127.5.
			if (useAutoThresholding) {
			    MatOfDouble mu = new MatOfDouble();
			    MatOfDouble stddev = new MatOfDouble();
			    Core.meanStdDev( mQuarterTmp2, mu, stddev);
			    threshold1 = mu.get( 0, 0 )[0];
			    threshold2 = stddev.get( 0, 0 )[0];
			    Log.d(TAG, "Canny thresholds: " + threshold1 + " and " + threshold2);
			}

			if (useEdgeLinking) {
				// The low threshold of 0 keeps every weaker edge that touches a strong one, so
				// only threshold2 decides which edges start.
				threshold1 = 0;
			}

			Imgproc.Canny(mQuarterTmp2, output, threshold1, threshold2);
	}

	/**
	 * Keeps the intersections inside the half-open box [minX, maxX) by [minY, maxY) and reduces
	 * them to one point; an empty box gives (-1,-1).
	 */
	private static Point markCorner(List<Point> intersections, int minX, int maxX, int minY, int maxY, Point center, Mat output, Conditions conditions)
	{
		List<Point> points = choosePoints(intersections, minX, maxX, minY, maxY);
        List<Point> pp = centerOfClusteredPoints(1, 0, output, points, conditions);
        return pp.size() < 1 ? new Point(-1,-1) : pp.get(0);
	}

	/**
	 * Returns the point in the list farthest from point, or point itself when the list is empty or
	 * every point lies at distance 0.
	 */
	private static Point farthestFrom(List<Point> points, Point point)
	{
		Point answer = point;
		double maxD = 0;
		for (Point p : points) {
			double d = distance(p, point);
			if (d > maxD) {
				answer = p;
				maxD = d;
			}
		}
		return answer;
	}

	private static List<Point> choosePoints(List<Point> intersections, int minX, int maxX, int minY, int maxY)
	{
		List<Point> points = new ArrayList<Point>();
		for (Point p : intersections) {
			if (p.x >= minX && p.x < maxX && p.y >=minY && p.y < maxY) {
				points.add(p);
			}
		}
		return points;
	}

	/**
	 * Clusters the points into K groups with k-means; with K = 1 the single center is their mean.
	 * For cards the center is moved to the nearest real intersection. When the list has fewer than
	 * K points nothing is clustered and the result is empty.
	 */
	private static List<Point> centerOfClusteredPoints(int K, int xoffset, Mat output, List<Point> intersections, Conditions conditions) {
	    MatOfPoint2f points = new MatOfPoint2f();
	    points.fromList(intersections);
	    List<Point> cornerPoints = new ArrayList<Point>();
	    if (intersections.size() >= K) {
	    	boolean showLines = (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES);
	    	Mat clusters = new Mat();
	    	Mat centers = new Mat();
	    	int attempts = 10;
	    	// TermCriteria.COUNT counts iterations only, so this stops after 100 iterations. With
	    	// K = 1 the single center is the mean of all points in the quadrant.
	    	Core.kmeans(points, K, clusters, new TermCriteria(TermCriteria.COUNT, 100, 0.001), attempts, Core.KMEANS_RANDOM_CENTERS, centers);
	    	for(int row = 0; row < centers.rows(); row++) {
	    		int cols = centers.cols();
	    		// Each center row holds one x and one y value, so rows of any other width are
	    		// skipped.
	    		if (cols == 2){
	    			double[] px = centers.get(row, 0);
	    			double[] py = centers.get(row, 1);
	    			double x = px[0];
	    			double y = py[0];
		            Point p = new Point(x,y);
		            Point pNearest = nearestActualpoint(p, intersections, conditions);
	    			if (showLines) {
	    				Point pp = new Point(kChop*x + xoffset, kChop*y);
	    				Imgproc.circle(output, pp, 5, mWhiteScalar, -2);
	    			}
	    			cornerPoints.add(pNearest);
	    		}
	    	}
	    }
	    return cornerPoints;
	}

	private static Point nearestActualpoint(Point point, List<Point> intersections, Conditions conditions) {
		Point answer = point;
		// first, we need to find the actual point nearest the average point
		if (conditions.getDocumentKind() == CheckCaptureManager.DocumentKind.DOC_CARD) {
			double bestDistance = 10000000;
			for (Point p2 : intersections) {
				double d2 = distance(point, p2);
				if (d2 < bestDistance) {
					bestDistance = d2;
					answer = p2;
				}
			}
		}
		return answer;
	}

	private static double distance(Point p1, Point p2)
	{
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	/**
	 * Works on segments stored as (x1, y1, x2, y2) in one row, and tests every ordered pair among
	 * the first MaxLines. Near-parallel pairs make computeIntersect throw, and the catch below
	 * skips them.
	 */
	private static List<Point> computeProbablisticIntersections(int MaxLines, int theta, Mat output, Mat lines, Conditions conditions) {
    	boolean showLines = (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES);
    	int xoffset = 0;
        List<Point> intersections = new ArrayList<Point>();
        for (int i = 0; i < lines.cols() && i < MaxLines; i++)
        {
           	if (showLines) {
               	double[] vec = lines.get(0, i);
                double x1 = vec[0],
                        y1 = vec[1],
                        x2 = vec[2],
                        y2 = vec[3];
                Point start = new Point(kChop*x1 + xoffset, kChop*y1);
                Point end = new Point(kChop*x2 + xoffset, kChop*y2);
                Imgproc.line(output, start, end, mBlueScalar, 6);
	        }
            for (int j = 0; j < lines.cols() && j < MaxLines; j++)
            {
            	if (i != j) {
                	double[] line1 = lines.get(0, i);
                	double[] line2 = lines.get(0, j);
                	Vector<Point> vec1 = vectorOfLine(line1);
                	Vector<Point> vec2 = vectorOfLine(line2);
	               	try {
	                	Point intersection = computeIntersect(vec1,vec2);
	               	 	if (showLines) {
	               	 		Point pp = new Point(kChop*intersection.x + xoffset, kChop*intersection.y);
		               		Imgproc.circle(output, pp	, 18, mRedScalar, -1);
		           			Imgproc.circle(output, pp, 2, mBlueScalar, -1);
	               	 	}
	               	 	intersections.add(intersection);
	               	} catch ( java.lang.IllegalArgumentException e ) {}
		        }
            }
        }

        return intersections;
	}

	/**
	 * Returns true for every pair, whatever the angle.
	 */
	private static boolean acceptVectorPair(Vector<Point> vec1, Vector<Point> vec2, int theta) {
		return true;
	}

    /**
     * Turns a segment array (x1, y1, x2, y2) into its two end points.
     */
    private static Vector<Point> vectorOfLine(double[] line1) {
            double x1 = line1[0],
                   y1 = line1[1],
                   x2 = line1[2],
                   y2 = line1[3];
            Point start = new Point(x1,y1);
            Point end = new Point(x2,y2);
            Vector<Point> vec1 = new Vector<Point>();
            vec1.add(start);
            vec1.add(end);
	        return vec1;
	}

	/**
	 * Every ordered pair is tested, so each crossing point is added twice, once as (i, j) and once
	 * as (j, i), giving it double weight in the k-means mean. Accepted pairs differ by more than
	 * 60 degrees, so their determinant in computeIntersect stays well above its 0.1 limit.
	 */
	private static List<Point> computeClassicalIntersections(int MaxLines, int xoffset, int theta, Mat output, Vector<double[]> lines, Conditions conditions) {
    	boolean showLines = (conditions.getDebugStage() == Conditions.DebugStage.DBG_STAGE_LINES);
        List<Point> intersections = new ArrayList<Point>();
        for (int i = 0; i < lines.size() && i < MaxLines; i++)
        {
           	if (showLines) {
	        	double[] line = lines.get(i);
	            Vector<Point> vec = polarLineToPointPair(line);
	            Point p1 = vec.get(0);
	            Point p2 = vec.get(1);
	            Point start = new Point(kChop * p1.x + xoffset, kChop * p1.y);
	            Point end = new Point(kChop * p2.x + xoffset, kChop * p2.y);
	            Imgproc.line(output, start, end, xoffset==0?mGrayScalar:mRedScalar, 2);
	        }
            for (int j = 0; j < lines.size() && j < MaxLines; j++)
            {
            	if (i != j) {
                	double[] line1 = lines.get(i);
                	double[] line2 = lines.get(j);
                	if (acceptPolarLinePair(line1, line2, theta)) {
                		// Both lines are turned into point pairs and crossed as infinite lines, so
                		// a crossing may lie outside the frame.
                		Point intersection = computePoloarLineIntersect(null, line1, line2);
               	 		if (showLines) {
		               	 		Point pp = new Point(kChop * intersection.x + xoffset, kChop * intersection.y);
			               		Imgproc.circle(output, pp, 13, mBlueScalar, -1);
			           			Imgproc.circle(output, pp, 2, mWhiteScalar, -1);
	               	 		}
                			intersections.add(intersection);
	                } 
		        }
            }
        }

        return intersections;
	}

	/**
	 * Changes the Point objects in the list in place.
	 */
	private static void scalePoints(List<Point> documentCorners, int scale)
	{
    	for (int i = 0; i < documentCorners.size(); i++) {
    		Point p = documentCorners.get(i);
    		p.x = scale * p.x;
    		p.y = scale * p.y;
    	}
	}

	/**
	 * Angles come from HoughLines in [0, pi); any below 60 degrees get pi added, so near-vertical
	 * lines on either side of 0 land close together. For example 5 and 175 degrees become 185 and
	 * 175, a gap of 10, and are rejected, while 5 and 95 become 185 and 95, a gap of 90, and are
	 * accepted.
	 */
	private static boolean acceptPolarLinePair(double[] line1, double[] line2, int theta)
	{

	    double PI = 3.1415926;
	    double diffTheta = PI * theta / 180.0;
		double theta1 = line1[1];
		double theta2 = line2[1];
		double ninety = (PI / 2);
		double minTheta = (ninety - diffTheta);
		double maxTheta = (ninety + diffTheta);
		if (theta1 < minTheta) {
			theta1 += PI;
		}
		if (theta2 < minTheta) {
			theta2 += PI;
		}
		double diff = Math.abs(theta1 - theta2);

		return diff < maxTheta && diff > minTheta;
	}

    /**
     * Finds the point on the line closest to the origin, (r·cos t, r·sin t), and steps 1000 pixels
     * each way along the line direction (-sin t, cos t). For r = 10 and t = 0 this gives (10,
     * 1000) and (10, -1000), on the vertical line x = 10.
     */
    private static Vector<Point> polarLineToPointPair(double[] line) {
            double r = line[0], t = line[1];
            double cos_t = Math.cos(t), sin_t = Math.sin(t);
            double x0 = r*cos_t, y0 = r*sin_t;
            double alpha = 1000;

           Vector<Point> points = new Vector<Point>();
           points.add(0, new Point(x0 + alpha*(-sin_t), y0 + alpha*cos_t));
           points.add(1, new Point(x0 - alpha*(-sin_t), y0 - alpha*cos_t));
           return points;
	}

    private static Point computePoloarLineIntersect(Mat img, double[] line1, double[] line2) throws IllegalArgumentException {
        Vector<Point> vec1 = polarLineToPointPair(line1);
        Vector<Point> vec2 = polarLineToPointPair(line2);

        return computeIntersect(vec1, vec2);
    }

    private static Point computeIntersect(Vector<Point> vec1, Vector<Point> vec2) throws IllegalArgumentException {
    	Point[] p1 = new Point[2], p2 = new Point[2];
        p1[0] = vec1.get(0);
        p1[1] = vec1.get(1);
        p2[0] = vec2.get(0);
        p2[1] = vec2.get(1);

        double x1 = p1[0].x, y1 = p1[0].y,
        x2 = p1[1].x, y2 = p1[1].y,
        x3 = p2[0].x, y3 = p2[0].y,
        x4 = p2[1].x, y4 = p2[1].y;
        // D is the cross product of the two direction vectors; a value near zero means the lines
        // are parallel or nearly so.
        double D  = (x1-x2)*(y3-y4) - (y1-y2)*(x3-x4);

        if(Math.abs(D - 0) < 0.1){
            throw new java.lang.IllegalArgumentException( "intersection not accepted");
        }
        // For (0,0)-(2,2) against (0,2)-(2,0): D = -8, and both numerators are -8, so the crossing
        // is (1,1).
        double x = ((x1*y2-y1*x2)*(x3-x4)-(x1-x2)*(x3*y4-y3*x4))/D,
               y = ((x1*y2-y1*x2)*(y3-y4)-(y1-y2)*(x3*y4-y3*x4))/D;
        return new Point(x, y);
   }

    /**
     * Each field is set to null before its Mat is released, so analyze must not be called on this
     * instance afterwards.
     */
    @Override
    public void release() {
		Log.d(TAG, "release()");
    	Mat m = mRgba;
    	mRgba = null;
    	m.release();
    	m = mGray;
    	mGray = null;
    	m.release();
    	m = mQuarterGray;
    	mQuarterGray = null;
    	m.release();
    	m = mIntermediateMat;
    	mIntermediateMat = null;
    	m.release();
    	m = mHalfTmp;
    	mHalfTmp = null;
    	m.release();
    	m = mQuarterTmp1;
    	mQuarterTmp1 = null;
    	m.release();
    	m = mQuarterTmp2;
    	mQuarterTmp2 = null;
    	m.release();
    	m = mQuarterEdges;
    	mQuarterEdges = null;
    	m.release();
    }

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	/**
	 * Clears the areas and counters so the next frame starts a fresh probe of all four color
	 * sources from frameCount 0.
	 */
	@Override
	public void start() {
		mArea[0] = 0;
		mArea[1] = 0;
		mArea[2] = 0;
		mArea[3] = 0;
		frameCount = 0;
		rotatingColors = false;
	}

}

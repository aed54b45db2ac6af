/*
 * Draws capture guidance graphics with OpenCV onto RGBA Mats: a shaded overlay with a transparent
 * reticule window, the detected document edges, and a centered focus indicator with a label. The
 * reticule shape comes from getReticulePoints, and makeOverlayMat, makeOverlayBitmap and
 * drawReticule all use that same quad. getReticulePoints reads the static mDocumentKind, which is
 * process-wide state, so setDocumentKind must be called before an overlay is built for the new
 * kind to take effect.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;

import com.lordevel.checkcapture.core.CheckCaptureManager.DocumentKind;
import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CaptureViewHelper
{
	private static final String TAG = "CaptureViewHelper::";
	private static DocumentKind mDocumentKind = DocumentKind.DOC_CHECK;
	private static final double kYInsetMargin = 0.15;
	private static final double kPageYInsetMargin = 0.05;
	private static final double kPageXInsetPercentageWithTilt = 0.0;
	private static final double kPageXMarginPercentage = 0.18;
	private static final double kCardXInsetPercentageWithTilt = 0.06;
	private static final double kCardXMarginPercentage = 0.12;
	private static final double kCheckXInsetPercentageWithTilt = 0.03;
	private static final double kCheckXMarginPercentage = 0.06;
	private static final int kThickness = 7;
	private static final Scalar boxShadowColor = new Scalar(100, 100, 100);
	private static final Scalar boxColor = new Scalar(255, 255, 255);
	private static final Scalar textColor = boxColor;
	private static final Scalar mRedScalar = new Scalar(255, 0, 0);
	private static final Scalar mGreenScalar = new Scalar(0, 255, 0);
	private static final Scalar mBlueScalar = new Scalar(50, 50, 255, 255);
	private static final Scalar mGreyScalar = new Scalar(110, 110, 110, 255);

	/**
	 * Returns true only when the kind actually changed, so the caller can rebuild its overlays
	 * just then.
	 */
	public static boolean setDocumentKind(DocumentKind newKind)
	{
		DocumentKind oldKind = mDocumentKind;
		mDocumentKind = newKind;
		return oldKind != newKind;

	}

	/**
	 * Copies the Mat into a new ARGB_8888 bitmap of the same size, then releases the Mat's native
	 * memory; the caller owns the returned bitmap.
	 */
	public static Bitmap makeOverlayBitmap(int width, int height, boolean requireTilt, Scalar shadingColor)
	{
		Log.d(TAG, "makeOverlayBitmap size = " + width + " x " + height);
		Mat overlayMat = makeOverlayMat(width, height, requireTilt, shadingColor);
		Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(overlayMat, bmpOut);
		overlayMat.release();
		return bmpOut;
	}

	/**
	 * Draws nothing unless all four corners were found. Edge i joins corner i to corner i+1, with
	 * 3 wrapping to 0, and is green when isEdgeClose(i) holds and red otherwise.
	 */
	public static void drawDocument(Conditions conditions, Mat img, int scaleFactor)
	{
		if (conditions.getNumGoodPoints() == 4)
		{
			Corner[] corners = conditions.getCorners();
			for (int i = 0; i < 4; i++)
			{
				int p2i = (i == 3) ? 0 : i + 1;
				if (pointsOk(corners, i, p2i)) {
					Point p1 = expandPoint(corners, i, 5, scaleFactor);
					Point p2 = expandPoint(corners, p2i, 5, scaleFactor);
					Imgproc.line(img, p1, p2, (conditions.isEdgeClose(i) ? mGreenScalar : mRedScalar), 5);
				}
			}

		}
	}

	/**
	 * An edge is skipped if either endpoint has a zero or negative coordinate.
	 */
	private static boolean pointsOk(Corner[] corners, int i, int p2i)
	{
		Point p1 = corners[i];
		Point p2 = corners[p2i];
		return p1.x > 0 && p1.y > 0 && p2.x > 0 && p2.y > 0;
	}

	/**
	 * Scales a corner up to image size and nudges it offset pixels outward, taking the corners in
	 * the reticule's order: lower-left, upper-left, upper-right, lower-right. For example, corner
	 * 1 at (100,50) with scale 2 and offset 5 becomes (195,95).
	 */
	private static Point expandPoint(Corner[] corners, int i, int offset, int scaleFactor)
	{
		Point p = new Point(corners[i].x * scaleFactor, corners[i].y * scaleFactor);
		int xm = (i==0 || i==1) ? -1 : 1;
		int ym = (i==1 || i==2) ? -1 : 1;
		p.x += xm*offset;
		p.y += ym*offset;
		return p;
	}

	public static void drawReticule(boolean requireTilt, Mat img)
	{
		// Draw the boundary
		List<Point> points = getReticulePoints(requireTilt, img.size());
		for (int i = 0; i < 4; i++) {
			int p1i = i;
			int p2i = (i == 3) ? 0 : i + 1;
			Point p1 = points.get(p1i);
			Point p2 = points.get(p2i);
			Imgproc.line(img, p1, p2, mGreyScalar, kThickness);
		}
	}

	public static Mat makeOverlayMat(int width, int height, boolean requireTilt, Scalar shadingColor)
	{
		// create a Mat that we will use as overlay
		Size viewSize = new Size(width, height);
		Mat overlay = new Mat(height, width, CvType.CV_8UC4);

		// Set the background to a semi transparent color
		int alpha = 50;
		// An alpha of 50 makes the shading mostly see-through, and the reticule interior is later
		// filled with alpha 0 so the view shows through fully there.
		Scalar color = new Scalar(shadingColor.val[0], shadingColor.val[1], shadingColor.val[2], alpha);
		overlay.setTo(color);

		// draw a border
		Imgproc.rectangle(overlay, new Point(0, 0), new Point(width - 1, height - 1), new Scalar(128, 128, 128, 255));

		// draw the unshaded reticule
		List<Point> points = getReticulePoints(requireTilt, viewSize);
		MatOfPoint polyPoints = new MatOfPoint();
		polyPoints.fromList(points);
		// fillConvexPoly needs the four points to form an ordered convex quad, which
		// getReticulePoints provides.
		Imgproc.fillConvexPoly(overlay, polyPoints, new Scalar(0, 0, 0, 0));

		// draw the reticule
		drawReticule(requireTilt, overlay);

		return overlay;
	}

	/**
	 * Margins are fractions of the view size. For a check with tilt on a 1000 x 500 view, yMargin
	 * is 0.15 and xMargin is 0.06 plus an inset of 0.03, giving (60,425), (90,75), (910,75),
	 * (940,425), a quad narrower at the top. Without tilt, or for a page, whose tilt inset is 0,
	 * the quad is a rectangle.
	 */
	public static List<Point> getReticulePoints(boolean requireTilt, Size viewSize)
	{
		double xInsetMargin = 0;
		if (!requireTilt)
			xInsetMargin = 0;
		else if (mDocumentKind == DocumentKind.DOC_CHECK)
			xInsetMargin = kCheckXInsetPercentageWithTilt;
		else if (mDocumentKind == DocumentKind.DOC_CARD)
			xInsetMargin = kCardXInsetPercentageWithTilt;
		else
			xInsetMargin = kPageXInsetPercentageWithTilt;

		double xMargin = 0;
		if (mDocumentKind == DocumentKind.DOC_CHECK)
			xMargin = kCheckXMarginPercentage;
		else if (mDocumentKind == DocumentKind.DOC_CARD)
			xMargin = kCardXMarginPercentage;
		else
			xMargin = kPageXMarginPercentage;

		double yMargin = mDocumentKind == DocumentKind.DOC_PAGE ? kPageYInsetMargin : kYInsetMargin;
		double topY = yMargin * viewSize.height;
		double botY = (1.0f - yMargin) * viewSize.height;

		double lox = xMargin * viewSize.width;
		double rox = (1.0f - xMargin) * viewSize.width;
		double tlx = (xMargin + xInsetMargin) * viewSize.width;
		double trx = (1.0f - (xMargin + xInsetMargin)) * viewSize.width;

		// The order matters: drawReticule closes the outline from point 3 back to 0.
		ArrayList<Point> points = new ArrayList<>(4);

		Point lowerLeft = new Point(lox, botY);   // 0
		points.add(0, lowerLeft);
		Point upperLeft = new Point(tlx, topY);   // 1
		points.add(1, upperLeft);
		Point upperRight = new Point(trx, topY);  // 2
		points.add(2, upperRight);
		Point lowerRight = new Point(rox, botY);  // 3
		points.add(3, lowerRight);
		return points;
	}

	public static void drawFocusIndicator(boolean notFocussed, Mat img)
	{
		// Each side of the bracket square is 30% of the image width, and each arm is 20% of that
		// side. For example, a 1000 x 600 image gives a side of 300, arms of 60 and corners
		// (350,150) to (650,450).
		int w = (int) (0.3 * img.size().width);
		int h = w;
		int W = (int) (0.2 * w);
		int x1 = (int) ((img.size().width / 2) - w / 2);
		int y1 = (int) ((img.size().height / 2) - h / 2);
		int x2 = x1 + w;
		int y2 = y1 + h;
		int thickness = 2;
		Point pt1 = new Point(x1, y1);
		Point pt2 = new Point(x1 + W, y1);
		drawShadowedLine(img, pt1, pt2, thickness);

		pt2.x = pt1.x;
		pt2.y = y2;
		drawShadowedLine(img, pt1, pt2, thickness);

		pt1.x += W;
		pt1.y = y2;
		drawShadowedLine(img, pt2, pt1, thickness);

		pt1.x = x2 - W;
		pt1.y = y1;
		pt2.x = x2;
		pt2.y = y1;
		drawShadowedLine(img, pt1, pt2, thickness);

		pt1.x = x2;
		pt1.y = y2;
		drawShadowedLine(img, pt2, pt1, thickness);

		pt2.x = x2 - W;
		pt2.y = y2;
		drawShadowedLine(img, pt1, pt2, thickness);

		int cx = (int) (img.size().width / 2);
		int cy = (int) (img.size().height / 2);
		if (notFocussed)
			drawText(img, "Not Focussed", new Point(cx, cy), Imgproc.FONT_HERSHEY_COMPLEX, 1.0, textColor, 2);
		else
			drawText(img, "Focussing", new Point(cx, cy), Imgproc.FONT_HERSHEY_COMPLEX, 1.0, textColor, 2);

	}

	/**
	 * Centers the text on center, then fills a padded shadow box that reaches below the baseline.
	 * The box is drawn first so the text stays on top.
	 */
	public static void drawText(Mat img, String text, Point center, int fontFace, double fontScale, Scalar textColor, int thickness)
	{
		int cx = (int) center.x;
		int cy = (int) center.y;
		int[] baseline = new int[]{0};
		Size textSize = Imgproc.getTextSize(text, fontFace, fontScale, thickness, baseline);
		Point textOrg = new Point(cx - (textSize.width / 2.0), cy + (textSize.height / 2.0));

		int padding = 8;
		Imgproc.rectangle(img, new Point(textOrg.x - padding, textOrg.y + baseline[0] + padding), new Point(textOrg.x + textSize.width + padding, textOrg.y - textSize.height - padding),
				boxShadowColor, -1);
		Imgproc.putText(img, text, textOrg, fontFace, fontScale, textColor, thickness);
	}

	/**
	 * Moves pt1 by thickness on both axes in place, so a caller reusing that Point sees the
	 * shifted position in later calls.
	 */
	private static void drawShadowedLine(Mat img, Point pt1, Point pt2, int thickness)
	{
		Imgproc.line(img, pt1, pt2, boxShadowColor, thickness);
		pt1.x += thickness;
		pt1.y += thickness;
		Imgproc.rectangle(img, pt1, pt2, boxColor, thickness);
	}

}

package com.lordevel.checkcapture.core;

import com.lordevel.checkcapture.core.micr.CCLog;
import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.core.micr.MicrReader;
import com.lordevel.checkcapture.core.micr.MicrReaderUtils;
import com.lordevel.checkcapture.core.micr.MicrSymbol;
import com.lordevel.checkcapture.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * This provides a process to take document detection results, including corners,
 * and turn it into a final check image that is deskewed, cropped and converted
 * to the requested color format
 */

public class PostProcessor
{
		private FileLocatorI fileLocator;

	  public PostProcessor(FileLocatorI fileLocator)
		{
				this.fileLocator = fileLocator;
		}

		public void setWantsMicrAnalysis(boolean micrAnalysis)
		{
				wantsMicrAnalysis = micrAnalysis;
				if(wantsMicrAnalysis)
				{
						startLoadingMicrClassInBackground(fileLocator);
				}
		}

		private static String TAG = "CC::PostProcessor:";

		private MicrReader _micrReader = null;

		/** Indicates whether we want to use the MICR analysis classes */
		boolean wantsMicrAnalysis = false;

		/**
		 * The semaphore has one permit and is used as a lock around _micrReader.
		 */
		private Semaphore micrReaderLock = new Semaphore(1);

		/** Color to use for the border when adding a border */
		private static Scalar kBorderColor = new Scalar(40, 40, 40);

		/**
		 * Take the provided image and corners and apply
		 *  perspective correction, scaling, an optional border and
		 *  the requested color conversion
		 *
		 * @param capturedFrame the original full-resolution image
		 * @param corners The corners of the detected document on this frame
		 * @param finalSize The desired size of the output image
		 * @param targetColor The color format for the image we will return
		 * @param targetAddedBorder The percentage of the document width for the added
		 *                          border
		 * @param conditions The internal processing and image conditions
		 * @return last processed image, or null if the focus metric was
		 * below threshold
		 */
		public Mat processedImage(Mat capturedFrame,
		                         Corner[] corners,
		                         Size finalSize,
		                         CheckCaptureManager.OutputColor targetColor,
		                         int targetAddedBorder,
		                         Conditions conditions)
		{
				// compute the "deskewed" version of the image
				Size deskewSize = documentArea(corners);
				// This call moves the caller's corners outward in place. That is why documentArea
				// runs first, on the corners as they were detected.
				Mat deskewedMat = deskew(capturedFrame, corners, deskewSize);
				double postDeskewFocus = laplacianFocusMetric(deskewedMat);
				Mat returnedMat = null;
				// Below the threshold nothing else runs, and the method returns null.
				if (postDeskewFocus >= conditions.getPostProcessingFocusThreshold())
				{
						// drop the alpha channel, if there is one
						if (deskewedMat.channels() == 4) {
								Mat bgrMat = new Mat();
								long then = System.currentTimeMillis();
								Imgproc.cvtColor(deskewedMat, bgrMat, Imgproc.COLOR_BGRA2BGR);
								long now = System.currentTimeMillis();
								Log.i(TAG, "Color conversion in " + (now - then) + " msec");

								deskewedMat = bgrMat;
						}

						// keep the final width and derive the height from the document aspect ratio
						float aspectRatio = ((float) deskewSize.height) / (float) deskewSize.width;
						// This overwrites the height of the caller's Size object. Example: a 1200
						// x 540 document (ratio 0.45) at a final width of 1600 gives a height of
						// 720.
						finalSize.height = aspectRatio * finalSize.width;

						// scale the image for the check
						Mat scaledMat = new Mat();
						long then = System.currentTimeMillis();
						Imgproc.resize(deskewedMat, scaledMat, finalSize, 0, 0,
								Imgproc.INTER_CUBIC);
						long now = System.currentTimeMillis();
						Log.i(TAG, "Deskew resize in " + (now - then) + " msec");

						// keep the full-resolution deskewed image for MICR analysis
						micrInputMat = deskewedMat;
						// Add border, if desired
						if (targetAddedBorder > 0) {

								float borderSizeAsPercentage = ((float) targetAddedBorder) / 100;
								// This ratio is width / height, which is the inverse of the ratio
								// above. addBorderToImage uses it to keep the scaled image's
								// shape.
								aspectRatio = (float) scaledMat.width() / scaledMat.height();
								scaledMat = addBorderToImage(scaledMat, borderSizeAsPercentage,
										kBorderColor, aspectRatio);
						}

						// generate final image
						if (targetColor == CheckCaptureManager.OutputColor.COLOR_GRAY
								|| targetColor == CheckCaptureManager.OutputColor.COLOR_BW) {
								Mat grayMat = new Mat();
								Imgproc.cvtColor(scaledMat, grayMat, Imgproc.COLOR_BGRA2GRAY, 3);
								scaledMat = grayMat;
						}

						if (targetColor == CheckCaptureManager.OutputColor.COLOR_BW) {
								Mat bwMat = new Mat();
								// adaptiveThreshold needs a single-channel 8-bit image. BW
								// therefore relies on the gray conversion above running first. The
								// block size 25 must be odd, and 10 is subtracted from each local
								// mean.
								Imgproc.adaptiveThreshold(scaledMat, bwMat, 255,
										Imgproc.ADAPTIVE_THRESH_MEAN_C,
										Imgproc.THRESH_BINARY,
										25, 10);
								scaledMat = bwMat;
						}

						returnedMat = scaledMat;
						// This clears the cached symbols so the next MICR query reads the image
						// just stored instead of the previous one.
						resetMicrSymbols();
				}
				else
				{
						Log.d(TAG, "PostProcessing failed. Focus metric " + postDeskewFocus +
								" < " + conditions.getPostProcessingFocusThreshold());
				}

		return returnedMat;
	}

		private void loadMicrClass(FileLocatorI fileLocator)
		{
				try
				{
						// The single permit is held for the whole load, so micrReader() blocks
						// until loading finishes rather than seeing a half-built reader.
						micrReaderLock.acquire();
						try {
								if (_micrReader == null) {
										Log.d(TAG, "Loading MICR Reader...");
										String symbolsFolderPath = "SYMBOLS";
										String templatesFolderPath = "TEMPLATES";
										long then = System.currentTimeMillis();
										setMicrReader (new MicrReader(fileLocator, symbolsFolderPath, templatesFolderPath));
										long now = System.currentTimeMillis();
										Log.d(TAG, "...Loaded MICR Reader in " + (now - then) + " msec");
								}
						} finally {
								// Released even when the reader fails to build.
								micrReaderLock.release();
						}
				} catch (InterruptedException e)
				{
						e.printStackTrace();
				}
		}

		private Thread micrLoaderThread;

		private void startLoadingMicrClassInBackground(FileLocatorI fileLocator)
		{
				// Only one loader thread is ever started per instance, even if MICR analysis is
				// switched on repeatedly.
				if (micrLoaderThread == null) {
						micrLoaderThread = new Thread() {
								public void run() {
										loadMicrClass(fileLocator);
								}
						};

						micrLoaderThread.start();
						int priority = micrLoaderThread.getPriority();
						int myPriority = Thread.currentThread().getPriority();
						Log.d(TAG, "MICR loader is at priority " + priority);
						Log.d(TAG, "Postprocessor is at priority " + myPriority);
						// The priority is set one below the calling thread so that loading the
						// reader yields to capture processing.
						micrLoaderThread.setPriority(myPriority-1);
						priority = micrLoaderThread.getPriority();
						Log.d(TAG, "MICR loader moved to priority " + priority);
				}
		}

  private Vector<MicrSymbol> micrSymbols;

		/**
		 * Return the MICR reader, or null if it has not been loaded yet.
		 */
		MicrReader micrReader()
		{
				MicrReader mr = null;
				try {
						micrReaderLock.acquire();
						mr = _micrReader;
						micrReaderLock.release();
				} catch (InterruptedException e)
				{
						e.printStackTrace();
				}

				return mr;
		}

		/**
		 * This has no locking of its own. loadMicrClass calls it while holding micrReaderLock.
		 */
		void setMicrReader (MicrReader mr)
		{
				_micrReader = mr;

		}

	/**
	 * Volatile because processedImage writes it while other threads read it when MICR is queried.
	 */
	private volatile Mat micrInputMat;

	/**
	 * This is set only by readMICR once the symbols have been read.
	 */
	private volatile boolean symbolsReady;

	/**
	 * Read the MICR information
	 * @param colorMat the deskewed color image
	 */
	private void readMICR(Mat colorMat)
  {
			long then = System.currentTimeMillis();
	  float aspectRatio;
	  Size size;

	  // Example: a 2400 x 1080 image is resized to 1600 x 720 before reading.
	  aspectRatio = ((float) colorMat.height()) / colorMat.width();
	  Mat resizedMat = new Mat();
	  size = new Size();
	  size.width = 1600;
	  size.height = 1600 * aspectRatio;
		Imgproc.resize(colorMat, resizedMat, size, 0,0,
			  Imgproc.INTER_CUBIC);

	  // convert to grayscale
	  Mat grayMat = new Mat();
	  Imgproc.cvtColor(resizedMat, grayMat, Imgproc.COLOR_RGB2GRAY, 3);

		CCLog.setLogLevel(CCLog.LOG_LEVEL_ERROR);
    // do MICR processing here
		micrReader().processGrayOrBinaryImage(grayMat);
		Vector<MicrSymbol> micrSymbols = micrReader().getSymbols();
		micrReader().examineSymbols(micrSymbols);
		boolean checksumOk = MicrReaderUtils.isRoutingChecksumOK(micrSymbols);
		String micrString = micrReader().stringOfSymbols(micrSymbols);
	  Log.d(TAG, "MICR: " + micrString + " checksum: " + checksumOk);
	  symbolsReady = true;

	  long now = System.currentTimeMillis();
	  Log.i(TAG, "Read MICR in " + (now-then) + " msec");
  }

/**
 * Start the MICR reading process on its own thread, and return immediately
 * @param colorMat
 */

		private void startReadingMICR(Mat colorMat)
		{
				// start off a thread to read the MICR
				symbolsReady = false;

				// the Mat is shared with the reading thread, not copied
				final Mat mat = colorMat;
				Thread t = new Thread ()
				{
						public void run()
						{
								// This polls once per second until the background loader has
								// stored a reader.
								while (micrReader() == null)
								{
										try
										{
												Log.d(TAG, "Waiting for MICR reader to load");
												Thread.sleep(1000);
										} catch (InterruptedException e)
										{
												e.printStackTrace();
										}
								}


								readMICR (mat);
						}
				};
				t.start();
		}

/**
 * Estimate the dimensions of the unknown document from the corners
 * @return the dimensions
 */

  private Size documentArea(Corner[] corners)
  {
	  // this will be inexact

	  // first, compute the larger of the two widths
	  int width = (int) Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
	  // The difference between the bottom edge (corners 3 to 0) and the top edge (corners 1 to 2)
	  // measures how strongly the document is tilted away from the camera. This stretches the
	  // height to make up for it. Example: edges of 1000 and 800 give 200/1000/1.5 ≈ 0.133, so a
	  // height of 600 becomes 680.
	  int widthDifference = (int) Math.abs(Math.abs(corners[3].x - corners[0].x) - Math.abs(corners[1].x - corners[2].x));
	  double heightAdjustFactor = ((float) widthDifference) / width / 1.5;

	  width = (int) Math.max(Math.abs(corners[3].x - corners[0].x), Math.abs(corners[1].x - corners[2].x));
	  int height = (int) Math.max(Math.abs(corners[1].y - corners[0].y), Math.abs(corners[2].y - corners[3].y));
	  int adjustedHeight = (int) (height + height * heightAdjustFactor);

	  Size returnedSize = new Size (width, adjustedHeight);
	  float measuredAR =  ((float) width) /adjustedHeight;

		  Log.d(TAG, "Document area is " + width + " x " + adjustedHeight + " AR=" + measuredAR);

	  return returnedSize;

  }

  /** Compute the laplacian focus metric on the provided image */

  private double laplacianFocusMetric(Mat sampleMat)
  {
	  final int row = 0, row_step = sampleMat.rows();
	  final int col = 0, col_step = sampleMat.cols();
	  long then = System.currentTimeMillis();
	  // The metric covers the whole deskewed image, from row 0 to rows() and from column 0 to
	  // cols().
	  final double max_laplacian = FocusAnalyzer.maxLaplacianValue(sampleMat, row, row + row_step, col, col + col_step);
	  long now = System.currentTimeMillis();
	  Log.i(TAG, "Max Laplacian (deskewed) = " + max_laplacian
			  + " in " + (now - then) + " msec");

	  return max_laplacian;
  }

	/**
	 * Adds a border to the provided gray or color image
	 * @param src A color or gray Mat image
	 * @param borderSizeAsPercentage Border size, computed from input
	 * @param borderColor Border color.
	 * @param aspectRatio the aspect ratio for the output image
	 * @return Mat with nonzero border
	 */

	private Mat addBorderToImage(Mat src, float borderSizeAsPercentage, Scalar borderColor,
	                             float aspectRatio)
	{
		// Compute the push on each side
		int hSideOffset = (int) (src.width() * borderSizeAsPercentage);
		// Example: a 1600 x 720 source at 5% gives an 80-pixel side border and 1760 width. Height
		// is 1760 / 2.222 ≈ 792, so there are 36 rows above and 36 below.
		int outWidth = 2 * hSideOffset + src.width() ;
		int outHeight = (int) (outWidth / aspectRatio);
		int yStretch = outHeight - src.height();
		int vSideOffset = yStretch / 2;

		// The output is filled with the border color first, and then the source is copied into the
		// centered region.
		Mat returnedMat = new Mat(outHeight, outWidth, src.type(), borderColor);
		Rect roiRect = new Rect(hSideOffset, vSideOffset, src.width(), src.height());
		Mat submat = returnedMat.submat(roiRect);
		src.copyTo(submat);
		return returnedMat;
	}

  /**
   * Deskew the detected document in the captured frame to create the image
   * for downstream processing. This adds some space on the left, right and top
   * @param corners the corners in the original image
   * @return the deskewed Mat
   */
  private Mat deskew(Mat capturedFrame, Corner []corners, Size finalSize)
  {
		long then = System.currentTimeMillis();

		// expand the resulting quadrilateral by 2% of the frame height
	  // on the left, right and top sides
	  double expansion = 0.02 * capturedFrame.height();
	  double max_x = capturedFrame.width() - 1;
	  double max_y = capturedFrame.height() - 1;
	  Log.i(TAG, "expanding corners by " + expansion);
	  // This changes the caller's Corner objects. The corners must be ordered lower left, upper
	  // left, upper right, lower right to match the destination points below.
	  expandCorners(corners, expansion, max_x, max_y);


	  List<Point> src_pnts = new ArrayList<Point>(4);

	  for (int i = 0; i < 4; i++) {
		  src_pnts.add(corners[i]);
			Log.i(TAG, "corner[" + i + "] = " + corners[i]);
	  }

	  Mat src = Converters.vector_Point2f_to_Mat(src_pnts);
	  Mat dst = new Mat(finalSize, capturedFrame.type());
	  Size dsize = finalSize;

	  // map the quad to the image bounds (lower left, upper left, upper right, lower right)
	  List<Point> dst_pnts = new ArrayList<Point>(4);
	  // The destination points fill the full output size, in the same order as the corners.
	  dst_pnts.add(new Point(0, dsize.height));
	  dst_pnts.add(new Point(0, 0));
	  dst_pnts.add(new Point(dsize.width, 0));
	  dst_pnts.add(new Point(dsize.width, dsize.height));
	  Mat dst_mat = Converters.vector_Point2f_to_Mat(dst_pnts);


	  Mat perspective_matrix = Imgproc.getPerspectiveTransform(src, dst_mat);

	  //do deskew
	  Imgproc.warpPerspective(capturedFrame, dst, perspective_matrix, dsize, Imgproc.INTER_CUBIC);

	  long now = System.currentTimeMillis();
	  Log.i(TAG, "deskewed Mat = " + dst.width() + " x " + dst.height() + " in " + (now - then) + " msec");

		return dst;
  }

/**
 * Expand the specified corners outward, except for the lower edge
 * @param corners the corner locations in the image
 * @param expansion the distance to move the left, right and upper edges outward
 */

	private void expandCorners(Corner []corners, double expansion,
	                           double max_x, double max_y)
  {
	  double lower_expansion = 0;

	  // lower left corner
	  corners[0].x = Math.max (0.0, corners[0].x - expansion);
	  // lower_expansion is zero, so the bottom edge only gets clamped to the frame.
	  corners[0].y = Math.min (max_y, corners[0].y + lower_expansion);
	  // upper left
	  corners[1].x = Math.max (0.0, corners[1].x - expansion);
	  corners[1].y = Math.max (0.0, corners[1].y - expansion);
	  // upper right
	  corners[2].x = Math.min (max_x, corners[2].x + expansion);
	  corners[2].y = Math.max (0.0, corners[2].y - expansion);
	  // lower right
	  corners[3].x = Math.min (max_x, corners[3].x + expansion);
	  corners[3].y = Math.min (max_y, corners[3].y + lower_expansion);
  }

	/**
	 * Determines whether the current check has a good MICR checksum on the routing number.
	 * @return false if MICR analysis is disabled or if the MICR did not
	 * pass the checksum
	 */
	public boolean isMicrCheckSumGood()
	{
			boolean returned;
			if (wantsMicrAnalysis) {
					ensureMicrSymbols();
					returned = MicrReaderUtils.isRoutingChecksumOK(micrSymbols);
			}
			else
					returned = false;
			return returned;

	}

	/**
	 * String representation of the MICR symbols on the last check
	 * analyzed
	 */
	public String getMicrString() {
			String s;
			if (wantsMicrAnalysis)
			{
					ensureMicrSymbols ();
					s = micrReader().stringOfSymbols(micrSymbols);
			}
			else
					s = "MICR Analysis Disabled";

			return s;
	}

	private void resetMicrSymbols()
	{
			micrSymbols = null;
	}

	private void ensureMicrSymbols()
	{
		// This runs MICR reading on the calling thread, once per processed image. It requires that
		// processedImage has already produced an image.
		waitForMicrReaderToBeReady();

		if (micrSymbols == null) {
			readMICR(micrInputMat);
			micrSymbols = micrReader().getSymbols();
		}
	}

	private void waitForSymbolsReady()
	{
		while (!symbolsReady)
		{
				try {
					Log.d(TAG, "Waiting for MICR symbols to finish processing.");
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		}
	}

	private void waitForMicrReaderToBeReady()
	{
			// The loop also ends if MICR analysis is turned off while waiting.
			while (wantsMicrAnalysis && micrReader() == null)
			{
					try {
							Log.d(TAG, "Waiting for MICR reader to become ready.");
							Thread.sleep(100);
					} catch (InterruptedException e)
					{
							e.printStackTrace();
					}
			}
	}

	/**
	 * Return the confidence that the MICR is correct
	 *
	 * @return the confidence of the MICR symbols, or 0 if MICR analysis is disabled
	 */
	public double getMicrConfidence()
	{
			double returned;
			if (wantsMicrAnalysis) {
					ensureMicrSymbols();
					returned = micrReader().confidenceOfSymbols(micrSymbols);
			}
			else
					returned = 0;
			return returned;
	}

}

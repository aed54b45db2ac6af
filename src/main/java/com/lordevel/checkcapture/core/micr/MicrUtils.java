/*
 * Image helpers for reading MICR characters with OpenCV: rectangle geometry, finding the box
 * around non-white pixels, smoothing and thresholding tuned to each recognition stage, loading
 * grayscale images and normalizing a glyph onto a fixed-size square. findX and findY scan columns
 * and rows for any pixel below white, and findBB, boundingBoxOfRoi and preprocessing build on that
 * scan, so they expect dark ink on a 255 background. The filterFor methods optionally apply the
 * 3x3 median smooth, then call threshold(), whose branch is picked by kThresholdType, and then
 * reshape the result with the shared morphKernel.
 */
package com.lordevel.checkcapture.core.micr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class MicrUtils {
    public static final int upSizeFactor = 4;

    private static final int ADAPTIVE = 0;
    private static final int OTSU = 1;
    /**
     * Selects the branch taken by threshold(): ADAPTIVE and OTSU each pick a library threshold,
     * and any other value falls through to the global threshold built from the image mean and
     * standard deviation.
     */
    private static int kThresholdType = ADAPTIVE;

    /**
     * Every dilate, erode, open and close in this class uses this single 3x3 rectangle, so
     * changing it changes all filter stages together.
     */
    public static Mat morphKernel = Imgproc.getStructuringElement (Imgproc.MORPH_RECT, new Size(3,3));
    /**
     * Holds inclusive first and last indices found by findX or findY.
     */
    public static class MinMax {
        MinMax(int _min, int _max) { min = _min; max = _max;}
        int min;
        int max;
    }
    private static final String TAG = "CheckCapture::MicrUtils";



    /**
     * Keeps the larger left and top edges and the smaller right and bottom edges; for (0,0,10,10)
     * and (5,5,10,10) that gives (5,5,5,5), while rectangles that only touch, such as x spans 0..5
     * and 5..10, give width 0 and so the all-zero Rect.
     */
    static Rect intersect(Rect r1, Rect r2)
    {
        int x = (r1.x   < r2.x)   ?   r2.x : r1.x;
        int y =  (r1.y   < r2.y)   ?  r2.y : r1.y;
        int width = ((r1.x + r1.width) < (r2.x + r2.width)) ? (r1.x + r1.width) : (r2.x + r2.width);
        width -= x;
        int height = ((r1.y + r1.height)   < (r2.y + r2.height)) ? (r1.y + r1.height) : (r2.y + r2.height);
        height -= y;
        if (width <= 0 || height <= 0)
            return new Rect (0,0,0,0);
        else
            return new Rect (x,y,width,height);
    }



    static boolean overlapsInX_(Rect r1, Rect r2)
    {
        // True when either x edge of r2 lies inside r1's closed span [x, x+width], so touching
        // edges count: r1 at x 0 width 10 and r2 at x 10 width 5 overlap.
        return ((r2.x >= r1.x) && (r2.x    <= (r1.x + r1.width))) || ((r2.x + r2.width >= r1.x)    && (r2.x + r2.width <= (r1.x + r1.width)));

    }

    static boolean overlapsInX(Rect r1, Rect r2)
    {
        // Testing both directions also catches the case where r2 strictly contains r1 and neither
        // of r2's edges falls inside r1.
        return    overlapsInX_(r1, r2) || overlapsInX_(r2, r1);
    }


    static Rect unionRects(Rect r1, Rect r2)
    {
        // Smallest rectangle enclosing both; for (0,0,4,4) and (10,2,5,5) the result is
        // (0,0,15,7).
        Rect big = new Rect();
        int maxX2;
        int maxY2;

        big.x = (r1.x < r2.x) ? r1.x : r2.x;
        big.y = (r1.y < r2.y) ? r1.y : r2.y;
        maxX2   = (r1.x + r1.width) < (r2.x + r2.width) ? (r2.x + r2.width) : (r1.x + r1.width);
        maxY2   = (r1.y + r1.height) < (r2.y + r2.height) ? (r2.y + r2.height) : (r1.y + r1.height);
        big.width = maxX2 - big.x;
        big.height = maxY2 - big.y;
        return big;
    }


    //Finds the leftmost and rightmost non-white pixels. If no such pixels, min=0,max=width-1.
    public static MinMax findX( Mat imgSrc )
    {
        int min = 0;;
        int max = imgSrc.width() - 1;

        boolean minDetected = false;
        // A column sums to 255*height only if every pixel is white, so any lower sum marks ink;
        // with height 10 the limit is 2550 and a single black pixel gives 2295. Only channel 0 is
        // read.
        double maxSum = 255 * imgSrc.height();

        for( int x = 0; x < imgSrc.width(); x++ )
        {
            Mat col = imgSrc.col( x );
            Scalar iScalar = Core.sumElems( col );
            double colSum = iScalar.val[0];

            if( colSum < maxSum )
            {
                // This column is not empty (white).
                max = x;

                if( minDetected == false )
                {
                    min = x;
                    minDetected = true;
                }
            }
        }
        return new MinMax (min, max);
    }


    //Finds the uppermost and lowermost non-white pixels. If no such pixels, min=0,max=height-1.
    public static MinMax findY( Mat imgSrc )
    {
        int min = 0;
        int max = imgSrc.height() - 1;

        boolean minDetected = false;
        // Same test as findX but across rows, with the limit scaled by the width.
        double maxSum = 255 * imgSrc.width();

        for( int y = 0; y < imgSrc.height(); y++ )
        {
            Mat row = imgSrc.row( y );
            Scalar iScalar = Core.sumElems( row );
            double rowSum = iScalar.val[0];
            if( rowSum < maxSum )
            {
                // This row is not empty (white).
                max = y;
                if( minDetected == false )
                {
                    min = y;
                    minDetected = true;
                }
            }
        }
        return new MinMax (min, max);
    }


    static Rect findBB(Mat imgSrc)
    // Given a map (binary image), this function detects the bounding box in the map.
        {
        MinMax minMaxX;
        MinMax minMaxY;
        minMaxX = findX( imgSrc );
        minMaxY = findY( imgSrc );
        int xmin = minMaxX.min;
        int xmax = minMaxX.max;
        int ymin = minMaxY.min;
        int ymax = minMaxY.max;
        // An all-white image yields the whole image, so a zero side comes only from a Mat with
        // zero width or height, where max is -1.
        return new Rect (xmin,ymin, xmax-xmin+1, ymax-ymin+1);
    }

    static Rect boundingBoxOfRoi(Mat img, Rect roi)

    {
        // The box returned is relative to roi's top-left corner, not to img.
        Mat subImg = img.submat(roi);
        return findBB(subImg);
    }

    public static void smooth(Mat src,  Mat dest)

        {
            int wndSize = 3;
            // A 3-pixel median removes isolated specks while keeping stroke edges.
            Imgproc.medianBlur(src, dest, wndSize);
        }


    public static void filterForInversion(Mat grayImg, Mat result, boolean isSmoothed) {
        if (!isSmoothed) {
            Mat temp = new Mat();
            smooth(grayImg, temp);
            // The smoothed copy is assigned to the local parameter, so the caller's Mat is never
            // modified.
            grayImg = temp;
        }
        boolean invert = true;
        // Inverted output turns pixels darker than their surroundings into 255, so ink becomes
        // white on black.
        threshold(grayImg, result, invert);
    }

    static void filterForClassification(Mat grayImg, Mat dest, boolean isSmoothed,  String suffix) {
        if (!isSmoothed) {
            Mat temp = new Mat();
            smooth(grayImg, temp);
            grayImg = temp;
        }
        boolean invert = false;
        // Ink stays 0 on a 255 background, the convention findBB relies on.
        threshold(grayImg, dest, invert);
        MicrReaderUtils.saveImageToStorage(dest, "aaClassifierThresholded"+suffix);
    }


        static void filterForTemplateMatching(Mat grayImg,  Mat dest, boolean enlarge)
        {

            Mat smoothImg = new Mat();
            smooth(grayImg, smoothImg);

            boolean invert = true;
            // opencv erodes and dilates the strokes, not the background.
            //  Thresholding with BINARY_INV makes the dilation act on the background instead.
            threshold(smoothImg, dest, invert);

            Imgproc.dilate(dest, dest, morphKernel);
            MicrReaderUtils.saveImageToStorage(dest, "aaTemplateDilated");

                // With THRESH_OTSU the 0 passed is ignored and the level is chosen from the
                // histogram, which keeps the dilated image strictly 0 or 255.
                Imgproc.threshold(dest, dest, 0, 255, Imgproc.THRESH_OTSU);
        }

    static void filterForSegmentation(Mat grayImg,  Mat dest, boolean isSmoothed, boolean isFirstPass)
    {
        if (!isSmoothed){
            Mat temp = new Mat();
            smooth (grayImg, temp);
            grayImg = temp;
        }
        // isFirstPass also decides inversion, so only the first pass yields white strokes on
        // black.
        threshold(grayImg, dest, isFirstPass);
        // Opening removes white specks smaller than the 3x3 kernel.
        Imgproc.morphologyEx(dest, dest,Imgproc.MORPH_OPEN, morphKernel);
        if (isFirstPass)
        {
            // Two dilations followed by two erosions act as a closing with an effective 5x5
            // element, filling white-region gaps narrower than that.
            Imgproc.dilate(dest, dest, morphKernel, new Point(-1,-1), 2);
            Imgproc.erode(dest, dest,morphKernel, new Point(-1,-1), 2);
        }
    }


    public static void threshold(Mat image, Mat dest, boolean invert)
    {
        int thresholdType   = 0;
        if (invert) thresholdType = Imgproc.THRESH_BINARY_INV;
        else        thresholdType = Imgproc.THRESH_BINARY;
        if (kThresholdType==ADAPTIVE){
            // Each pixel is compared with the mean of its 25x25 neighbourhood minus 5, so uneven
            // lighting across the check does not shift the cut.
            Imgproc.adaptiveThreshold(image, dest, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, thresholdType, 25, 5);
        }
        else if (kThresholdType==OTSU) {
            // With THRESH_OTSU the threshold of 1 is ignored and Otsu's level is used instead.
            Imgproc.threshold(image, dest, 1, 255, thresholdType | Imgproc.THRESH_OTSU);
        }
       else{
            // Global threshold derived from the image mean and standard deviation.
            MatOfDouble avg = new MatOfDouble();
            MatOfDouble avgStd = new MatOfDouble();
            Core.meanStdDev(image, avg, avgStd);
            double [] mean =avg.toArray();
            double [] std = avgStd.toArray();
            // Each term is truncated to int: mean 180.6 and std 40 give 180 - 7*5 = 145.
            Imgproc.threshold(image, dest,  (   ((int)mean[0]    -7*((int)(std[0]/8.0))    )), 255, thresholdType);
        }

    }

        private static Mat filter(Mat grayImg, boolean firstMorph, boolean secondMorph, boolean invert, boolean enlarge)
        {

            Mat threshold = new Mat();
            Mat open_morph = new Mat();

            MatOfDouble avg = new MatOfDouble();
            MatOfDouble avgStd = new MatOfDouble();
            Core.meanStdDev(grayImg, avg, avgStd);
            double [] mean   = avg.toArray();
            double [] std = avgStd.toArray();
            int thresholdType  = 0;
            if (invert) thresholdType = Imgproc.THRESH_BINARY_INV;
            else thresholdType = Imgproc.THRESH_BINARY;
            Imgproc.adaptiveThreshold(grayImg, threshold,  255, Imgproc.ADAPTIVE_THRESH_MEAN_C, thresholdType,25, 5);

            // Dilating then eroding closes small gaps; with enlarge the erosion is skipped so
            // white regions stay grown by one pixel. Without firstMorph open_morph is the
            // threshold Mat itself, so later steps change it in place.
            if (firstMorph) {
                Imgproc.dilate(threshold, open_morph, morphKernel);
                if (!enlarge) {
                    Imgproc.erode(open_morph, open_morph, morphKernel);
                }
            } else
                open_morph = threshold;
            // A second closing, two dilations then two erosions, with an effective 5x5 element.
            if (secondMorph) {
                Imgproc.dilate(open_morph, open_morph, morphKernel);
                Imgproc.dilate(open_morph, open_morph, morphKernel);
                Imgproc.erode(open_morph, open_morph, morphKernel);
                Imgproc.erode(open_morph, open_morph, morphKernel);
            }
            return open_morph;
        }

        // Saves the results of several morphology and threshold combinations for inspection.
        public static void doSampleFilters(Mat img, String suffix) {
            Mat threshold = new Mat();
            Mat result = new Mat();
            Imgproc.dilate(img, result, morphKernel);
            MicrReaderUtils.saveImageToStorage(result, "aGray_Dilate"+suffix);
            Imgproc.erode(img, result, morphKernel);
            MicrReaderUtils.saveImageToStorage(result, "aGray_Erode"+suffix);
            Imgproc.morphologyEx(img, result, Imgproc.MORPH_OPEN, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aGray_Open"+suffix);
            // Thresholds the opened image in place; result is rewritten by each morphology call
            // before it is saved.
            Imgproc.adaptiveThreshold(result, result, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, 5);
            MicrReaderUtils.saveImageToStorage(result,"aGray_Open_Thresh"+suffix);
            Imgproc.morphologyEx(img, result, Imgproc.MORPH_CLOSE, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aGray_Close"+suffix);
            Imgproc.adaptiveThreshold(result, result, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, 5);
            MicrReaderUtils.saveImageToStorage(result,"aGray_Close_Thresh"+suffix);
            Imgproc.adaptiveThreshold(img,threshold,255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 25, 5);
            MicrReaderUtils.saveImageToStorage(threshold,"aThresh"+suffix);
            Imgproc.dilate(threshold, result, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aThresh_Dilate"+suffix);
            Imgproc.erode(threshold, result, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aThresh_Erode"+suffix);
            Imgproc.morphologyEx(threshold, result, Imgproc.MORPH_OPEN, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aThresh_Open"+suffix);
            Imgproc.morphologyEx(threshold, result, Imgproc.MORPH_CLOSE, morphKernel);
            MicrReaderUtils.saveImageToStorage(result,"aThresh_Close"+suffix);
        }

    static Mat loadIplImageFromStringFileName(FileLocatorI locator, String fileName, int bufferSize) {
        Mat mat;

        try (InputStream is = locator.openFileStream(fileName)) {
            byte[] byteBuffer = new byte[bufferSize];
            // One read call fills the caller-sized buffer; any bytes it does not reach stay zero.
            is.read(byteBuffer);
            mat = Imgcodecs.imdecode(new MatOfByte(byteBuffer), Imgcodecs.IMREAD_GRAYSCALE);
            // An undecodable buffer is logged but the empty Mat is still returned, unlike the
            // exception paths below, which return null.
            if (mat.empty())
                CCLog.e (TAG,"Empty image file! " + fileName);
        } catch (FileNotFoundException e) {
            CCLog.e (TAG,"File not found! " + fileName);
            e.printStackTrace();
            mat = null;
        } catch (NullPointerException e) {
            CCLog.e (TAG,"NULL InputStream for file! " + fileName);
            e.printStackTrace();
            mat = null;
        } catch (IOException e) {
            CCLog.e (TAG,"IOException for file! " + fileName);
            e.printStackTrace();
            mat = null;
        }
        return mat;
    }


    static   Mat   preprocessing(Mat imgSrc,  int new_width, int new_height,  boolean shouldCenterResult){
            Rect bb = findBB(imgSrc);
            Mat resizedDstSrc = null;
            Mat dstSrc;
            // Returns null in this case because resizedDstSrc stays unset.
            if (bb.width==0 || bb.height==0){
                // empty image!
            }
            else {
                // Using the longer side makes the canvas square, so the later resize does not
                // stretch the glyph.
                int size = Math.max(bb.width,bb.height);
                dstSrc = new Mat (new Size(size,size), imgSrc.type(), new Scalar(255,255,255));
                // Copy the image in bb onto a white square, either centered or aligned to the bottom-right corner.
                Rect destRoi;
                // For a 20x30 box the canvas is 30x30; centering gives (5,0,20,30) and
                // bottom-right alignment gives (10,0,20,30). Flooring puts odd slack one pixel
                // toward the bottom and right.
                if (shouldCenterResult) destRoi = new   Rect((int)Math.floor((size - bb.width) / 2.0f),(int)Math.floor((size - bb.height) / 2.0f),bb.width, bb.height);
                else destRoi =new Rect (size - bb.width,size - bb.height, bb.width, bb.height);
                Mat destMat = dstSrc.submat(destRoi);
                imgSrc.submat(bb).copyTo(destMat );
                // The square is scaled to new_width x new_height, which changes the aspect ratio
                // only when those two differ.
                resizedDstSrc = new Mat ();
                ///resize or downsample image
                Imgproc.resize(dstSrc, resizedDstSrc, new Size (new_width,new_height));
            }
            return resizedDstSrc;
        }}

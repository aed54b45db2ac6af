/*
 * Reads the MICR line of a check image into a vector of MicrSymbol values by locating the line,
 * estimating the symbol size and classifying segmented symbol boxes over several passes. The
 * public entry symbolsOfGrayOrBinaryImage sets micrROI and derives approximateSymbolHeight from
 * it, then runs a first preprocessImages pass. symbolsOfMicrImage then narrows micrROI through
 * reduceMicrArea, preprocesses again, cleans the line with template matching and runs a final
 * classification. The working Mats, micrROI, the size estimates and the template alphabet are
 * instance fields that each step overwrites, so the steps depend on running in that order and
 * calls on one instance share them. Symbols are translated and offset back into source image
 * coordinates before they are returned.
 */
package com.lordevel.checkcapture.core.micr;

import com.lordevel.checkcapture.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MicrReader {

    static final String TAG = "CheckCapture::MicrReader";

    public static final int LEVEL_NONE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_DEBUG = 2;

    static final double CORRELATION_THRESHOLD = 0.75;

    /**
     * The ratio of these two heights, 0.125/0.75 = 1/6, turns the height of the located MICR
     * region into a first symbol-height estimate in pixels.
     */
    static final double MICR_ROI_HEIGHT_INCHES = 3.0/4.0;
    static final double MICR_SYMBOL_HEIGHT_INCHES = 0.125; //E13B symbol height
    private static final double kMinSymbolHeightModifier = 3.0;

    private static final int kTemplateHeightReductionFactor = 2;
    /**
     * Correlation cutoff that cleanupMICR uses on the default path in symbolsOfMicrImage; unlike
     * the static constants it is per instance and setMatchThreshold replaces it.
     */
    private double kTemplateMatchThreshold = 0.55; //threshold used when cleaning up the MICR line with templates
    
    /**
     * When true, every alphabet load also calls MicrTemplate.showAlphabet, including each of the
     * many loads made by templateFitAnalysis.
     */
    private static final boolean visualizeMICR = true;
    private static final boolean wantsDeskewMICR = false;

    private static int debugLevel = 0;

    /**
     * These comparators subtract int fields, so they sort in ascending order of the compared
     * value; COMPARE_BY_X puts boxes left to right in findSegments and reduceMicrArea.
     */
    public static final Comparator<Rect> COMPARE_BY_X = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.x - rhs.x;
        }
    };
    public static final Comparator<Rect> COMPARE_BY_Y = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.y - rhs.y;
        }
    };
    //compares the vertical centers of the rects
    public static final Comparator<Rect> COMPARE_BY_CENTER = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            // Centers use integer division, so a box at y 10 with height 5 has center 12.
            return lhs.y + lhs.height / 2 - (rhs.y + rhs.height / 2);
        }
    };
    public static final Comparator<Rect> COMPARE_BY_HEIGHT = new Comparator<Rect>() {
        @Override
        public int compare(Rect lhs, Rect rhs) {
            return lhs.height - rhs.height;
        }
    };

    /**
     * Template set for the current scale; null until loadAlphabetToScale runs and replaced on
     * every cleanupMICR call, so matchSymbolOfSegment works with whatever scale was loaded last.
     */
    Vector<MicrTemplate> alphabet;

    // locals //
    String path;
    String templatesPath;

    /**
     * Working images reused across passes as OpenCV output buffers. After preprocessImages,
     * micrImg refers to the same Mat as tempImage, which holds the smoothed crop; invertedImg is
     * filled only on the second pass and is read by cleanupMICR and templateFitAnalysis.
     */
    Mat micrImg, markupImg, tempImage, segmentationImg, invertedImg, classifierImg, fillMask; //grey, no canny yet
    /**
     * Set from the whole check image by symbolsOfGrayOrBinaryImage, then narrowed in place by
     * reduceMicrArea; its final value offsets the returned symbols into source coordinates.
     */
    Rect micrROI; //bounding box to reduce color image clearly just MICR -> micrImg

    /**
     * Symbol height in pixels, refined by each pass to the median height of the accepted boxes;
     * pixPerInch and pixPerCharWidth are recomputed from it each time.
     */
    int approximateSymbolHeight;
    float pixPerInch, pixPerCharWidth;

    /**
     * Classifier for OCR_M_CLASSIFY; retrained from the current image data before the final pass.
     */
    BasicOCR _ocr;
    /**
     * In symbolsOfSegment, OCR_M_CLASSIFY selects classifySymbolOfSegment and any other value
     * selects template correlation through matchSymbolOfSegment.
     */
    static final int OCR_M_CLASSIFY = 1;
    //-----------------------------------------
    static final int OCR_M_TEMPLATE = 2;
    
    //filtering of segments by y position
	static final int OCR_FILTER_NONE = 0;
    /**
     * The y-position filter and contour-order modes are passed through to
     * MicrReaderUtils.reduceContours and filterBoxes.
     */
    static final int OCR_FILTER_GLOBAL = 1;
    static final int OCR_FILTER_LOCAL = 2;
    
    //filter/merge of contours
    static final int OCR_ORDER_NONE = 0;
    static final int OCR_ORDER_MERGE = 1;
    static final int OCR_ORDER_FILTER = 2;
    static final int OCR_ORDER_MERGE_FILTER = 3;
    //--------------------------
    static final int OCR_ORDER_FILTER_MERGE = 4;
    
    //contour detection algorithm
    static final int OCR_SEGMENT_CONTOURS = 0;
    /**
     * Segmentation modes for findSegments: contour bounding boxes, or column runs of the vertical
     * projection.
     */
    static final int OCR_SEGMENT_VERT_PROJECTION = 1;
    
    /**
     * expectedHeight gives this character the short dash height; classifier response 13 also maps
     * to 'D'.
     */
    static final char DASH = 'D';
    
    /**
     * Static, so every MicrReader instance shares these Mats.
     */
    static Mat hierarchy = new Mat();
    static MatOfPoint2f approxCurve = new MatOfPoint2f();

    /**
     * Allocates the reusable output Mats once and builds the classifier from symbol_path; the
     * template alphabet is loaded later, per scale, from template_path through flocator.
     */
    public MicrReader(FileLocatorI flocator, String symbol_path, String template_path) {
        markupImg = new Mat();
        tempImage = new Mat();
        segmentationImg = new Mat();
        invertedImg = new Mat();
        classifierImg = new Mat();
        fillMask = new Mat();
        //symbol classification
        _ocr = new BasicOCR(flocator,symbol_path);
        path = symbol_path;
        templatesPath = template_path;
        locator = flocator;
    }

    //------------------------------------------------------------------------------------------------------
    // Private functions
    //------------------------------------------------------------------------------------------------------

    //loads the alphabet of templates from the template directory,
    //scaled to the specified dimensions
    private void loadAlphabetToScale(int scale, boolean enlargeTemplates) {
        // Rebuilds the alphabet at the given pixel scale and discards any previous set.
        alphabet = MicrTemplate.newAlphabet(locator, templatesPath, CvType.CV_8UC4, scale, enlargeTemplates);
        if (visualizeMICR) {
            MicrTemplate.showAlphabet(alphabet, scale);
        }
    }

    //classifies the image within the bounding box of a single segmented symbol
    private MicrSymbol classifySymbolOfSegment(Mat img, Rect bb) {

        // The submat shares pixels with img, so bb must lie within img's bounds.
        Mat symbolImg = img.submat(bb);
        boolean shouldSave = true;
        BasicOCR.Classification match = _ocr.classify(symbolImg,shouldSave);
        char symbolChar = '?';
        // Responses 0..9 map to digit characters and 10 upward map to letters from 'A', e.g.
        // response 12 gives 'C'; a negative response leaves '?'.
        if (match.response >=0 ) {
            if (match.response < 10) {
                symbolChar = (char) (match.response + '0');
            } else {
                symbolChar = (char) ((match.response - 10) + 'A');
            }
        } else {
            CCLog.d(TAG, "oops. no match response for bb: " + bb);
        }

        // The returned symbol keeps the searched box bb, not a tighter one, and carries the
        // classifier's confidence as its correlation.
        return new MicrSymbol(symbolChar, bb, match.confidence);
    }

    //matches the image within the bounding box of a single segmented symbol against all the E13B alphabet template symbols
    //returns a symbol with the best correlation found and the box searched
    private MicrSymbol matchSymbolOfSegment(Mat src, Rect roi) {
        MicrTemplate templ;
        char bestSymbol = '?';
        Rect box = roi;
        double bestCorrelation = 0;
        double correlation;

        // With squared-difference scoring a perfect match is 0, so correlation becomes 1 - minVal,
        // e.g. minVal 0.2 gives 0.8; the else branch covers methods where higher already means
        // better.
        int match_method = Imgproc.TM_SQDIFF_NORMED;
   		// submat for roi is passed to the template match
        Mat expandedImg = src.submat(roi);

        // Keeps the template with the highest correlation, and ties keep the earlier template. If
        // no template yields an image, the result is '?' with correlation 0.
        for (int i = 0; i < alphabet.size(); i++) {
            templ = alphabet.get(i);
            Mat img;
            img = MicrTemplate.createDifferenceImageForMicrTemplate(expandedImg, templ, roi, match_method); 
            if (img  != null) {
                Core.MinMaxLocResult mmr = Core.minMaxLoc(img);
                if ((match_method == Imgproc.TM_SQDIFF_NORMED) || (match_method == Imgproc.TM_SQDIFF)) {
                    //if symbol the same then overlap will be 1.0 - minValue
                    correlation = 1.0 - mmr.minVal;
                } else {
                    //if symbol the same then overlap will be 1.0
                    correlation = mmr.maxVal;
                }
                if (correlation > bestCorrelation) {
                    bestCorrelation = correlation;
                    bestSymbol = templ.symbol;
                }
            }
        }
        CCLog.d(TAG,String.format("Best correlation: %.8f symbol: %c",bestCorrelation, bestSymbol));

        //compose a symbol class and return it
        return new MicrSymbol(bestSymbol, box, bestCorrelation);
    }

    //finds segments within the specified region and returns vector of symbols found therein
    private Vector<MicrSymbol> symbolsOfSegment(Mat img, Rect roi, int method) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();
        MicrSymbol symbol;

        int endX = roi.x + roi.width;
        int height = roi.height;
        int y = roi.y;

        boolean findMore = true;
        int last_matched_x = roi.x;

        // Windows narrower than a third of the symbol height are not tried, e.g. 6 pixels when the
        // height is 20.
        int minSymbolWidth = (int) (approximateSymbolHeight / 3.0);

        int x = roi.x;
        // Slides a window from left to right: on a miss x moves by one pixel, and on a hit x jumps
        // to the right edge of the matched box, so each matched box is searched only once.
        while ((x < endX) && ((endX - x) >= minSymbolWidth) && (findMore))
        {

            int width = endX - x;
            // The window width is capped at the symbol height, so each try covers roughly one
            // symbol.
            width = Math.min(width, approximateSymbolHeight);

            Rect searchRoi = new Rect(x, y, width, height);

            if (method==OCR_M_CLASSIFY) {
                symbol = classifySymbolOfSegment(img,searchRoi);
            } else {
                symbol = matchSymbolOfSegment(img, searchRoi);
            }
            // A hit needs a correlation of at least 0.5 and a known symbol.
            if ((symbol.correlation >= 0.5) && (symbol.symbol != '?')) {
                // Any gap between the last hit and this one becomes a '?' filler with correlation
                // 0, so the output covers the roi without holes.
                if (x > last_matched_x) {
                    //x-last_matched_x wide image before this symbol
                    //add as unmatched symbol ('?')
                    MicrSymbol ws = new MicrSymbol('?',new Rect(last_matched_x, y, x - last_matched_x, height)
                            , 0);
                    symbols.add(ws);
                }
                symbols.add(symbol);
                // The new x is symbol.x + symbol.width; e.g. with the window at x 100 and a symbol
                // box at x 100 with width 20, the next x is 120.
                int deltaX = symbol.x - x;
                x += symbol.width + deltaX;
                last_matched_x = x;
                continue;
            }
            x++;
        }

        //make up a final '?' symbol with whatever glop is left
        int remainingWidth = endX - last_matched_x;
        if (remainingWidth > 0) {
            MicrSymbol ws = new MicrSymbol('?',new Rect(last_matched_x, y, remainingWidth, height)
                    , 0);
            symbols.add(ws);
        }
        return symbols;
    }

    //finds symbols within the set of specified segments and returns vector of symbols found therein
    private Vector<MicrSymbol> symbolsOfSegments(Mat img, Vector<Rect> boxes, int method) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();
        // Output follows the order of boxes, with each box's symbols from left to right; the full
        // img is passed so the boxes keep absolute coordinates.
        for (int i = 0, n = 0; (i < boxes.size()); i++, n++) {
            Rect bb = boxes.get(i);
            Mat roiImg = img.submat(bb);
            Vector<MicrSymbol> ss = symbolsOfSegment(img, bb, method);
            for (int j = 0; j < ss.size(); j++) {
                symbols.add(ss.get(j));
            }
        }
        return symbols;
    }

    //creates classifier, segmentation and inverted images
    private void preprocessImages(Mat srcImg, boolean isFirstPass)  {

        String firstOrSecondPass = "";

        CCLog.d(TAG, "Processing Images (firstPass = "+ isFirstPass +") with ROI: " + micrROI.toString());

        if (isFirstPass) firstOrSecondPass = "_1st";
        else firstOrSecondPass = "_2nd";

        // SUBMAT: create submat and show for debug
        micrImg = srcImg.submat(micrROI);
        if (micrImg == null) {
            CCLog.e(TAG,"MicrImg is null.");
        }
        MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Raw" + firstOrSecondPass);
        boolean isAlreadySmoothed = true;
        // Smoothing writes into tempImage and micrImg is repointed to it, which is why the later
        // filters are told their input is already smoothed.
        MicrUtils.smooth(micrImg, tempImage);
        micrImg = tempImage;
        MicrReaderUtils.saveImageToStorage(micrImg, "aaGray_Smooth" + firstOrSecondPass);

        MicrUtils.filterForSegmentation(micrImg, segmentationImg, isAlreadySmoothed, isFirstPass );
        MicrReaderUtils.saveImageToStorage(segmentationImg, "aaSegmentationImg" + firstOrSecondPass);
        MicrUtils.filterForClassification(micrImg,classifierImg, isAlreadySmoothed, firstOrSecondPass);
        MicrReaderUtils.saveImageToStorage(classifierImg, "aaClassifierImg" + firstOrSecondPass);

        // Only cleanupMICR and templateFitAnalysis read the inverted image, and both run after the
        // second pass.
        if (!isFirstPass) {
            MicrUtils.filterForInversion(micrImg, invertedImg, isAlreadySmoothed);
            MicrReaderUtils.saveImageToStorage(invertedImg, "aaInvertedImg" + firstOrSecondPass);
        }
        if (debugLevel >= 0) {
            CCLog.d(TAG, "Saved preprocessed images to " + path);
        }
    }

    //finds segments of contours within img
    private Vector<Rect> findSegments(Mat img, int method) {
        
        Vector<Rect> boxes = new Vector<Rect>();

        // Contour boxes are sorted left to right.
        if (method == OCR_SEGMENT_CONTOURS) {
            Mat markupImg = null;
            boxes = MicrReaderUtils.findContours(img,markupImg);
            Collections.sort(boxes, COMPARE_BY_X);
        } else if (method == OCR_SEGMENT_VERT_PROJECTION) {
            // Holds one value per column; runs of columns above a tenth of the maximum form
            // segments.
            Vector<Integer> v_proj = MicrReaderUtils.verticalProjection(img);
            int proj;
            int minLimit = 10000;
            int maxLimit = 0;
            //find the smallest and largest column projection
            for (int i = 0; i < v_proj.size(); i++) {
                proj = v_proj.get(i);
                if (proj < minLimit) {
                    minLimit = proj;
                }
                if (proj > maxLimit) {
                    maxLimit = proj;
                }
            }
            // The threshold is 0.2 * max * 0.5, a tenth of the largest column value; e.g. a
            // maximum of 200 gives 20.
            minLimit = (int) ((0.2f * maxLimit) * 0.5f);
            boolean inSegment = false;
            int height = img.height();
            int startPoint = 0;
            for (int x = 0, n=0; x < v_proj.size(); x++) {
                proj = v_proj.get(x);
                // A run ends at the first column at or below the threshold; a run still open at
                // the last column is not emitted.
                if ((proj <= minLimit) && inSegment) {
                    Rect box = new Rect(startPoint, 0, x-startPoint, height);
                    // The bounding box is found inside the column range and shifted by the range's
                    // origin to give img coordinates.
                    Rect bb = MicrUtils.boundingBoxOfRoi(img, box);
                    bb.x += box.x;
                    bb.y += box.y;
                    boxes.add(bb);
                    inSegment = false;
                    Mat roiImg = img.submat(bb);
                    n++;
                } else if ((proj > minLimit) && !inSegment) {
                    startPoint = x;
                    inSegment = true;
                }
            }
        }
        return boxes;
    }

    private Vector<MicrSymbol> findSymbolContours(Vector<Rect> boxes, Size mins, Size maxes, int method, int order, int filterY, int segmentationMethod) {
        // With no boxes given, segments are found on segmentationImg; boxes that are given are
        // only reduced.
        if (boxes==null) {
            boxes = findSegments(segmentationImg, segmentationMethod);
        }

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaContours");

        // reduceContours receives the size bounds, the order and filterY modes and pixPerInch, and
        // returns the boxes that are then classified on classifierImg.
        boxes = MicrReaderUtils.reduceContours(mins, maxes, boxes, order, filterY, pixPerInch);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaReducedContours");

        // use these reduced boundingBoxes to get ROIs from the image and run OCR on them
        return symbolsOfSegments(classifierImg, boxes, method);
    }

    //locates the MICR line, narrows micrROI to it and returns the boxes of its symbols
    private Vector<Rect> reduceMicrArea() {
        //trying a method where we don't assume we know the symbol size and
        //just do a really first pass matching large boxes in the region and then work down from there

        //NOTE: approximate_symbol_height is in pixels

        //assume +/- 50% on the size
        int maxSymbolHeight = (int) (approximateSymbolHeight * 1.5);
        int minSymbolHeight = (int) (approximateSymbolHeight * 0.5);

        // pixPerInch treats the symbol height as 0.117 inch: a height of 20 gives about 170.9
        // pixels per inch and square first-pass bounds of 10..30.
        pixPerInch = (float) (approximateSymbolHeight / 0.117);
        CCLog.d(TAG, "1st pass: approx symbol height = "+approximateSymbolHeight);
        CCLog.d(TAG, "1st pass: pixels/inch = "+pixPerInch);
        CCLog.d(TAG, "1st pass: min..max symbol size = "+minSymbolHeight+".."+maxSymbolHeight);

        Vector<Rect> boxes;
        Size mins = new Size(minSymbolHeight,minSymbolHeight);
        Size maxes = new Size(maxSymbolHeight,maxSymbolHeight);
        Vector<MicrSymbol> symbols;
        
        // The first pass segments the whole segmentation image and classifies each box within the
        // loose size bounds.
        symbols = findSymbolContours(null, mins, maxes, OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);

        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass");

        // snag symbols with correlation that is at least 90%
        CCLog.d(TAG, "Filtering poorly correlating symbols");
        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, 0.9);
        markupImg = micrImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPass90percent");

        // go ahead and generate first rough pass of contoured boxes. We will use these to
        // adjust the aperture size for take 2
        boxes = MicrReaderUtils.boxesOfSymbols(symbols);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours1stPassSegments");

        // With no confident boxes there is nothing to locate the line by, and micrROI is left
        // unchanged.
        if (boxes.size() == 0) return boxes;

        // Second-pass bounds come from the median: a height of 20 gives heights 15..30,
        // pixPerCharWidth about 21.4 and widths 10..32.
        approximateSymbolHeight = MicrReaderUtils.medianH(boxes);

        // now that we have some boxes, adjust to a finer resolution
        maxSymbolHeight = (int) (approximateSymbolHeight * 1.5);
        minSymbolHeight = (int) (approximateSymbolHeight * 0.75);
        pixPerInch = (float) (approximateSymbolHeight / 0.117);
        pixPerCharWidth = pixPerInch * 0.125f;
        int minSymbolWidth = (int) (pixPerCharWidth*0.5);
        int maxSymbolWidth = (int) (pixPerCharWidth*1.5);
        Size mins1 = new Size(minSymbolWidth,minSymbolHeight);
        Size maxes1 = new Size(maxSymbolWidth,maxSymbolHeight);
        CCLog.d(TAG, "2nd pass: approx symbol height = "+approximateSymbolHeight);
        CCLog.d(TAG, "2nd pass: pixels/inch = "+pixPerInch);
        CCLog.d(TAG, "2nd pass: min..max symbol height = "+minSymbolHeight+".."+maxSymbolHeight);
        CCLog.d(TAG, "2nd pass: min..max symbol width = "+minSymbolWidth+".."+maxSymbolWidth);

        // The second pass reclassifies the first pass's boxes under the tighter bounds instead of
        // segmenting again.
        symbols = findSymbolContours(boxes, mins1, maxes1, OCR_M_CLASSIFY, OCR_ORDER_FILTER, OCR_FILTER_NONE, OCR_SEGMENT_CONTOURS);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass");

        // filter out weak correlations
        CCLog.d(TAG, "Filtering poorly correlating symbols again.");
        symbols = MicrReaderUtils.filterSymbolsByCorrelation(symbols, 0.9);

        // re-do, using only symbol boxes filtered above
        boxes = MicrReaderUtils.boxesOfSymbols(symbols);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPass90percent");

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegments");

        // re-add a filtered pass at the end
        Collections.sort(boxes, COMPARE_BY_X);
        // Boxes are sorted left to right before the local y filter receives them.
        boxes = MicrReaderUtils.filterBoxes(boxes, mins1, maxes1, OCR_FILTER_LOCAL);

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSegmentsOfImage(markupImg, boxes);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContours2ndPassSegmentsFiltered");

        if (boxes.size() == 0) return boxes;

        approximateSymbolHeight = MicrReaderUtils.medianH(boxes);
        pixPerInch = approximateSymbolHeight / 0.117f;
        pixPerCharWidth = pixPerInch * 0.125f;

        CCLog.d(TAG, "3rd pass: approx symbol height = "+approximateSymbolHeight);
        CCLog.d(TAG, "3rd pass: pixels/inch = "+pixPerInch);

        // The edits below move micrROI, the location of the MICR text line, in place. Later
        // preprocessImages and offsetSymbolsToROI read this narrowed box.
        Rect segmentBoxROI = MicrReaderUtils.roiOfBoxes(0, micrImg.width(), boxes);
        //original height of MICR text line
        micrROI.y += segmentBoxROI.y - 1;
        micrROI.height = segmentBoxROI.height;
        micrROI.y -= 2; // move up rect area to catch top of symbols
        micrROI.height += 4; // widen rect range
        return boxes;
    }

    /**
     * Refines the line, then cleans and classifies it on srcImg, the same image preprocessImages
     * crops; symbol boxes come back relative to the narrowed crop.
     */
    private Vector<MicrSymbol> symbolsOfMicrImage(Mat srcImg) {
        Vector<MicrSymbol> symbols = new Vector<MicrSymbol>();

        Vector<Rect> bestBoxes = reduceMicrArea();

        // An empty result skips cleanup and classification.
        if (bestBoxes.size() == 0) return symbols;

        // do a median h on the rects
        approximateSymbolHeight = MicrReaderUtils.medianH(bestBoxes);
        CCLog.d(TAG, "Final: approx symbol height = "+approximateSymbolHeight);
        pixPerInch = (float) (approximateSymbolHeight / 0.117);
        CCLog.d(TAG, String.format("Final: Pixels per inch = %.1f", pixPerInch));
        pixPerCharWidth = pixPerInch* 0.125f;
        CCLog.d(TAG, String.format("Spacing width = %.1f",pixPerCharWidth));

        boolean firstPass = false;

        // The second pass re-crops srcImg with the narrowed micrROI and also builds invertedImg,
        // which cleanupMICR reads.
        preprocessImages(srcImg,firstPass);

        Mat cleanedMICR = null;
        boolean onlyComputeMask = false;
        boolean enlargeTemplates = false;
        boolean use2DArray = false;
        if (use2DArray) {
            Point bestFit = templateFitAnalysis();
            enlargeTemplates = false;
            cleanedMICR = cleanupMICR((int) bestFit.x, bestFit.y, onlyComputeMask, enlargeTemplates);
        }
        else {
            // With use2DArray false this branch runs, and templates are scaled to
            // approximateSymbolHeight - 2 (e.g. 18 for 20) with enlargement on.
            int scale = approximateSymbolHeight - 2;
            enlargeTemplates = true;
            cleanedMICR = cleanupMICR(scale, kTemplateMatchThreshold, onlyComputeMask, enlargeTemplates);
        }

        // When cleanup produced an image, the segmentation and classifier images are rebuilt from
        // it so the final pass reads the cleaned line.
        if ((cleanedMICR != micrImg) && (cleanedMICR != null)) {
            MicrReaderUtils.saveImageToStorage(cleanedMICR, "aaGray_Cleaned");
            MicrUtils.filterForSegmentation(cleanedMICR, segmentationImg, false,false);
            MicrReaderUtils.saveImageToStorage(segmentationImg, "aSegmentationImg_Cleaned");
            String suffix = "_Cleaned";
            MicrUtils.filterForClassification(cleanedMICR,classifierImg, false,suffix );
            MicrReaderUtils.saveImageToStorage(classifierImg,"aClassifierImg_Cleaned");
        }

        //--------------------------
        //picking up classifier here
        //--------------------------
        _ocr.retrainForImageData();
        //contour size range
        float pixPerGrid = 0.013f * pixPerInch;
        // Bounds are in grids of 0.013 inch times pixPerInch: at 170.9 pixels per inch a grid is
        // about 2.22 pixels, giving heights 4..26 and widths 6..111.
        int minSymbolHeight = (int) (2f*pixPerGrid);
        int maxSymbolHeight = (int) (12f*pixPerGrid);

        // guessing a few grids so that I don't find internal edges
        int minSymbolWidth = (int) (3.0*pixPerGrid);
        int maxSymbolWidth = (int) (50f*pixPerGrid);
        
        Size mins = new Size(minSymbolWidth,minSymbolHeight);
        Size maxes = new Size(maxSymbolWidth,maxSymbolHeight);
        CCLog.d(TAG, "Running final classifier");
        Vector<MicrSymbol> symbols2;
        // The final pass segments by vertical projection, merges and then filters contours, and
        // applies the local y filter.
        symbols2 = findSymbolContours(null, mins, maxes, OCR_M_CLASSIFY, OCR_ORDER_MERGE_FILTER, OCR_FILTER_LOCAL, OCR_SEGMENT_VERT_PROJECTION);
        if (debugLevel >= 0) {
            CCLog.d(TAG, "Results of findSymbolContours via classifcation");
            examineSymbols(symbols2);
        }

        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols2);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastPass");

        symbols2 = MicrReaderUtils.filterSymbolsSemantic(symbols2);
        
        // Size filtering is in grid units. mergeSymbols runs before checkSymbols, so an 'E' then
        // 'F' pair becomes 'A' before checkSymbols turns any remaining 'E' or 'F' into '?'.
        symbols2 = MicrReaderUtils.filterSymbols(symbols2,pixPerGrid);
        
        markupImg = classifierImg.clone();
        MicrReaderUtils.markupSymbolsOfImage(markupImg, symbols2);
        MicrReaderUtils.saveImageToStorage(markupImg, "aaSymbolContoursLastFiltered");
        
        return checkSymbols(mergeSymbols(symbols2));
    }

    //
    // Walk down from and up to our guess for symbol height hoping to
    // find at least one frame of decent matching against the template set at
    // specific absolute size
    //
    private Point templateFitAnalysis() {

        // Returns the best (height, threshold) pair as a Point, or (0, 0) when no mask scored
        // above 0.
        Point bestVal = new Point(0,0);
        double baseThreshold = 0.85;
        double maxThreshold = 1.0;
        double threshold_delta = 0.01;

        Mat origImg = invertedImg;

        double bestScore = 0.0;
        double bestThreshold = 0.0;
        double score;
        int bestHeight = 0;
        int tryHeight = 0;
        Mat maskImg;
        Mat bestMaskImg = null;
        double t;
        Mat scratch = new Mat();

        // Tries seven heights around the estimate and thresholds from 0.85 up to below 1.0 in
        // steps of 0.01, reloading the alphabet for every pair, which adds up to about a hundred
        // full cleanup runs.
        for (tryHeight = approximateSymbolHeight - 3; tryHeight <= approximateSymbolHeight + 3; tryHeight++) {
            for (t = baseThreshold; t < maxThreshold; t += threshold_delta) {
                boolean onlyComputeMask = true;
                boolean enlargeTemplates = false;
                maskImg = cleanupMICR(tryHeight, t, onlyComputeMask, enlargeTemplates);
                if (maskImg != null) {
                    score = MicrReaderUtils.calculateFitScore(origImg,maskImg,scratch);
                    // The comparison is strict, so the first pair to reach a score wins a tie.
                    if (score > bestScore) {
                        bestHeight = tryHeight;
                        bestThreshold = t;
                        bestScore = score;
                        bestMaskImg = maskImg;
                    }
                }
            }
        }
        if (bestMaskImg != null) {
            int thresh = (int) (100.0 * bestThreshold);

            CCLog.d(TAG, "Best for symbol height "+approximateSymbolHeight+" is "
                    +"tryHeight="+bestHeight+" t="+bestThreshold+" "+"score="+bestScore);
            String name = String.format("%s_%d_%d", "aBestMask", bestHeight, thresh);
            Point pt1 = new Point(0,0);
            Point pt2 = new Point(bestMaskImg.width()-1, bestMaskImg.height()-1);
            // The border is drawn on bestMaskImg itself before it is saved.
            Imgproc.rectangle(bestMaskImg, pt1, pt2, new Scalar(255));
            MicrReaderUtils.saveImageToStorage(bestMaskImg, name);
        } else {
            CCLog.d(TAG,"No suitable maskImg was found during best fit analysis.");
        }
        bestVal.x = bestHeight;
        bestVal.y = bestThreshold;
        return bestVal;
    }

    //returns the expected width in pixels of the given symbol
    private int expectedWidth(MicrSymbol s) {
        // Widths in inches are multiplied by pixPerInch and truncated. At 200 pixels per inch, '1'
        // expects 10 pixels (0.052*200 = 10.4), and '0' or '8', which fall to the default, expect
        // 18.
        final double kNarrowWidth = 0.052;
        final double kMediumWidth = 0.065;
        final double kBroadWidth = 0.078;
        final double kWideWidth = 0.091;

        // just pick closest
        double w;

        switch(s.symbol) {
            case '1':
            case '2':
                w = kNarrowWidth;
                break;
            case '3':
            case '5':
            case '7':
                w = kMediumWidth;
                break;
            case '4':
            case '6':
            case '9':
                w = kBroadWidth;
                break;
            default:
                w = kWideWidth;
        }
        return (int) (pixPerInch * w);
    }

    //returns the expected height in pixels of the given symbol
    private int expectedHeight(MicrSymbol s) {
        // 'C' and DASH get shorter heights, and every other symbol expects the full 0.117 inch,
        // e.g. 23 pixels at 200 pixels per inch.
        final double kAbiHeight = 0.091;
        final double kDasHeight = 0.052;
        final double kBarHeight = 0.117;

        // just pick closest
        double h;
        switch (s.symbol) {
            case 'C':
                h = kAbiHeight;
                break;
            case DASH:
                h = kDasHeight;
                break;
            default:
                h = kBarHeight;
        }
        return (int) (pixPerInch * h);
    }

    /**
     * Only symbols below the correlation threshold are checked against their expected size;
     * confident symbols pass whatever their size.
     */
    private boolean checkSymbol(MicrSymbol s, float threshold) {
        boolean valid = true;
        // look for misclassed symbols based on correlation parameter
        if (s.correlation < threshold) {
            int eH = expectedHeight(s);
            int eW = expectedWidth(s);
            int wdiff = Math.abs(s.width - eW);
            int hdiff = Math.abs(s.height - eH);
            // E.g. an expected width of 10 allows 3 pixels, so width 14 (a difference of 4) is
            // rejected.
            int maxWidthDiff = (int) (0.3*eW); // allow 30% deviation in width
            int maxHeightDiff = (int) (0.3*eH); // allow 30% deviation in height
            boolean widthOK = (wdiff <= maxWidthDiff);
            boolean heightOK = (hdiff <= maxHeightDiff);
            valid = heightOK && widthOK;
            if (!valid) {
                // When both width and height fail, the message reports the width.
                String why = (wdiff > maxWidthDiff) ?
                        " width difference "+wdiff+" > "+maxWidthDiff :
                        " height difference "+hdiff+" > "+maxHeightDiff;
                Log.w(TAG, "checkSymbol rejected "+s.symbol+" because "+why);
            }
        }
        return valid;
    }

    /**
     * Returns a new vector in the same order holding the same symbol objects; rejected ones are
     * changed in place.
     */
    private Vector<MicrSymbol> checkSymbols(Vector<MicrSymbol> symbols) {
        MicrSymbol s;
        Vector<MicrSymbol> ss = new Vector<MicrSymbol>();
        for (int i = 0; i < symbols.size(); i++) {
            s = symbols.get(i);
            // Any 'E' or 'F' is marked '?' whatever its score, as is any symbol that fails the
            // size check at threshold 0.9.
            if (!checkSymbol(s,0.9f) || s.symbol == 'E' || s.symbol == 'F') {
                s.symbol = '?';
            }
            ss.add(s);
        }
        return ss;
    }


    //merges an 'E' followed by an 'F' into a single 'A' symbol
    private Vector<MicrSymbol> mergeSymbols(Vector<MicrSymbol> symbols) {
        Vector<MicrSymbol> merged = new Vector<MicrSymbol>();
        // lastSym starts as a '?' placeholder, so the first symbol can't complete a pair.
        MicrSymbol s, lastSym = new MicrSymbol('?',new Rect(0,0,0,0),0);
        Rect roi;
        double corr;
        for (int i = 0; i < symbols.size(); i++) {
            s = symbols.get(i);
            // An 'E' is held back, and if the next symbol is 'F' the two become one 'A' with their
            // union box and mean correlation, e.g. 0.8 and 0.6 give 0.7. An 'E' not directly
            // followed by 'F' is not added to the result.
            if (lastSym.symbol  == 'E' && s.symbol == 'F') {
                roi = MicrUtils.unionRects(lastSym, s);
                corr = (lastSym.correlation + s.correlation)*0.5;
                MicrSymbol newSym = new MicrSymbol('A',roi,corr);
                merged.add(newSym);
                lastSym = newSym;
            } else if (s.symbol == 'E') {
                lastSym = s;
            } else {
                merged.add(s);
                lastSym = s;
            }
        }
        return merged;
    }

    //------------------------------------------------------------------------------------------------------
    // Public functions
    //------------------------------------------------------------------------------------------------------

    public Vector<MicrSymbol> symbolsOfGrayOrBinaryImage(Mat srcImg) {
        long then;
        then = System.currentTimeMillis();

        //finds and sets micrROI to the micr line bounding box location
        micrROI = MicrReaderUtils.extractMicrIplFromCheckImage(srcImg);

        // E.g. a 120-pixel region gives an estimated symbol height of 20 pixels.
        approximateSymbolHeight = (int)(micrROI.height * MICR_SYMBOL_HEIGHT_INCHES / MICR_ROI_HEIGHT_INCHES);

        boolean firstPass = true;
        // The first pass crops and filters at the unrefined ROI; invertedImg is not built yet.
        preprocessImages(srcImg,firstPass);

        Vector<MicrSymbol> symbols = symbolsOfMicrImage(srcImg);
        // translateSymbols runs before offsetting, and offsetSymbolsToROI uses the micrROI
        // narrowed by reduceMicrArea.
        symbols = MicrReaderUtils.translateSymbols(symbols);

        long now = System.currentTimeMillis();
        CCLog.i(TAG, "Processed MICR symbols in " + (now-then) + " msec.");
        return MicrReaderUtils.offsetSymbolsToROI(symbols, micrROI);
    }

    /**
     * Affects only later cleanupMICR calls on the default path.
     */
    public void setMatchThreshold(double thresh) {
        kTemplateMatchThreshold = thresh;
    }

    /**
     * Concatenates the symbol characters in order, '?' placeholders included.
     */
    public String stringOfSymbols(Vector<MicrSymbol> symbols) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);
            s.append(symbol.symbol);
        }
        return s.toString();
    }

    /**
     * Logs each symbol's character, correlation and box, reading the box through the symbol as a
     * Rect.
     */
    public void examineSymbols(Vector<MicrSymbol> symbols) {
        for (int i = 0;i < symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);
            Rect box = symbol;
            CCLog.d(TAG, String.format("%c %.2f at (%d,%d) [%d x %d]", symbol.symbol, symbol.correlation,
                                      box.x, box.y, box.width, box.height));
        }
    }

    // loads the templates at the given height, matches each against the inverted image
    // and builds a mask of all matches; unless onlyComputeMask is set, the mask is
    // applied to the inverted image and the result inverted
    private Mat cleanupMICR(int tryHeight, double kThreshold, boolean onlyComputeMask, boolean enlargeAlphabet) {
        MicrTemplate templ;
        Mat img, maskImg;

        // Reloads the templates on every call, and the alphabet field keeps this scale afterwards.
        loadAlphabetToScale(tryHeight, enlargeAlphabet);

        // The mask matches micrImg's size and type and starts all zero; matched template masks are
        // ORed into it.
        maskImg = new Mat(micrImg.size(), micrImg.type(), new Scalar(0,0,0));

        Rect roi = new Rect(0, 0, micrImg.width(), micrImg.height());
        Mat subMatOfMask;
        Rect ignoredOutputRect = null;

        // With correlation-coefficient scoring higher means a better match, so the search below
        // looks for maxima.
        int match_method = Imgproc.TM_CCOEFF_NORMED;

        for (int i = 0; i < alphabet.size(); i++) {
            templ = alphabet.get(i);
            //compute mask for template on full image area
            img = MicrTemplate.createDifferenceImageForMicrTemplate(invertedImg, templ, roi, match_method);
            if (img != null) {

                // Scores below kThreshold become 0 and higher ones keep their value, so only
                // candidate matches remain.
                Imgproc.threshold(img, img, kThreshold, 1.0, Imgproc.THRESH_TOZERO);

                Core.MinMaxLocResult mmr;
                // floodFill skips pixels marked in fillMask, so each template starts unmarked
                fillMask.release();
                // Repeatedly takes the best remaining match, stamps the template mask there, then
                // flood-fills that peak to 0 (4-connected, neighbours within 0.1 below or 1.0
                // above) so the next maximum is a different match. For a positive kThreshold each
                // fill zeroes at least the seed pixel, so the loop ends.
                while ((mmr = Core.minMaxLoc(img)).maxVal >= kThreshold ) {

                    // The box is the template's size at the match corner; its submat is a view, so
                    // the OR writes into maskImg.
                    Rect box = new Rect((int)mmr.maxLoc.x, (int)mmr.maxLoc.y, templ.width, templ.height);
                    subMatOfMask = maskImg.submat(box);
                    //OR templ.mask with subMat using bitwise operations
                    Core.bitwise_or(templ.mask, subMatOfMask, subMatOfMask);
                    //Erase all regions reachable from x,y
                    Imgproc.floodFill(img, fillMask, mmr.maxLoc, new Scalar(0,0,0), ignoredOutputRect, new Scalar(0.1), new Scalar(1.0), 0);
                }
            }
        }
        // markup visualization
        markupImg = maskImg.clone();

        Point pt1 = new Point(0.0, 0.0);
        Point pt2 = new Point(maskImg.width()-1, maskImg.height()-1);

        // The border is drawn on a copy, so the returned mask is unaffected.
        Imgproc.rectangle(markupImg, pt1, pt2, new Scalar(255));
        int intThresh = (int)(100.0*kThreshold);
        String name = String.format("%s_%d_%d", "aMaskImg", tryHeight, intThresh);
        MicrReaderUtils.saveImageToStorage(markupImg, name);

        // Keeps only the invertedImg pixels under matched templates, then inverts the result;
        // templateFitAnalysis asks for the raw mask instead.
        if (!onlyComputeMask) {
            Core.bitwise_and(maskImg, invertedImg, maskImg);
            Core.bitwise_not(maskImg, maskImg);
        }
        return maskImg;
    }

    /**
     * Stores the result for getSymbols, which returns null until this has run.
     */
    public void processGrayOrBinaryImage(Mat grayMat) {
        foundSymbols = symbolsOfGrayOrBinaryImage(grayMat);
    }

    public Vector<MicrSymbol> getSymbols() {
        return foundSymbols;
    }

    public static int debugLevel() {
        return debugLevel;
    }

    //average correlation of the symbols, 0 when there are none
    public double confidenceOfSymbols(Vector<MicrSymbol> symbols) {
        double sum = 0.0;
        int N = symbols.size();
        for (int i = 0; i < symbols.size(); i++) {
            MicrSymbol symbol = symbols.get(i);
            sum += symbol.correlation;
        }
        // E.g. correlations 0.9 and 0.7 give 0.8; the N check avoids 0/0 for an empty vector.
        return N == 0 ? 0.0 : sum / N;
    }

    private Vector<MicrSymbol> foundSymbols;
    private FileLocatorI locator;
} 

//-end of class MicrReader//

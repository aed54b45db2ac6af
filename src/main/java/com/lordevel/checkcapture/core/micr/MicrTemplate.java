/*
 * Builds template images for MICR symbols and matches them against source images. Each constructor
 * loads a file, converts it to gray, resizes it to a scaleHeight square, filters it and binarises
 * it with Otsu. newAlphabet builds 14 templates in a fixed order.
 * createDifferenceImageForMicrTemplate runs OpenCV template matching with one template.
 * showAlphabet tiles the templates into one image and saves it. The static savedOnce flag limits
 * the debug image saves to the first template built in the process.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MicrTemplate {
	final boolean kShouldCrop;
	final static String TAG = "CheckCapture::MicrTemplate:";
	/**
	 * Static and shared by all instances; the first constructor sets it true at its end, so only
	 * that template ('A' when built through newAlphabet) saves debug images.
	 */
	static boolean savedOnce=false;
	char symbol;
	Mat img, mask;
	int width;
	int height;

	MicrTemplate(FileLocatorI locator, String path, String filename, char s, int depth, int scaleHeight, boolean enlarge) {
		kShouldCrop = false;

		String file = path+'/'+filename;
		boolean shouldCenter=true;
		Mat micrSymbolImg = micrTemplateWithContentsOfFile(locator, file, depth, scaleHeight);
		if (!savedOnce) {
			MicrReaderUtils.saveImageToStorage(micrSymbolImg, "TEMPLATE_RAW_"+s); // debug

		}
		Mat filteredImg = new Mat();
		MicrUtils.filterForTemplateMatching(micrSymbolImg, filteredImg, shouldCenter);
		
		if (!savedOnce) {
			MicrReaderUtils.saveImageToStorage(filteredImg, "TEMPLATE_SCALED_"+s);
		}
	
		Mat maskImg;
		// With THRESH_OTSU the threshold is chosen from the histogram, and the 0 is ignored; the
		// output overwrites micrSymbolImg, so img and mask refer to the same Mat.
		Imgproc.threshold(filteredImg, micrSymbolImg, 0, 255, Imgproc.THRESH_OTSU);
		maskImg = micrSymbolImg;
		if (!savedOnce) {
			MicrReaderUtils.saveImageToStorage(micrSymbolImg, "TEMPLATE_CROPPED_"+s); // debug

		}
		if (!savedOnce) {
			MicrReaderUtils.saveImageToStorage(micrSymbolImg, "TEMPLATE_"+s);
			MicrReaderUtils.saveImageToStorage(maskImg, "TEMPLATE_MASK_"+s);
		}
	
		img = micrSymbolImg;
		mask = maskImg;
		symbol = s;
		width = micrSymbolImg.width();
		height = micrSymbolImg.height();
		savedOnce=true;
	}
	
	@SuppressWarnings("unused")
	private Mat crop(Mat img) {
		Rect bb = MicrUtils.findBB(img);
		bb =  new Rect(bb.x,0,bb.width,img.height());
		return img.submat(bb);
	}

	static Mat micrTemplateWithContentsOfFile(FileLocatorI locator, String fileName, int imgDepth, int scaleHeight) {

		Mat micrSymbolImg = MicrUtils.loadIplImageFromStringFileName(locator, fileName, 2048);

		if (micrSymbolImg == null) {
			CCLog.e("Failed to load Template file: %s\n", fileName);
			// A blank template stands in for the missing one, so that it matches nothing.
			micrSymbolImg = new Mat(scaleHeight, scaleHeight, CvType.CV_8UC1, new Scalar(255));
		}

		if (micrSymbolImg.channels()==3) {
			Mat grayImg = new Mat(micrSymbolImg.size(), imgDepth);
			Imgproc.cvtColor(micrSymbolImg, grayImg, Imgproc.COLOR_BGRA2GRAY,3);
			micrSymbolImg = grayImg;
		}	

		// The resize ignores aspect ratio: a 30×45 source with scaleHeight 40 becomes 40×40.
		Mat scaledImg = new Mat(new Size(scaleHeight,scaleHeight), imgDepth);
		Imgproc.resize(micrSymbolImg, scaledImg, new Size(scaleHeight,scaleHeight));

		return scaledImg;
	}

	/**
	 * The result is (W-w+1)×(H-h+1): a 200×50 source with a 40×40 template gives 161×11 scores. It
	 * returns null when the template is wider or taller than the source, so callers must check for
	 * it.
	 */
	static Mat createDifferenceImageForMicrTemplate(Mat sourceImg, MicrTemplate templ, Rect roi, int method) {
		Mat  templateImg = templ.img;
		Mat resultImg;
		
		int iwidth = sourceImg.width() - templateImg.width() + 1;
		int iheight = sourceImg.height() - templateImg.height() + 1;
		if (iwidth>0 && iheight>0) {	
			resultImg = new Mat(new Size(iwidth, iheight), CvType.CV_32FC1);
			Imgproc.matchTemplate(sourceImg, templateImg, resultImg, method);
		} else {
			resultImg=null;
		}

		return resultImg;
	}

	/**
	 * The order is A-D and then 0-9, 14 entries, and a symbol's index in the vector follows this
	 * order.
	 */
	static Vector<MicrTemplate> newAlphabet(FileLocatorI locator, String path,  int imgDepth, int scale, boolean enlarge) {
		Vector<MicrTemplate> alphabet = new Vector<>();
		String kind = "binary";
		alphabet.add(new MicrTemplate(locator, path,"micr-"+kind+"-a.png",'A',imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path,"micr-"+kind+"-b.png",'B', imgDepth, scale, enlarge));		
		alphabet.add(new MicrTemplate(locator, path,"micr-"+kind+"-c.png",'C',imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path,"micr-"+kind+"-d.png",'D',imgDepth, scale, enlarge));
		
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-zero.png", '0', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-one.png", '1', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-two.png", '2', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-three.png", '3', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-four.png", '4', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-five.png", '5', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-six.png", '6', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-seven.png", '7', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-eight.png", '8', imgDepth, scale, enlarge));
		alphabet.add(new MicrTemplate(locator, path, "micr-"+kind+"-nine.png", '9', imgDepth, scale, enlarge));
		
		return alphabet;
	}

	/**
	 * Places template i at x = i*(letterHeight+5) on a gray (100) strip, leaving 5-pixel gaps. The
	 * alphabet must not be empty, and each template must fit its box (rows ≤ letterHeight, cols ≤
	 * letterHeight+5), or submat fails.
	 */
	public static void showAlphabet(Vector<MicrTemplate> alphabet, int letterHeight) {
		int numLetters = alphabet.size();
		int boxWidth = letterHeight+5;
		int boxHeight = letterHeight;
		Size imgSize = new Size(boxWidth*numLetters,boxHeight);
		Mat letter = alphabet.get(0).img;
		Mat img = new Mat(imgSize,letter.type(),new Scalar(100.0,100.0,100.0)); 
		for (int i=0;i<alphabet.size();i++) {
			Mat letterImg = alphabet.get(i).img;
			Rect box = new Rect(i*boxWidth,0,letterImg.cols(),letterImg.rows());
			Mat subImg = img.submat(box);
			letterImg.copyTo(subImg);
		}
		MicrReaderUtils.saveImageToStorage(img, "aaAlphabetTemplates");
	}

	

}

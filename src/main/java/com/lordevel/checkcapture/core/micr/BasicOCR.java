/*
 * Builds and runs a k-nearest-neighbour classifier for 14 symbol classes. The constructor sets the
 * sample count, symbol size and K, then calls init. init sizes the training matrices, loads the
 * sprite sheet, fills one feature row and one class label per sample in getData, and fits the
 * model in train. classify preprocesses an image the same way and returns the winning class plus
 * the share of neighbours that agree. The scratch matrices used by classify are instance fields,
 * so every call on one instance reuses and overwrites them.
 */
package com.lordevel.checkcapture.core.micr;

import java.util.Vector;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import org.opencv.ml.KNearest;

public class BasicOCR {

	static final String TAG = "CheckCapture::BasicOCR";
	
	/**
	 * response holds the class index, which is the symbol folder number or the sprite sheet row
	 * used in training.
	 */
	public class Classification {
		int response;
		// ratio of k-NN that predict the same result -- aka confidence
		float confidence;	
		Classification(float _response, float _confidence) {
			response = (int)_response;
			confidence = _confidence;
		}
	}
	
	
	private static final int kSymbolSize = 40; // the dimensions of the image data
	private static final int kSpriteSheetSpriteSize = 40; // the size of symbols in the sprite sheet
	private Mat spriteSheet;
	private Size spriteSize;
	private Mat trainData;
	private Mat trainClasses;
	KNearest knn = KNearest.create();
	Mat nearest;	// dense matrix to receive nearest neighbor x, y, z, w...
	Mat distances = new Mat();	// dense matrix to receive nearest neighbor distances x, y, z, w...
	Mat imageDataAsFloats = new Mat();	// image data converted to float and reshaped to 1 column. updated by classify.
	Mat ignoredNearestResults = new Mat();
	final int NUM_CLASSES = 14;
	final int NUM_CLASSIFER_TRAINING_IMAGES = 6;
	final int CLASSIFIER_K = 3; 	// Use K = 3
	/**
	 * Test samples are indices 6 to 25, so there are 20 per class and 280 in all.
	 */
	final int TEST_SAMPLE_START = NUM_CLASSIFER_TRAINING_IMAGES; // start of testing samples -- we leave the first 6 for training
	final int TEST_SAMPLE_END = 26;	// end of testing samples
	private boolean kUseHuMoments = false; // use HuMoments as the training data vs the raw data
	private String file_path;
	private int train_samples;
	int size;
	int K;
	private FileLocatorI locator;


	BasicOCR(FileLocatorI flocator, String folder) {
		locator = flocator;
		file_path = folder + "/";
		nearest = new Mat(1,K, CvType.CV_32F);	// dense matrix to receive nearest neighbor x, y, z, w...
		train_samples = NUM_CLASSIFER_TRAINING_IMAGES;
		size = kSymbolSize;
		K = CLASSIFIER_K;
		long then = System.currentTimeMillis();
		// init reads train_samples and size, so the assignments above must come before it;
		// training runs here, inside the constructor.
		init();
		long now = System.currentTimeMillis();
		CCLog.d(TAG, "Trained OCR in "+(now-then) +" msec");
	}


	void init() {	
		// With raw pixels each row holds 40*40 = 1600 floats, and with Hu moments it holds 7;
		// there are 14*6 = 84 rows.
		int featureWidth = kUseHuMoments ? 7 : size * size;		
		int numRows = train_samples*NUM_CLASSES;
		trainData = new Mat(numRows, featureWidth, CvType.CV_32FC1); // float
		trainClasses = new Mat(numRows, 1, CvType.CV_32FC1);
		
		// A failed load leaves spriteSheet as it was, so on the first init it stays null and
		// getData falls back to single files.
		loadSpriteSheet(file_path+"symbols.png", kSpriteSheetSpriteSize); 
		long then = System.currentTimeMillis();
		getData();
		long now = System.currentTimeMillis();
		CCLog.i(TAG, "Got data in "+(now-then) +" msec");
		then = System.currentTimeMillis();
		train();
		now = System.currentTimeMillis();
		CCLog.i(TAG, "Trained data in "+(now-then) +" msec");
	}

	
	/**
	 * Folder and file prefix are the class number in hex, and the 1-based sample number is padded
	 * to two digits: class 11, sample 0 gives "B/B01.png", and sample 9 gives "B/B10.png".
	 */
	Mat loadSymbolFile(int symbolN, int sampleN) {
		String file;
		if (sampleN < 9) {
			file = String.format("%s%X/%X0%d.png", file_path, symbolN, symbolN, sampleN+1);
		} else {
			file = String.format("%s%X/%X%d.png", file_path, symbolN, symbolN, sampleN+1);
		}		
		 Mat src_image = MicrUtils.loadIplImageFromStringFileName(locator, file, 1024);

		 if (src_image.channels()==3) {
			 Mat grayImg = new Mat();
			 Imgproc.cvtColor(src_image,grayImg,Imgproc.COLOR_BGRA2GRAY,3);
			 src_image = grayImg;
		 }

		 return src_image;
	}

	/**
	 * Builds one template per class from sample 0, filtered and preprocessed to a height×height
	 * square.
	 */
	Vector<Mat> loadSymbols(int height) {
		// Load the alphabet.
		Vector<Mat> templates = new Vector<Mat>(NUM_CLASSES);
		for (int i = 0; i < NUM_CLASSES; i++) {
			Mat srcImage = loadSymbolFile(i,0);
			Mat filteredImage = new Mat();
			boolean isSmoothed = false;
			String suffix = "_loaded_symbols";
			MicrUtils.filterForClassification(srcImage, filteredImage, isSmoothed, suffix);
			boolean shouldCenterResult=true;
			Mat prs_image = MicrUtils.preprocessing(filteredImage,height,height,shouldCenterResult);			
			templates.add(prs_image);
		}

		return templates;
	}

	void getData() {
		Mat filteredImage = new Mat();
		for (int i = 0; i < NUM_CLASSES; i++) {
			for (int j = 0; j < train_samples; j++) {

				// In the sprite sheet, row i is the class and column j is the sample.
				if (spriteSheet!=null) {
					filteredImage = getSpriteMat(i,j);
				} else {
					Mat srcImage = loadSymbolFile(i,j+0);

					if (srcImage.channels()==3) {
						Imgproc.cvtColor(srcImage,filteredImage,Imgproc.COLOR_RGB2GRAY);
					} else {
						filteredImage = srcImage;
					}
				}

				boolean shouldCenterResult = true;
				Mat prs_image = MicrUtils.preprocessing(filteredImage, size, size, shouldCenterResult);
				// Rows are grouped by class: class 2, sample 3 lands in row 2*6+3 = 15, and its
				// label is the float 2.0.
				Mat row = trainClasses.row((i*train_samples)+j);
				row.setTo(new Scalar(i));

				Mat dataAsWideRow;
				if (kUseHuMoments) { 
					dataAsWideRow = findHuMoments(prs_image);
				} else {			
					Mat data = new Mat();
					// The factor maps 0..255 to about 0..1 (255*0.0039215 ≈ 1.0); reshape turns
					// the 40×40 image into one 1×1600 row.
					prs_image.convertTo(data,CvType.CV_32FC1, 0.0039215);				
					dataAsWideRow = data.reshape(0, 1);
				}
				row = trainData.row((i*train_samples)+j);
				// row is a view into trainData, so the copy writes the feature row in place.
				dataAsWideRow.copyTo(row);
			}
		}
	}
	/**
	 * Get symbol Mat by its offsets in the sprite sheet
	 * @param row
	 * @param col
	 * @return Mat
	 */
	private Mat getSpriteMat(int row, int col) {
		// Returns a view into the sheet that shares its data; with 40-pixel sprites, row 2 and
		// column 3 cover rows 80..120 and columns 120..160.
		int rowStart = (int) (row*(spriteSize.height));
		int rowEnd = (int) (rowStart + spriteSize.height);
		int colStart = (int) (col*(spriteSize.width));
		int colEnd = (int) (colStart + spriteSize.width);
		return spriteSheet.submat(rowStart, rowEnd, colStart, colEnd);

	}

	void train() {
		// A new model replaces the old one, so retraining starts from scratch and nothing builds
		// up.
		knn = KNearest.create();
		// The 0 is OpenCV's ROW_SAMPLE layout: each row of trainData is one sample.
		knn.train(trainData, 0, trainClasses);
	}

	/**
	 * Classifies samples 6..25 of each class with the trained model and counts results that differ
	 * from the true class; classify logs each result at debug level.
	 */
	public void test() {
		float symbolAccuracy;
		Mat image;
		Mat filteredImage = new Mat();
		int testCount = 0;
		int error = 0;

		for (int i = 0; i < NUM_CLASSES; i++) {
			for (int j = TEST_SAMPLE_START; j < TEST_SAMPLE_END; j++) {

				if (spriteSheet!=null) {
					filteredImage = getSpriteMat(i,j);
				} else {
					image = loadSymbolFile(i,j);
					if (image == null) {
						String file = String.format("%s%d/%d%d.png", file_path, i, i, j);
					} else {

						boolean isSmoothed=false;
						String suffix="_ocr_test";
						MicrUtils.filterForClassification(image, filteredImage, isSmoothed, suffix);
					}
				}
				boolean showResult = true;
				Classification classification = classify(filteredImage, showResult);
				if (classification.response != i) {
					error++;
				}

				testCount++;
			}
		}

		// Gives the mismatch percentage: 7 errors in 280 tests gives 2.5.
		symbolAccuracy = (float)(testCount==0 ? 100.0 : ((100.0f*error) / testCount));

	}

	/**
	 * Computes the seven Hu moment invariants and returns them as a 1×7 float row, matching the Hu
	 * feature width in init.
	 */
	Mat findHuMoments(Mat img) {
		Moments moments = Imgproc.moments(img);
		Mat hu = new Mat();
		Imgproc.HuMoments(moments,hu);

		// convert to floats
		Mat data = new Mat();
		hu.convertTo(data,CvType.CV_32F,1.0);

		return data.reshape(0, 1);

	}

	/**
	 * Features are built exactly as in getData, so the query row matches the training width.
	 * Confidence is the number of neighbours agreeing with the response divided by K: 2 of 3 gives
	 * 0.667. If preprocessing returns null, the result is response 0 with confidence 0.
	 */
	Classification classify(Mat img, boolean showResult) {
		float response = 0;
		int accuracy = 0;
		Mat dataAsWideRow;
		boolean shouldCenterResult = true;
		Mat prs_image = MicrUtils.preprocessing(img,size,size, shouldCenterResult);

		if (prs_image != null) {
			if (kUseHuMoments) {
				dataAsWideRow = findHuMoments(prs_image); 
			} else {
				// This writes into the shared field, and reshape returns a header over the same
				// data, so the next call overwrites it.
				prs_image.convertTo(imageDataAsFloats,CvType.CV_32F,0.0039215);
				dataAsWideRow = imageDataAsFloats.reshape(0, 1);
			}

			// nearest receives the labels of the K neighbours in one row, and the loop below
			// compares them with the vote result.
			response = knn.findNearest(dataAsWideRow, K, ignoredNearestResults, nearest, distances );

			// count how many of the K neighbours agree with the response
			for (int i = 0; i < K; i++) {
				if (nearest.get(0,i)[0] == response)
					accuracy++;
			}
		}  else {
			CCLog.d(TAG, "Empty prs image") ;
		}

		float confidence = (float)accuracy / K;

		float percentage = 100.0f*confidence;

		if (showResult ) {
			String s = String.format("|\t%.0f\t| \t%.2f%%  \t| \t%d of %d \t| \n", response, percentage, accuracy, K);
			CCLog.d(TAG,  s);
		}
		return new Classification(response, confidence);

	}

	/**
	 * Acts only while Hu moments are on; it switches to raw pixels and runs init again, which
	 * rebuilds the matrices, reloads the sheet and retrains.
	 */
	public void retrainForImageData() {
		if (kUseHuMoments) {
			kUseHuMoments = false;
			init(); // re-init with image data instead of HU moments
		}
	}
	void loadSpriteSheet(String spriteFile, int spriteSize) {
		long then = System.currentTimeMillis();
		int bufferSize = 1024*566;
		Mat loadedSheet = MicrUtils.loadIplImageFromStringFileName(locator, spriteFile, bufferSize);
		long now = System.currentTimeMillis();
		CCLog.d(TAG, "Loaded sprite sheet: "+spriteFile+ " in "+(now-then)+ " msec");

		// On a null or empty load, spriteSheet and spriteSize are left untouched.
		if (loadedSheet == null || loadedSheet.empty()) {
			CCLog.e(TAG, "Failed to load sprite sheet. MICR analysis disabled.");
			return;

		}
		spriteSheet = loadedSheet;
		MicrReaderUtils.saveImageToStorage(spriteSheet, "aaSprites_filtered");
		// Sprites are square, spriteSize on each side.
		this.spriteSize = new Size(spriteSize, spriteSize);
	}

}

/*
 * Stand-in for OpenCV's Android Utils: copies a Mat's pixels into a Bitmap in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Copies an 8-bit gray, RGB or RGBA Mat into a Bitmap of the same size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()
                || CvType.depth(mat.type()) != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        int n = mat.rows() * mat.cols();
        byte[] bytes = new byte[n * 4];
        rgba.get(0, 0, bytes);
        int[] pixels = new int[n];
        for (int i = 0; i < n; i++) {
            int r = bytes[4 * i] & 0xff, g = bytes[4 * i + 1] & 0xff;
            int b = bytes[4 * i + 2] & 0xff, a = bytes[4 * i + 3] & 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}

/*
 * Stand-in for OpenCV's Android Utils: copies a Mat's pixels into a Bitmap in Java.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
        // BGRA bytes read as little-endian ints are the bitmap's ARGB colors
        Mat bgra = new Mat();
        int code = mat.channels() == 1 ? Imgproc.COLOR_GRAY2BGRA
                : mat.channels() == 3 ? Imgproc.COLOR_RGB2BGRA : Imgproc.COLOR_RGBA2BGRA;
        Imgproc.cvtColor(mat, bgra, code);
        byte[] bytes = new byte[(int) bgra.total() * 4];
        bgra.get(0, 0, bytes);
        int[] pixels = new int[(int) bgra.total()];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
        bgra.release();
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}

/*
 * Bridges a Flutter method channel named "uft_md" to a native check-capture activity. A "capture"
 * call locks the screen to landscape, records the orientation to restore and the image format,
 * then launches the capture screen with options taken from the call arguments. The outcome arrives
 * later in onActivityResult. That step restores the orientation, decodes the captured face image
 * from its file and encodes it as a base64 data URI. It then sends the image and the MICR fields
 * to Dart through "onCheckImageCaptured", or sends "onCheckImageFailed". The orientation and JPEG
 * fields carry state between these two steps.
 */
package com.lordevel.plugin.md.uftmd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lordevel.checkcapture.CheckCaptureActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opencv.android.OpenCVLoader;

public class UftMdPlugin implements MethodChannel.MethodCallHandler, PluginRegistry.ActivityResultListener {

    /**
     * Keys of the map sent to Dart with a captured image; the Dart side must read the same names.
     */
    private static final String MICR_STRING_KEY = "micrString";
    private static final String MICR_CHECKSUM_KEY = "micrChecksum";


    private static final String MICR_CONFIDENCE_KEY = "micrConfidence";
    private static final String MICR_SYMBOLS_KEY = "micrSymbols";
    private static final String IMAGE_DATA_KEY = "imageData";

    /**
     * Request code that links the capture activity's result back to this plugin in
     * onActivityResult.
     */
    private static final int CAPTURE_CHECK_FACE = 42;

    final String TAG = "CDVIPCheckCapture";
    final Activity context;
    final MethodChannel channel;

    /**
     * Orientation to restore after capture, or -1 to leave the requested orientation as it is;
     * capture writes it and onActivityResult clears it.
     */
    int backToOrientation = -1;
    /**
     * Set on each capture call and read when that capture's result arrives, so it picks the format
     * for the latest capture.
     */
    boolean useJpeg;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "uft_md");
        // One instance serves as both method-call handler and activity-result listener, so the
        // fields set in capture are still visible when the result comes back.
        final UftMdPlugin plugin = new UftMdPlugin(channel, registrar.activity());
        channel.setMethodCallHandler(plugin);
        registrar.addActivityResultListener(plugin);
    }

    /**
     * Only registerWith builds the plugin; the activity is used both to launch the capture screen
     * and to change orientation.
     */
    private UftMdPlugin(MethodChannel channel, Activity context) {
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("capture")) {
            // Success is returned as soon as the activity starts, before any image exists; the
            // image or the failure reaches Dart later as a method invoked on the channel. Only
            // IllegalArgumentException becomes an error reply.
            try {
                this.capture(call);
                result.success(null);
            } catch (IllegalArgumentException iae) {
                result.error("Exception", "Illegal Argument Exception", null);
            }

        } else if (call.method.equals("isSupported")) {
            // Reports to Dart whether the OpenCV native library could be loaded.
            boolean loaded = OpenCVLoader.initDebug();
            result.success(loaded);
        } else {
            result.notImplemented();
        }
    }

    // Plugin methods
    private void capture(final MethodCall call) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // From a portrait rotation (0 or 180), portrait is remembered for later and landscape is
        // requested. From a landscape rotation, landscape is requested with nothing to restore, so
        // it stays requested after the capture.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                backToOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                backToOrientation = -1;
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:break;
        }

        // A missing or non-true value gives PNG output; performMicr below is read the same way.
        useJpeg = Boolean.TRUE.equals(call.<Boolean>argument("useJpeg"));

        String documentFace = (String) call.argument("documentFace");
        String torchMode = (String) call.argument("torchMode");
        // These casts unbox Integer values, so borderPercent and documentWidth must be present as
        // integers in the call arguments.
        int borderPercentage = (Integer) call.argument("borderPercent");
        String outputColor = (String) call.argument("outputColor");

        boolean performMicr = Boolean.TRUE.equals(call.<Boolean>argument("performMicr"));

        int documentWidth = (Integer) call.argument("documentWidth");

        Intent intent = new Intent(context, CheckCaptureActivity.class);
        // Any face other than "BackFace", including null, requests the front face.
        intent.putExtra("CheckCaptureImageFaceKey", "BackFace".equals(documentFace) ? "BackFace" : "FrontFace");
        intent.putExtra("CheckCaptureImageColorKey", outputColor);
        intent.putExtra("CheckCaptureTorchKey", torchMode);
        intent.putExtra("CheckCaptureDocumentKindKey", "CHECK");
        intent.putExtra("CheckCapturePercentBorderKey", borderPercentage);
        intent.putExtra("CheckCaptureWidthKey", documentWidth);

        intent.putExtra("MicrAnalysisModeKey", performMicr ? "MicrAnalysisEnabled" : "MicrAnalysisDisabled");
        context.startActivityForResult(intent, CAPTURE_CHECK_FACE);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;

        // Other request codes return false so other listeners can handle them. A result that is
        // not OK restores the orientation and reports the failure.
        if (requestCode == CAPTURE_CHECK_FACE) {
            handled = true;
            // Restoring before resultCode is checked brings the orientation back even when capture
            // is cancelled or fails. Resetting to -1 stops a later result from restoring an old
            // value.
            if (backToOrientation != -1) {
                context.setRequestedOrientation(backToOrientation);
            }

            backToOrientation = -1;

            if (resultCode != Activity.RESULT_OK) {
                channel.invokeMethod("onCheckImageFailed", null);
                return handled;
            }

            // If the face extra is missing, the equalsIgnoreCase calls below throw inside the try
            // blocks, bmp stays null and Dart receives onCheckImageFailed. A missing confidence
            // defaults to 0.0.
            String face = data.getStringExtra("CheckCaptureImageFaceKey");
            double micrConfidence = data.getDoubleExtra("kResultMicrConfidenceKey", 0.0);
            Bitmap bmp = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            try {
                // Each face reads its own URI extra and decodes the file at that URI's path. A
                // missing or unparsable URI, or a file that cannot be decoded, leaves bmp null.
                if (face.equalsIgnoreCase("FrontFace")) {

                    URI frontURI = new URI(
                            data.getStringExtra("CheckCaptureFrontImageFileURIKey")
                    );

                    bmp = BitmapFactory.decodeFile(frontURI.getPath(), options);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                if (face.equalsIgnoreCase("BackFace")) {

                    URI backURI = new URI(
                            data.getStringExtra("CheckCaptureBackImageFileURIKey")
                    );

                    bmp = BitmapFactory.decodeFile(backURI.getPath(), options);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bmp == null) {
                channel.invokeMethod("onCheckImageFailed", null);
            }
            else {
                String mimeType = "image/png";
                byte[] imageData;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // The quality value 95 only affects JPEG, since PNG compression is lossless.
                if (useJpeg) {
                    mimeType = "image/jpeg";
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                } else {
                    bmp.compress(Bitmap.CompressFormat.PNG, 95, stream);
                }

                imageData = stream.toByteArray();

                // NO_WRAP keeps the base64 text on one line so it fits a data URI, which then
                // reads "data:image/jpeg;base64," followed by the encoded bytes.
                String imageEncoded = Base64.encodeToString(imageData, Base64.NO_WRAP);
                String encodedImage = String.format("data:%s;base64,%s", mimeType, imageEncoded);

                String micrString = data.getStringExtra("CheckCaptureMicrKey");
                // The checksum flag defaults to false when the capture screen sent none;
                // micrString is null when absent.
                boolean isMicrChecksumGood = data.getBooleanExtra("kResultMicrChecksumKey", false);

                if (encodedImage != null) {
                    // Insertion order is kept; symbols are always null here.
                    Map<String, Object> result = new LinkedHashMap<>();
                    result.put(IMAGE_DATA_KEY, encodedImage);
                    result.put(MICR_STRING_KEY, micrString);
                    result.put(MICR_CHECKSUM_KEY, isMicrChecksumGood);
                    result.put(MICR_CONFIDENCE_KEY, micrConfidence);
                    result.put(MICR_SYMBOLS_KEY, null);


                    channel.invokeMethod("onCheckImageCaptured", result);
                } else {
                    channel.invokeMethod("onCheckImageFailed", null);
                }
            }
        }

        return handled;
    }

}

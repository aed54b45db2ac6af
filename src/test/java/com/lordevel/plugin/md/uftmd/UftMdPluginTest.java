/*
 * Robolectric tests of the Flutter plugin that links the Dart side to CheckCaptureActivity. The
 * first test runs the whole example flow. The second registers the plugin by hand on a plain host
 * activity, plays the Dart side's calls and inspects the intent the plugin starts. It then feeds
 * activity results back through the registrar to see which call the plugin makes on the Dart side.
 * dart.received collects only the plugin's calls to the Dart side, not the Dart side's own calls,
 * which is why it is still empty after "scan" and "capture".
 */
package com.lordevel.plugin.md.uftmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.example.CheckCamera;
import com.lordevel.example.UftMdExample;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class UftMdPluginTest {

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    /**
     * Fails unless the plugin's last call to the Dart side was the given method, and returns that
     * call's arguments as a map.
     */
    private static Map<?, ?> lastArguments(UftMdExample.DartSide dart, String method) {
        MethodCall call = dart.received.get(dart.received.size() - 1);
        assertEquals(method, call.method);
        return (Map<?, ?>) call.arguments;
    }

    @Test
    public void theExamplesCaptureReachesTheDartSideWithItsImageAndMicr() {
        // With the example's default image, the capture succeeds end to end. It arrives as a PNG
        // data URI with a MICR line, a passing checksum and a positive confidence.
        UftMdExample.DartSide dart = UftMdExample.run(UftMdExample.DEFAULT_IMAGE, UftMdExample.captureArguments(false));
        Map<?, ?> captured = lastArguments(dart, "onCheckImageCaptured");
        assertTrue(((String) captured.get("imageData")).startsWith("data:image/png;base64,"));
        assertTrue((String) captured.get("micrString"), ((String) captured.get("micrString")).contains("T267084131T"));
        assertEquals(true, captured.get("micrChecksum"));
        assertTrue((Double) captured.get("micrConfidence") > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void captureStartsTheScreenInLandscapeAndItsResultIsHandledByRequestAndOutcome() throws Exception {
        // The portrait config lets the test see the plugin switch to landscape for the capture and
        // back to portrait afterwards. Native graphics makes the PNG written below a real image
        // the plugin can read.
        Activity host = CheckCamera.start(Activity.class, new Intent());
        UftMdExample.DartSide dart = new UftMdExample.DartSide();
        UftMdExample.Registrar registrar = new UftMdExample.Registrar(dart, host);
        UftMdPlugin.registerWith(registrar);
        // A method the plugin does not know is answered as not implemented.
        assertEquals("notImplemented", dart.call("scan", null));

        // captureArguments(true) yields these extras: gray result images, a 1200 document width
        // and MICR analysis. The activity is started for result with request code 42.
        assertNull(dart.call("capture", UftMdExample.captureArguments(true)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.getRequestedOrientation());
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(42, started.requestCode);
        assertEquals(CheckCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("GRAY", started.intent.getStringExtra(CheckCaptureActivity.kResultImageColor));
        assertEquals(1200, started.intent.getIntExtra(CheckCaptureActivity.kDocumentSizeWidth, 0));
        assertEquals("MicrAnalysisEnabled", started.intent.getStringExtra(CheckCaptureActivity.kMicrAnalysisModeKey));

        File image = new File(host.getFilesDir(), "FrontFaceImage");
        Intent result = new Intent()
                .putExtra(CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kFrontFace)
                .putExtra(CheckCaptureActivity.kResultFrontImageFileURIKey, image.toURI().toString())
                .putExtra(CheckCaptureActivity.kResultMicrKey, "T267084131T")
                .putExtra(CheckCaptureActivity.kResultMicrChecksumKey, true)
                .putExtra(CheckCaptureActivity.kResultMicrConfidenceKey, 0.75);
        // A result for another request code is left for other listeners: deliver returns false and
        // the Dart side hears nothing.
        assertFalse(registrar.deliver(43, Activity.RESULT_OK, result));
        assertTrue(dart.received.isEmpty());

        // the user cancelled
        assertTrue(registrar.deliver(42, Activity.RESULT_CANCELED, null));
        assertEquals("onCheckImageFailed", dart.received.get(0).method);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());

        // the image file is missing
        assertTrue(registrar.deliver(42, Activity.RESULT_OK, result));
        // The listener stays registered after the cancel, so a second result with code 42 is still
        // handled. A missing front image file is reported as a failure rather than a capture.
        assertEquals("onCheckImageFailed", dart.received.get(1).method);

        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 60x28 PNG now exists at the file URI the result names. The plugin sends it on as a
            // JPEG data URI, and the MICR string and confidence pass through unchanged.
            Bitmap.createBitmap(60, 28, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(registrar.deliver(42, Activity.RESULT_OK, result));
        Map<?, ?> captured = lastArguments(dart, "onCheckImageCaptured");
        assertTrue(((String) captured.get("imageData")).startsWith("data:image/jpeg;base64,"));
        assertEquals("T267084131T", captured.get("micrString"));
        assertEquals(0.75, (Double) captured.get("micrConfidence"), 0);
    }
}

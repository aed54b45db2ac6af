/*
 * Robolectric tests of the capture screen for the card and page document kinds, of the guidance
 * text and icons, of torch control, of the overlay renderer's lifetime, and of the debug modes.
 * setUp keeps the Camera.Parameters returned by CaptureScreen.prepare and gives it four supported
 * flash modes, so the tests can read back the flash mode the activity sets; tearDown destroys
 * every camera. One test may start several activities in turn, and each is driven by
 * CheckCamera.feed with its own stop condition. drawnFrame reads what the camera view drew last,
 * and countPixels measures that bitmap region by region.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lordevel.checkcapture.CaptureScreen.shown;
import static com.lordevel.checkcapture.CaptureScreen.start;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordevel.checkcapture.core.CaptureViewRendererI;
import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class KindsGuidanceAndDebugTest {

    private static final String CHECK = "src/test/resources/capture/check-front.png";
    private Application app;
    private Camera.Parameters cameraParams;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cameraParams = CaptureScreen.prepare();
        // Without torch and the other modes listed as supported, the torch extras would have no
        // mode to switch to.
        shadowOf(cameraParams).setSupportedFlashModes("off", "auto", "on", "torch");
    }

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    private static String guidance(Activity activity) {
        return ((TextView) activity.findViewById(R.id.guidance_text_view)).getText().toString();
    }

    /** The frame the camera view drew last. */
    private static Bitmap drawnFrame(Activity activity) throws Exception {
        // This reads OpenCV's private cache bitmap by reflection; getDeclaredField throws
        // NoSuchFieldException if CameraBridgeViewBase has no field of that name.
        Field f = CameraBridgeViewBase.class.getDeclaredField("mCacheBitmap");
        f.setAccessible(true);
        return (Bitmap) f.get(activity.findViewById(R.id.check_capture_activity_surface_view));
    }

    /**
     * The rectangle is half open: left and top are inclusive, right and bottom exclusive, so (0,
     * 0, 1280, 720) tests 921600 pixels.
     */
    private static int countPixels(Bitmap b, int left, int top, int right, int bottom, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                n += test.test(b.getPixel(x, y)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void cardsAndPagesAreCapturedWithinTheirOwnReticulesWithoutMicr() throws Exception {
        // Each pair holds a document kind constant and the frame file that shows a document of
        // that kind.
        for (String[] kind : new String[][] {{CheckCaptureActivity.kDocumentKindCard, "card.png"},
                {CheckCaptureActivity.kDocumentKindPage, "page.png"}}) {
            // MICR analysis is switched on here, yet neither kind may return a MICR extra.
            CheckCaptureActivity activity = start(CheckCaptureActivity.kDocumentKindKey, kind[0],
                    CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisEnabled);
            assertTrue(kind[0], CheckCamera.feed(activity, CheckCamera.frameOf("src/test/resources/capture/" + kind[1]), () -> false, 60000));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertFalse(result.hasExtra(CheckCaptureActivity.kResultMicrKey));
            assertTrue(new File(app.getFilesDir(), "FrontFaceImage").length() > 0);
        }
    }

    @Test
    public void guidanceAndTorchFollowTheFrames() throws Exception {
        // the overlay carries the reticule
        long started = System.currentTimeMillis();
        CheckCaptureActivity dark = start(CheckCaptureActivity.kTorchKey, CheckCaptureActivity.kTorchAuto);
        assertTrue(((ImageView) dark.findViewById(R.id.overlay)).getDrawable() instanceof BitmapDrawable);
        byte[] darkFrame = CheckCamera.frameOf(CHECK);
        // This scales the first 1280*720 bytes, the brightness plane, to 60 percent, so 200
        // becomes 120; the colour bytes after them stay as they were.
        for (int i = 0; i < 1280 * 720; i++) {
            darkFrame[i] = (byte) ((darkFrame[i] & 0xff) * 6 / 10);
        }
        // In auto mode the torch starts off.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParams.getFlashMode());
        assertTrue(CheckCamera.feed(dark, darkFrame, () -> shown(dark, R.id.guidance_icon_lighting), 20000));
        assertEquals(app.getString(R.string.guide_lighting), guidance(dark));
        // Feeding continues on the same dark frame until auto mode switches the torch on.
        assertTrue(CheckCamera.feed(dark, darkFrame,
                () -> Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParams.getFlashMode()), 20000));
        // The whole dark sequence must have taken at least 2000 ms since the start time.
        assertTrue(System.currentTimeMillis() - started >= 2000);

        // an even gray scene has no contrast: the contrast icon and the red overlay
        CheckCaptureActivity flat = start(CheckCaptureActivity.kTorchKey, CheckCaptureActivity.kTorchOn);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParams.getFlashMode());
        // The frame is 1280*720 brightness bytes of 200 followed by half as many chroma bytes of
        // 128, the neutral chroma value, so the scene is flat gray.
        byte[] gray = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(gray, 0, 1280 * 720, (byte) 200);
        Arrays.fill(gray, 1280 * 720, gray.length, (byte) 128);
        assertTrue(CheckCamera.feed(flat, gray, () -> shown(flat, R.id.guidance_icon_contrast), 20000));
        assertEquals(app.getString(R.string.guide_contrast), guidance(flat));
        Bitmap overlay = ((BitmapDrawable) ((ImageView) flat.findViewById(R.id.overlay)).getDrawable()).getBitmap();
        // A full red channel in the overlay's corner shows that the red overlay is drawn.
        assertEquals(255, Color.red(overlay.getPixel(5, 5)));

        // a moving device: Hold Steady, and no capture
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow sensor manager before the activity starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CheckCaptureActivity moving = start(CheckCaptureActivity.kTorchKey, CheckCaptureActivity.kTorchOff);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParams.getFlashMode());
        byte[] check = CheckCamera.frameOf(CHECK);
        float[] shake = {0};
        assertTrue(CheckCamera.feed(moving, check, () -> {
            // Each poll flips x between 0 and 1, so the readings alternate between (0, 0, 9.8) and
            // (1, 0, 9.8).
            shake[0] = 1 - shake[0];
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {shake[0], 0, 9.8f}).build());
            return shown(moving, R.id.guidance_icon_steady);
        }, 30000));
        assertEquals(app.getString(R.string.guide_steady), guidance(moving));
        // While the device keeps moving, no capture ends the activity.
        assertFalse(moving.isFinishing());

        // overlays made again: the bitmap shown stays usable until the new one replaces it
        CheckCaptureActivity drawn = start();
        // The renderer is built on the parent of the activity's camera view, at a size of 320 x
        // 180.
        CaptureViewRenderer renderer = new CaptureViewRenderer(
                drawn.findViewById(R.id.check_capture_activity_surface_view).getParent(), 320, 180);
        ImageView overlayView = drawn.findViewById(R.id.overlay);
        renderer.createOverlays(true);
        shadowOf(Looper.getMainLooper()).idle();
        renderer.createOverlays(true);
        // After the second createOverlays call and before the main looper runs, the bitmap still
        // shown must not have been recycled.
        assertFalse(((BitmapDrawable) overlayView.getDrawable()).getBitmap().isRecycled());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((BitmapDrawable) overlayView.getDrawable()).getBitmap().isRecycled());
        // an icon posted just before release is dropped
        renderer.showGuidanceIcon(CaptureViewRendererI.ICON_LIGHTING);
        // This waits until showGuidanceIcon has a task queued on the main looper, so that release
        // comes after the post and before the task runs.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        renderer.release();
        // Running the queued icon task after release must not throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugModesDrawTheirOutputAndOnlyDiagnosticsCaptures() throws Exception {
        byte[] check = CheckCamera.frameOf(CHECK);
        for (String mode : new String[] {CheckCaptureActivity.kDebugModeLines, CheckCaptureActivity.kDebugModeCanny}) {
            CheckCaptureActivity activity = start(CheckCaptureActivity.kDebugModeKey, mode);
            // In these debug modes feed must return false: the activity does not finish within
            // 5000.
            assertFalse(CheckCamera.feed(activity, check, () -> false, 5000));
            // edges in red, the gray image in green, nothing in blue: not the neutral gray scene
            Bitmap drawn = drawnFrame(activity);
            // A pixel counts when its red and green differ by more than 40; more than 230400, a
            // quarter of the frame, must do so.
            int colored = countPixels(drawn, 0, 0, 1280, 720, p -> Math.abs(Color.red(p) - Color.green(p)) > 40);
            assertTrue(mode + " " + colored, colored > 1280 * 720 / 4);
        }

        CheckCaptureActivity diagnostics = start(CheckCaptureActivity.kDebugModeKey, CheckCaptureActivity.kDebugModeDiagnostics,
                CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisDisabled);
        // Feeding stops once more than 100 pure white pixels appear in the rectangle x 90..439, y
        // 120..199 of the drawn frame.
        assertTrue(CheckCamera.feed(diagnostics, check, () -> {
            try {
                Bitmap drawn = drawnFrame(diagnostics);
                return drawn != null && countPixels(drawn, 90, 120, 440, 200, p -> (p & 0xffffff) == 0xffffff) > 100;
            } catch (Exception e) {
                // A reflection failure is rethrown as an AssertionError, so it fails the test.
                throw new AssertionError(e);
            }
        }, 20000));
        // A second feed must then run on until diagnostics mode captures and returns RESULT_OK.
        assertTrue(CheckCamera.feed(diagnostics, check, () -> false, 60000));
        assertEquals(Activity.RESULT_OK, shadowOf(diagnostics).getResultCode());
    }
}

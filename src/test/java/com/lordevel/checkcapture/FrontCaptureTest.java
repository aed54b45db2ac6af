/*
 * Robolectric tests that run the check capture screen end to end on a recorded check frame, then
 * inspect the result intent and the saved front image. Each test starts the activity through
 * CaptureScreen.start with extras given as alternating keys and values. It feeds camera frames
 * with CheckCamera.feed, passing a stop condition and a time limit, and then reads the result code
 * and result intent from the activity's Robolectric shadow. setUp prepares the screen before every
 * test, and tearDown destroys every camera afterwards, so no camera carries over from one test to
 * the next.
 */
package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FrontCaptureTest {

    private static final String CHECK = "src/test/resources/capture/check-front.png";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Camera.Parameters this returns is not needed here; only the preparation is.
        CaptureScreen.prepare();
    }

    @After
    public void tearDown() {
        // This runs after every test, including a failed one.
        CheckCamera.destroyAll();
    }

    /** Captures the front of the check in the frame; returns the result intent. */
    private Intent capture(String frameFile, Object... extras) {
        // The extras are key, value pairs, for example kResultFaceKey, kFrontFace,
        // kDocumentSizeWidth, 1000.
        CheckCaptureActivity activity = CaptureScreen.start(extras);
        // The stop condition never fires, so feed must return true within the limit on its own,
        // and the activity must already have set RESULT_OK.
        assertTrue(CheckCamera.feed(activity, CheckCamera.frameOf(frameFile), () -> false, 60000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private Bitmap saved(Intent result) throws Exception {
        // The extra holds a URI string; it must resolve to FrontFaceImage in the app's files
        // directory before the image is decoded.
        File file = new File(new URI(result.getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey)));
        assertEquals(new File(app.getFilesDir(), "FrontFaceImage"), file);
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void capturesTheFrontOfACheckWithItsMicrLine() throws Exception {
        Intent result = capture(CHECK, CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kFrontFace,
                CheckCaptureActivity.kDocumentSizeWidth, 1000);
        assertEquals("FrontFace", result.getStringExtra(CheckCaptureActivity.kResultFaceKey));
        String micr = result.getStringExtra(CheckCaptureActivity.kResultMicrKey);
        // The MICR text is the assertion message, so a failure shows what was read.
        assertTrue(micr, micr.contains("T267084131T"));
        assertTrue(result.getBooleanExtra(CheckCaptureActivity.kResultMicrChecksumKey, false));
        assertTrue(result.getDoubleExtra(CheckCaptureActivity.kResultMicrConfidenceKey, 0) > 0);

        // a check-shaped black and white image at the width asked for
        Bitmap image = saved(result);
        assertEquals(1000, image.getWidth());
        // The width-to-height ratio must lie in 2.04 to 2.24, so with width 1000 the height lies
        // between about 446 and 490.
        assertEquals(2.14, 1000.0 / image.getHeight(), 0.1);
        int mid = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            // The pixel's green channel stands for its brightness along the middle row.
            int v = Color.green(image.getPixel(x, image.getHeight() / 2));
            mid += v > 50 && v < 205 ? 1 : 0;
        }
        // Black and white output has few mid tones: fewer than 1000 / 20 = 50 of the 1000 row
        // pixels may fall in 51..204.
        assertTrue("mid tones: " + mid, mid < image.getWidth() / 20);
    }

    @Test
    public void grayOutputWithoutMicrWhenMicrIsDisabled() throws Exception {
        // No width extra is given, so the 1200 below is the width used by default.
        Intent result = capture(CHECK, CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisDisabled,
                CheckCaptureActivity.kResultImageColor, CheckCaptureActivity.kColorGray);
        assertFalse(result.hasExtra(CheckCaptureActivity.kResultMicrKey));
        assertFalse(result.hasExtra(CheckCaptureActivity.kResultMicrChecksumKey));
        Bitmap image = saved(result);
        assertEquals(1200, image.getWidth());
        // The pixel is taken at the middle column, three fifths of the way down, on the paper.
        int paper = image.getPixel(image.getWidth() / 2, image.getHeight() * 3 / 5);
        // Red and blue within 8 of each other make the pixel neutral gray, not tinted.
        assertEquals(Color.red(paper), Color.blue(paper), 8);
        assertTrue(Color.red(paper) > 150 && Color.red(paper) < 250);
    }

    @Test
    public void colorOutputIsCappedAt840WideAndGetsItsBorder() throws Exception {
        Intent result = capture(CHECK, CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisDisabled,
                CheckCaptureActivity.kResultImageColor, CheckCaptureActivity.kColorColor,
                CheckCaptureActivity.kDocumentSizeWidth, 1200, CheckCaptureActivity.kResultPercentBorder, 10);
        Bitmap image = saved(result);
        // The request asks for 1200 wide, yet colour output comes back at 840.
        assertEquals(840, image.getWidth());
        // the light blue paper
        int paper = image.getPixel(image.getWidth() / 2, image.getHeight() * 3 / 5);
        assertTrue(Integer.toHexString(paper), Color.blue(paper) > Color.red(paper) + 10);
        // the border, a tenth of the width on each side
        for (int x : new int[] {3, 60, image.getWidth() - 4}) {
            assertEquals(40, Color.green(image.getPixel(x, image.getHeight() / 2)), 6);
        }
        // x = 110 lies past the 84 px border, on the bright paper.
        assertTrue(Color.green(image.getPixel(110, image.getHeight() / 2)) > 150);
    }

    @Test
    public void aBadRoutingChecksumIsRetakenUntilTheEighthTakeGoesToReview() {
        CheckCaptureActivity activity = CaptureScreen.start();
        // These are one-element arrays so that the stop-condition lambda can update them.
        int[] takes = {0};
        boolean[] processing = {false};
        assertTrue(CheckCamera.feed(activity, CheckCamera.frameOf("src/test/resources/capture/check-front-bad-routing.png"), () -> {
            boolean now = CaptureScreen.shown(activity, R.id.progressBar1);
            // A take counts each time the progress bar goes from hidden to shown, not each frame
            // it stays shown.
            takes[0] += now && !processing[0] ? 1 : 0;
            processing[0] = now;
            // Feeding stops once the review layout appears.
            return CaptureScreen.shown(activity, R.id.imageReviewLayout);
        }, 120000));
        assertEquals(8, takes[0]);
        assertTrue(CaptureScreen.shown(activity, R.id.imageReviewControls));
        // The screen stays open for review instead of finishing with a result.
        assertFalse(activity.isFinishing());
    }
}

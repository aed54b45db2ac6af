package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lordevel.checkcapture.CaptureScreen.click;
import static com.lordevel.checkcapture.CaptureScreen.sent;
import static com.lordevel.checkcapture.CaptureScreen.shown;
import static com.lordevel.checkcapture.CaptureScreen.start;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CaptureFlowsTest {

    private static final String FRONT = "src/test/resources/capture/check-front.png";
    private Application app;
    private Camera.Parameters cameraParams;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cameraParams = CaptureScreen.prepare();
    }

    private static void setNeedsPermissionCheck() throws Exception {
        java.lang.reflect.Field f = CheckCaptureActivity.class.getDeclaredField("needsPermissionCheck");
        f.setAccessible(true);
        f.set(null, true);
    }

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    @Test
    public void capturesTheBackFaceWithoutMicr() throws Exception {
        CheckCaptureActivity activity = start(CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kBackFace,
                CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisEnabled);
        assertTrue(CheckCamera.feed(activity, CheckCamera.frameOf("src/test/resources/capture/check-back.png"), () -> false, 60000));

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("BackFace", result.getStringExtra(CheckCaptureActivity.kResultFaceKey));
        File file = new File(new URI(result.getStringExtra(CheckCaptureActivity.kResultBackImageFileURIKey)));
        assertEquals(new File(app.getFilesDir(), "BackFaceImage"), file);
        assertTrue(file.length() > 0);
        assertNull(result.getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey));
        assertFalse(result.hasExtra(CheckCaptureActivity.kResultMicrKey));
    }

    @Test
    public void twoSidedCaptureFlipsToTheBackAndReturnsBothFaces() throws Exception {
        CheckCaptureActivity activity = start(CheckCaptureActivity.kTwoSidedCaptureKey, CheckCaptureActivity.kTwoSidedCaptureKeyEnabled);
        File front = new File(app.getFilesDir(), "FrontFaceImage");
        assertTrue(CheckCamera.feed(activity, CheckCamera.frameOf(FRONT), front::exists, 60000));
        assertFalse(activity.isFinishing());
        // the flip animators run on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(180f, activity.findViewById(R.id.imageReview).getRotationY(), 0.1f);
        assertEquals(0f, activity.findViewById(R.id.backsideSample).getRotationY(), 0.1f);
        assertEquals(1f, activity.findViewById(R.id.backsideSample).getAlpha(), 0.01f);

        assertTrue(CheckCamera.feed(activity, CheckCamera.frameOf("src/test/resources/capture/check-back.png"), () -> false, 60000));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("BackFace", result.getStringExtra(CheckCaptureActivity.kResultFaceKey));
        assertEquals(front, new File(new URI(result.getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey))));
        File back = new File(new URI(result.getStringExtra(CheckCaptureActivity.kResultBackImageFileURIKey)));
        assertEquals(new File(app.getFilesDir(), "BackFaceImage"), back);
        assertTrue(back.length() > 0);
        // the front's MICR line
        String micr = result.getStringExtra(CheckCaptureActivity.kResultMicrKey);
        assertTrue(micr, micr.contains("T267084131T"));
        assertTrue(result.getBooleanExtra(CheckCaptureActivity.kResultMicrChecksumKey, false));
    }

    @Test
    public void reviewOffersUseRetakeAndCancel() throws Exception {
        CheckCaptureActivity activity = start();
        click(activity, R.id.previewButton);
        byte[] frame = CheckCamera.frameOf(FRONT);
        assertTrue(CheckCamera.feed(activity, frame, () -> shown(activity, R.id.imageReviewLayout), 60000));
        assertTrue(shown(activity, R.id.imageReviewControls));
        assertTrue(((ImageView) activity.findViewById(R.id.imageReview)).getDrawable() instanceof BitmapDrawable);
        assertTrue(sent("capture.activity.review"));

        click(activity, R.id.retakeButton);
        assertFalse(shown(activity, R.id.imageReviewLayout));
        assertTrue(sent("capture.activity.retake"));
        assertTrue(CheckCamera.feed(activity, frame, () -> shown(activity, R.id.imageReviewLayout), 60000));

        click(activity, R.id.useButton);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(new File(app.getFilesDir(), "FrontFaceImage").length() > 0);
        assertTrue(sent("capture.activity.use"));

        // a caller's image opens straight in review; Cancel there cancels
        Bitmap supplied = Bitmap.createBitmap(300, 140, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        supplied.compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent intent = new Intent(app, CheckCaptureActivity.class)
                .putExtra(CheckCaptureActivity.kReviewImageBitmapKey, png.toByteArray());
        Activity review = CheckCamera.start(CheckCaptureActivity.class, intent);
        assertTrue(shown(review, R.id.imageReviewLayout));
        Bitmap shownImage = ((BitmapDrawable) ((ImageView) review.findViewById(R.id.imageReview)).getDrawable()).getBitmap();
        assertEquals(300, shownImage.getWidth());
        click(review, R.id.cancelReviewButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(review).getResultCode());
        assertTrue(review.isFinishing());

        // Use there returns the file of the image that was under review
        Activity accepted = CheckCamera.start(CheckCaptureActivity.class, intent);
        click(accepted, R.id.useButton);
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        File file = new File(new URI(shadowOf(accepted).getResultIntent().getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey)));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(140, saved.getHeight());

        // a face file that can't be written returns no result
        assertTrue(file.delete() && file.mkdir());
        Activity unwritable = CheckCamera.start(CheckCaptureActivity.class, intent);
        click(unwritable, R.id.useButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unwritable).getResultCode());
        assertTrue(unwritable.isFinishing());
        assertTrue(file.delete());
    }

    @Test
    public void cancelDuringCaptureCancels() {
        CheckCaptureActivity activity = start();
        click(activity, R.id.cancelCaptureButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(sent("capture.activity.cancel"));

        // on the front of a two-sided capture too
        CheckCaptureActivity twoSided = start(CheckCaptureActivity.kTwoSidedCaptureKey, CheckCaptureActivity.kTwoSidedCaptureKeyEnabled);
        click(twoSided, R.id.cancelCaptureButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(twoSided).getResultCode());
        assertTrue(twoSided.isFinishing());

        // while the capture is being processed: the screen closes and the next one still captures
        byte[] frame = CheckCamera.frameOf(FRONT);
        CheckCaptureActivity processing = start();
        assertTrue(CheckCamera.feed(processing, frame, () -> shown(processing, R.id.progressBar1), 60000));
        click(processing, R.id.cancelCaptureButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(processing).getResultCode());
        CheckCamera.destroyAll();
        CheckCaptureActivity next = start();
        assertTrue(CheckCamera.feed(next, frame, () -> false, 60000));
        assertEquals(Activity.RESULT_OK, shadowOf(next).getResultCode());
    }

    @Test
    public void eightFailedCapturesShowTheFailedViewWhoseRetryStartsAgainAndDoneCancels() {
        CheckCaptureActivity activity = start();
        byte[] blurred = CheckCamera.frameOf("src/test/resources/capture/check-front-blurred.png");
        assertTrue(CheckCamera.feed(activity, blurred, () -> shown(activity, R.id.failedCaptureLayout), 120000));
        assertFalse(shown(activity, R.id.imageCaptureLayout));
        assertTrue(sent("capture.activity.maxretry"));

        click(activity, R.id.failedCaptureRetryButton);
        assertFalse(shown(activity, R.id.failedCaptureLayout));
        assertTrue(shown(activity, R.id.imageCaptureLayout));
        assertTrue(CheckCamera.feed(activity, blurred, () -> shown(activity, R.id.failedCaptureLayout), 120000));

        click(activity, R.id.failedCaptureDoneButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoPageShowsTheBuildAndFlipsBack() {
        CheckCaptureActivity activity = start();
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        click(activity, R.id.infoCaptureButton);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(CheckCaptureInfo.buildDate, ((TextView) activity.findViewById(R.id.buildDateViewValue)).getText().toString());
        assertEquals(CheckCaptureInfo.clientVersion, ((TextView) activity.findViewById(R.id.clientVersionViewValue)).getText().toString());
        assertEquals("3.1.0", ((TextView) activity.findViewById(R.id.frameworkVersionViewValue)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.buildModelViewValue)).getText().toString());
        click(activity, R.id.settingsDoneButton);
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswerFollowed() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        setNeedsPermissionCheck();
        CheckCaptureActivity granted = start();
        assertEquals(Manifest.permission.CAMERA, shadowOf(granted).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        granted.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(granted.isFinishing());
        assertTrue(CheckCamera.feed(granted, CheckCamera.frameOf(FRONT), () -> false, 60000));
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        setNeedsPermissionCheck();
        CheckCaptureActivity denied = start();
        denied.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Enable camera permission and try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        setNeedsPermissionCheck();
        CheckCaptureActivity noFocus = start();
        cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        noFocus.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Device not supported: missing focus capability.", ShadowToast.getTextOfLatestToast());
        assertTrue(noFocus.isFinishing());
        assertNotNull(noFocus);
    }
}

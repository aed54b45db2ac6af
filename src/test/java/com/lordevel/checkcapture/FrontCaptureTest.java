package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class FrontCaptureTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CheckCamera.install();
    }

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    @Test
    public void capturesTheFrontOfACheck() throws Exception {
        Intent intent = new Intent(app, CheckCaptureActivity.class)
                .putExtra(CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kFrontFace)
                .putExtra(CheckCaptureActivity.kMicrAnalysisModeKey, CheckCaptureActivity.kMicrAnalysisDisabled)
                .putExtra(CheckCaptureActivity.kDocumentSizeWidth, 1000);
        CheckCaptureActivity activity = CheckCamera.start(CheckCaptureActivity.class, intent);
        byte[] frame = CheckCamera.frameOf("src/test/resources/capture/check-front.png");

        assertTrue(CheckCamera.feed(activity, frame, () -> false, 60000));

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("FrontFace", result.getStringExtra(CheckCaptureActivity.kResultFaceKey));
        File file = new File(new URI(result.getStringExtra(CheckCaptureActivity.kResultFrontImageFileURIKey)));
        assertEquals(new File(app.getFilesDir(), "FrontFaceImage"), file);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(1000, saved.getWidth());
    }
}

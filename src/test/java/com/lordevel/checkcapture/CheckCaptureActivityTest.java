package com.lordevel.checkcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;

import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class CheckCaptureActivityTest {

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    @Test
    public void startFromIntentStartsTheCameraViewAndMakesTheManager() {
        Camera.Parameters params = CaptureScreen.prepare();
        CheckCaptureActivity activity = CaptureScreen.start(CheckCaptureActivity.kResultFaceKey, CheckCaptureActivity.kFrontFace);
        shadowOf(Looper.getMainLooper()).idle();

        // the manager, made in onCameraViewStarted, has its renderer put the reticule overlay up
        ImageView overlay = activity.findViewById(R.id.overlay);
        assertTrue(overlay.getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) overlay.getDrawable()).getBitmap().getWidth());
        assertEquals(1280, shadowOf(params).getPreviewWidth());
    }
}

package com.lordevel.checkcapture.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.checkcapture.R;
import com.lordevel.example.CheckCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportAndAnalyticsTest {

    /**
     * Turns the container's support flag on; with the flag off, the model lists are ignored, as
     * the first test shows.
     */
    private static final String FLAG_ON = "checkCapture.isSupportedBySdk=true\n";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    /** Forgets the process-wide helper and analytics, as a new process would. */
    static void resetSingletons() throws Exception {
        // Only static, non-primitive fields with one of these three names are cleared; any other
        // static state in these classes is kept.
        for (Class<?> c : new Class<?>[] {CheckCaptureDependencies.class, CheckCaptureHelper.class, CheckCaptureAnalyticsImpl.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()
                        && (f.getName().equals("singleton") || f.getName().equals("helper") || f.getName().equals("analytics"))) {
                    // Needed because the fields may be private; Field.set on an inaccessible field
                    // throws IllegalAccessException.
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private boolean supported(String container, String model) throws Exception {
        resetSingletons();
        File file = new File(app.getFilesDir(), "tagmanager/GTM-XXXXXX");
        file.delete();
        if (container != null) {
            file.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(file)) {
                w.write(container);
            }
        }
        ShadowBuild.setModel(model);
        return CheckCaptureDependencies.getHelper(app).isCheckCaptureSupported(app, "udid-1");
    }

    private static List<ShadowLog.LogItem> hits() {
        return ShadowLog.getLogsForTag("Tracker");
    }

    private static String lastHit() {
        List<ShadowLog.LogItem> hits = hits();
        // Throws when no hit has been logged, so it is only called after an event is expected.
        return hits.get(hits.size() - 1).msg;
    }

    @After
    public void tearDown() {
        CheckCamera.destroyAll();
    }

    @Test
    public void deviceSupportFollowsTheContainersFlagAndModelLists() throws Exception {
        // With no container file the device counts as supported and nothing is logged. With the
        // flag false, even a model on the unsupported list is supported.
        assertTrue(supported(null, "M1"));
        assertTrue(supported("checkCapture.isSupportedBySdk=false\ncheckCapture.devices.unsupportedModels=M1\n", "M1"));
        assertTrue(hits().isEmpty());

        assertTrue(supported(FLAG_ON, "M1"));
        assertTrue(lastHit().contains("action=capture.helper.device.supported"));
        // Model "m2" matches "M1, M2", so matching ignores case and the space after the comma,
        // while the label keeps the model as given.
        assertTrue(supported(FLAG_ON + "checkCapture.devices.supportedModels=M1, M2\n", "m2"));
        assertTrue(lastHit().contains("label=m2"));
        // M1 is missing from the supported list and named on the unsupported one; this yields
        // false and an "unsupported" event in category Support.
        assertFalse(supported(FLAG_ON + "checkCapture.devices.supportedModels=M2\n"
                + "checkCapture.devices.unsupportedModels=M3, M1\n", "M1"));
        assertTrue(lastHit().contains("action=capture.helper.device.unsupported"));
        assertTrue(lastHit().contains("category=Support"));
    }

    @Test
    public void eventsCarryTheSessionParametersUntilFeedbackIsDisabled() throws Exception {
        resetSingletons();
        CheckCaptureAnalyticsI analytics = CheckCaptureDependencies.getAnalytics(app,
                new CheckCaptureSessionData(app, "udid-7").getAnalyticsSessionParameters());
        assertTrue(analytics instanceof CheckCaptureAnalyticsImpl);

        // The hit carries the session parameters (udid, appid, systemname) next to the event's own
        // fields. RETAKE gives category Capture and action capture.activity.retake, and 3L becomes
        // value=3.
        CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_RETAKE, "Front", 3L);
        String hit = lastHit();
        for (String part : new String[] {"category=Capture", "action=capture.activity.retake", "label=Front",
                "value=3", "udid=udid-7", "appid=com.lordevel.checkcapture", "systemname=Android"}) {
            assertTrue(hit, hit.contains(part));
        }
        assertFalse(hit.contains("executable="));

        // Once feedback is off, logEvent sends nothing, so the count stays at the one hit logged
        // above.
        analytics.setFeedbackEnabled(false);
        analytics.logEvent("Capture", "capture.activity.use", "Front");
        assertEquals(1, hits().size());
    }

    @Test
    public void aCaptureStartedWithFeedbackDisabledSendsNoEvent() throws Exception {
        // The capture screen is started with analytics feedback disabled and cancelled at once;
        // neither the start nor the cancel may log a hit.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CheckCamera.install();
        Intent intent = new Intent(app, CheckCaptureActivity.class)
                .putExtra(CheckCaptureActivity.kAllowAnalyticFeedbackKey, CheckCaptureActivity.kAllowAnalyticFeedbackDisabled);
        Activity activity = CheckCamera.start(CheckCaptureActivity.class, intent);
        activity.findViewById(R.id.cancelCaptureButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(hits().isEmpty());
    }
}

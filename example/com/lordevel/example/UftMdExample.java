package com.lordevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.lordevel.plugin.md.uftmd.UftMdPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Flutter's part for the uft_md plugin, with Robolectric as the Android host: registers the
 * plugin, makes the Dart side's calls, runs the capture screen that the plugin starts with a camera
 * that shows an image, hands its result back, and prints what the Dart side received.
 *
 * Run on a 1280x720 camera frame showing a check inside the reticule:
 * mvn -q test-compile exec:exec -Dexample.image=FRAME.png
 */
public class UftMdExample {

    public static final String DEFAULT_IMAGE = "src/test/resources/capture/check-front.png";

    /** Flutter's Dart side of the channel: it calls the plugin and keeps the calls it receives. */
    public static class DartSide implements BinaryMessenger {

        public final List<MethodCall> received = new ArrayList<>();
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            received.add(call);
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        /** Calls the plugin; its answer is the result, "error: code" or "notImplemented". */
        public Object call(String method, Object arguments) {
            final Object[] answer = new Object[1];
            handlers.get("uft_md").onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    answer[0] = result;
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    answer[0] = "error: " + errorCode;
                }

                public void notImplemented() {
                    answer[0] = "notImplemented";
                }
            });
            return answer[0];
        }
    }

    /** What Flutter gives a plugin at registration: the messenger, the host activity, and the result listeners. */
    public static class Registrar implements PluginRegistry.Registrar {

        private final BinaryMessenger messenger;
        private final Activity activity;
        private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

        public Registrar(BinaryMessenger messenger, Activity activity) {
            this.messenger = messenger;
            this.activity = activity;
        }

        public BinaryMessenger messenger() {
            return messenger;
        }

        public Activity activity() {
            return activity;
        }

        public PluginRegistry.Registrar addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            listeners.add(listener);
            return this;
        }

        /** Hands an activity result to the listeners until one handles it, as Flutter's embedding does. */
        public boolean deliver(int requestCode, int resultCode, Intent data) {
            for (PluginRegistry.ActivityResultListener listener : listeners) {
                if (listener.onActivityResult(requestCode, resultCode, data)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The arguments of the Dart side's capture call. */
    public static Map<String, Object> captureArguments(boolean useJpeg) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("documentFace", "FrontFace");
        arguments.put("torchMode", "AUTO");
        arguments.put("borderPercent", 0);
        arguments.put("outputColor", "GRAY");
        arguments.put("performMicr", true);
        arguments.put("documentWidth", 1200);
        arguments.put("useJpeg", useJpeg);
        return arguments;
    }

    /**
     * Registers the plugin for a host activity, asks isSupported, captures with the camera showing
     * the image file, and hands the capture screen's result back; returns the Dart side.
     */
    public static DartSide run(String imageFile, Map<String, Object> captureArguments) {
        Activity host = CheckCamera.start(Activity.class, new Intent());
        DartSide dart = new DartSide();
        Registrar registrar = new Registrar(dart, host);
        UftMdPlugin.registerWith(registrar);
        System.out.println("isSupported: " + dart.call("isSupported", null));
        System.out.println("capture: " + dart.call("capture", captureArguments));

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        CheckCamera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity capture = CheckCamera.start(CheckCaptureActivity.class, started.intent);
        CheckCamera.feed(capture, CheckCamera.frameOf(imageFile), () -> false, 120000);
        registrar.deliver(started.requestCode, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return dart;
    }

    /** Prints the calls the Dart side received; a captured image is written to the out directory. */
    static void print(DartSide dart, File out) throws IOException {
        for (MethodCall call : dart.received) {
            if (!"onCheckImageCaptured".equals(call.method)) {
                System.out.println(call.method);
                continue;
            }
            Map<String, Object> values = new LinkedHashMap<>((Map<String, Object>) call.arguments);
            String dataUri = (String) values.remove("imageData");
            String mimeType = dataUri.substring("data:".length(), dataUri.indexOf(';'));
            byte[] image = Base64.getDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1));
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            File file = new File(out, "uft_md_image." + mimeType.substring("image/".length()));
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(image);
            }
            System.out.println(call.method + ": " + mimeType + " " + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + " written to " + file.getPath() + " " + values);
        }
    }

    /** Runs the example under Robolectric on the image file named first, or the default check. */
    public static void main(String[] args) {
        System.setProperty("example.image", args.length > 0 && !args[0].isEmpty() ? args[0] : DEFAULT_IMAGE);
        org.junit.runner.Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public static class Run {
        @Test
        public void run() throws IOException {
            print(UftMdExample.run(System.getProperty("example.image"), captureArguments(false)), new File("target"));
            CheckCamera.destroyAll();
        }
    }
}

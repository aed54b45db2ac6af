/*
 * Turns accelerometer readings into a steadiness signal for the frame pipeline. The constructor
 * registers this object as an accelerometer listener. onSensorChanged low-pass filters each
 * reading, takes each axis's difference from its filtered value and stores two flags, which
 * analyze later copies into Conditions and the capture callbacks. The flags are plain fields
 * written by the sensor callback and read on each analyze call, so analyze reports the latest
 * reading handled. onPause and onResume unregister and re-register the listener.
 */
package com.lordevel.checkcapture.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;

@SuppressWarnings({"FieldCanBeLocal", "MismatchedReadAndWriteOfArray"})
public class MotionAnalyzer implements SensorEventListener, AnalyzerI {

    private static final double kHiPassDecayFactor = 1.0;
    private static String TAG = "CheckCaptureActivity::MotionAnalyzer:";
    private static final double xThreshold = 0.05;
    private static final double yThreshold = 0.05;
    private static final double zThreshold = 0.075;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private final double kFilteringFactor;
    private boolean outOfBounds;
    private boolean focusTriggered;
    boolean mInitialized = false;
    private MotionVector lowPassAccel = new MotionVector();
    private MotionVector hiPassAccel = new MotionVector();

    public MotionAnalyzer(Context context){
        // Weight of the newest reading in the low-pass filter: each step keeps 0.75 of the new
        // value and 0.25 of the previous filtered value.
        kFilteringFactor = 0.75;
        outOfBounds = false;
        mInitialized = false;
        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onResume() {
        mSensorManager.registerListener(this, mAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public boolean analyze(Mat frame, Mat output, Conditions conditions, CaptureEventsI capturer) {
        // Stability is the inverse of the last computed out-of-bounds flag; Unstable and
        // triggeredFocus fire on every frame while their flag stays set.
        conditions.setIsStable(!outOfBounds);
        if (outOfBounds){
            capturer.Unstable();
        }
        if (focusTriggered){
            capturer.triggeredFocus();
        }
        return false;
    }

    @Override
    public void start() {
    }

    private double accum(double newValue, double acc) {
        // With kHiPassDecayFactor at 1.0 the previous accumulator gets zero weight, so this
        // returns newValue unchanged.
        return kHiPassDecayFactor * newValue + (1.0 - kHiPassDecayFactor) * acc;
    }


    public void onSensorChanged(SensorEvent event){
        // Do a low pass filter to obtain the abstract acceleration vector.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Example for a steady z reading of 9.8 starting from 0: the filtered value goes 7.35,
        // 9.19, 9.65, 9.76, so the difference is 2.45, 0.61, 0.15, 0.04 and drops below zThreshold
        // only on the fourth sample.
        lowPassAccel.x = x * kFilteringFactor + (lowPassAccel.x * (1.0d - kFilteringFactor));
        lowPassAccel.y = y * kFilteringFactor + (lowPassAccel.y * (1.0d - kFilteringFactor));
        lowPassAccel.z = z * kFilteringFactor + (lowPassAccel.z * (1.0d - kFilteringFactor));


        hiPassAccel.x = accum(x - lowPassAccel.x, hiPassAccel.x);
        hiPassAccel.y = accum(y - lowPassAccel.y, hiPassAccel.y);
        hiPassAccel.z = accum(z - lowPassAccel.z, hiPassAccel.z);

        // Log movement beyond the thresholds
        if (hiPassAccel.x > xThreshold){
            Log.i(TAG, "hiPassAccel.x = " + hiPassAccel.x);
        }
        if (hiPassAccel.y > yThreshold){
            Log.i(TAG, "hiPassAccel.y = " + hiPassAccel.y);
        }
        if (hiPassAccel.z > zThreshold){
            Log.i(TAG, "hiPassAccel.z = " + hiPassAccel.z);
        }
        // The log checks above use signed values, so only positive excursions are logged, while
        // both flags use absolute values; z alone sets focusTriggered, and any axis over its
        // threshold sets outOfBounds.
        focusTriggered = Math.abs(hiPassAccel.z) > zThreshold;
        outOfBounds = (Math.abs(hiPassAccel.x)>xThreshold) || Math.abs(hiPassAccel.y)>yThreshold || Math.abs(hiPassAccel.z)>zThreshold;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void release() {
        mSensorManager = null;
    }

    private class MotionVector {
        double x;
        double y;
        double z;
    }

}

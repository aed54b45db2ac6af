package com.lordevel.checkcapture.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id for this device: looked up in the app's preferences, else made once and kept there.
 */
public class DeviceIdFactory {

    private static final String PREFS_FILE = "CheckCaptureDeviceId";
    private static final String DEVICE_ID_KEY = "device_id";

    private final SharedPreferences prefs;

    public DeviceIdFactory(Context context) {
        prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public synchronized String getDeviceId() {
        String id = prefs.getString(DEVICE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, id).commit();
        }
        return id;
    }
}

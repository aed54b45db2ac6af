/*
 * Opens named assets through AssetManager.openFd. On IOException it logs the name and returns
 * null, so callers must handle a null stream.
 */
package com.lordevel.checkcapture.core;

import android.content.res.AssetManager;

import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AndroidFileLocator implements FileLocatorI {

    private static String TAG = "CheckCapture::FileLocator";
    private AssetManager assetManager = null;

    public AndroidFileLocator(AssetManager am) {
        assetManager = am;
    }

    public InputStream openFileStream(String filename) {
        InputStream is = null;
        try {
            is = assetManager.openFd(filename).createInputStream();
        } catch (IOException e) {
            Log.e(TAG,"Unable to open file: " + filename);
            e.printStackTrace();
        }
        return is;
    }
}

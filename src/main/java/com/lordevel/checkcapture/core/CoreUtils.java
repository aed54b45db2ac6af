/*
 * Compresses a bitmap into a named folder under the external storage root and returns the target
 * File, even when writing failed.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoreUtils {

  public static File saveBitmapToFile(Bitmap bitmapImage, String dirName, String fileName, Bitmap.CompressFormat format) {
    String file_path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+dirName;
    // Any format other than JPEG gets a .png extension.
    String file_ext = ((format == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".png");
    File dir = new File(file_path);
    if(!dir.exists())
      dir.mkdirs();
    File file = new File(dir, fileName + file_ext);
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(file);
      // Quality 85 is applied to lossy formats; Android ignores it for PNG.
      bitmapImage.compress(format, 85, fOut);
      fOut.flush();
    } catch (FileNotFoundException e) {
      // Errors are only printed, so the caller receives the File even when nothing was written.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if (fOut != null) {
          fOut.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return file;
  }
}

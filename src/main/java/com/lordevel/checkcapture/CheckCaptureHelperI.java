/*
 * Declares whether check capture is supported on a device, with or without an account country.
 */
package com.lordevel.checkcapture;

import android.content.Context;

public interface CheckCaptureHelperI {

    boolean isCheckCaptureSupported(Context context, String accountCountry);
    boolean isCheckCaptureSupported(Context context);
}

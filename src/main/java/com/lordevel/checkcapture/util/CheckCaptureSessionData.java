/*
 * Collects a snapshot of app, device and time details when constructed and exposes them as a map
 * of analytics session parameters. The date parts and the timestamp come from one Calendar
 * reading. The device id is either supplied or produced by DeviceIdFactory, and version data comes
 * from the package manager. getAnalyticsSessionParameters builds a new map on each call, so
 * callers may change it freely.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lordevel.checkcapture.CheckCaptureInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class CheckCaptureSessionData {

    private static final String TAG = "CheckCaptureSession";
    /**
     * Shared static formatter that produces the local-time timestamp, with a zone offset, for the
     * date field.
     */
    protected static final SimpleDateFormat DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");

    /**
     * Document type.
     */
    protected String doctype = "startup";

    /**
     * System name.
     */
    protected String systemname = "Android";

    /**
     * Device model description.
     */
    protected String device = android.os.Build.MODEL;

    /**
     * Android release version.
     */
    protected String systemversion = android.os.Build.VERSION.RELEASE;

    /**
     * Version name from the application package.
     */
    protected String version;

    /**
     * Version code from the application package.
     */
    protected String build;

    /**
     * Application id (package name).
     */
    protected String appid;

    /**
     * Unique device id.
     */
    protected String udid;

    /**
     * Not assigned in this class, so it reaches the parameter map as null unless a subclass sets
     * it.
     */
    protected String executable;

    /**
     * Timestamp in local timezone.
     */
    protected String date;
    private String clientVersion;
    private String frameworkVersion;
    private String month;
    private String day;

    private String year;
    private String buildDate;
    
    /*
     * Constructor
     */
    public CheckCaptureSessionData(Context context, String optionalApplicationUdid) {
        
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March is read as 2 and stored as "3"; day and year are
        // stored unpadded.
        month = (cal.get(Calendar.MONTH) + 1) + "";
        day = (cal.get(Calendar.DAY_OF_MONTH)) + "";
        year = (cal.get(Calendar.YEAR)) + "";
        
        
        this.appid = context.getPackageName();

        // date
        this.date = DATE_FORMATTER.format(cal.getTime());

        // A caller-supplied id wins; only a null one triggers DeviceIdFactory.
        this.udid = (optionalApplicationUdid==null? this.lookupOrCreateUdid(context): optionalApplicationUdid);
        this.buildDate = CheckCaptureInfo.buildDate;
        this.clientVersion = CheckCaptureInfo.clientVersion;
        this.frameworkVersion = CheckCaptureInfo.frameworkVersion;

        // Build info from the application package
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            this.version = packageInfo.versionName;
            // If the package lookup fails, version and build stay null and the error is only
            // logged.
            this.build = packageInfo.versionCode + "";
        } catch (Exception e) {
            Log.e(TAG, "Error getting build information.", e);
        }
    }

    private String lookupOrCreateUdid(Context context) {

        return new DeviceIdFactory(context).getDeviceId();
    }

    public  HashMap<String, String> getAnalyticsSessionParameters(){
        // The keys fdate, fclientid and fversion carry the framework build date, client version
        // and framework version. Any entry may be null, and the analytics setup skips those.
        HashMap<String, String> sessionMap = new HashMap<String, String>();
        sessionMap.put("year",year);
        sessionMap.put("device", device);
        sessionMap.put("systemname", systemname);
        sessionMap.put("doctype", doctype);
        sessionMap.put("day", day);
        sessionMap.put("version", version);
        sessionMap.put("appid", appid);
        sessionMap.put("month", month);
        sessionMap.put("executable", executable);
        sessionMap.put("udid", udid);
        sessionMap.put("build", build);
        sessionMap.put("systemversion", systemversion);
        sessionMap.put("date", date);
        sessionMap.put("fdate", buildDate);
        sessionMap.put("fclientid", clientVersion);
        sessionMap.put("fversion", frameworkVersion);
        return sessionMap;
    }
}

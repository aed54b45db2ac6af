/*
 * Holds public, mutable static strings describing the client build and the framework version.
 */
package com.lordevel.checkcapture;

public class CheckCaptureInfo {

    public static String clientVersion = "{{CLIENT_CODE}}";
    public static String buildDate     = "{{BUILD_DATE}}";
    public static String gaId          = "{{GA_ID}}";
    public static String frameworkVersion = "3.1.0";
}

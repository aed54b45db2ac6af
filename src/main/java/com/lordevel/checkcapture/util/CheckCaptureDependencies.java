/*
 * Hands out shared analytics and helper instances by looking up their implementation classes by
 * name and calling their static getInstance methods reflectively. Each result is cached in a
 * static field on its first success. A failed lookup leaves the field null, so the next call tries
 * again.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;

import com.lordevel.checkcapture.CheckCaptureHelperI;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CheckCaptureDependencies {

	
	 private static CheckCaptureAnalyticsI analytics;
	 private static CheckCaptureHelperI helper;
	 
	 /**
	  * Any failure during lookup, invocation or cast is printed and swallowed, and null is
	  * returned; sessionParameters matter only on the first successful call.
	  */
	 public static synchronized CheckCaptureAnalyticsI getAnalytics(Context context, HashMap<String, String> sessionParameters) {
		 if (analytics == null){
			 try {
				 
				Class<?> clazz = Class.forName("com.lordevel.checkcapture.util.CheckCaptureAnalyticsImpl");
				if(null != clazz)
				{
					Method method = clazz.getMethod("getInstance", Context.class, HashMap.class);
					if (null != method){
						analytics =  (CheckCaptureAnalyticsI) method.invoke(null, context, sessionParameters);
					}
				}	      
		     }
		      catch(Exception e){
		    	  e.printStackTrace();
		      }
		 }
		 return analytics;
		 
	 }

	 
	 public static synchronized CheckCaptureHelperI getHelper(Context context) {
		 if (helper == null){
			 try {
				Class<?> clazz = Class.forName("com.lordevel.checkcapture.util.CheckCaptureHelper");
				if(null != clazz)
				{
					Method method = clazz.getMethod("getInstance", Context.class);
					if (null != method){
						helper =  (CheckCaptureHelperI) method.invoke(null, context);
					}
				}	      
		     }
		      catch(Exception e){
		    	  e.printStackTrace();
		      }
		 }
		 return helper;
		 
	 }
	 
	 /**
	  * Uses only the cached field, so events are dropped with a warning until getAnalytics has
	  * succeeded once.
	  */
	 public static void maybeLogEventWithMetricAndDetails(CheckCaptureMetric metric, String details, Long value){
		 if (analytics != null){
			 analytics.logEventWithMetricAndDetails(metric, details, value);
		 } else {
			 Log.w("CheckCapture::Analytics", "Analytics Providers not initialized. Ignore event:" + metric);
		 }
	 }
	
}

/*
 * Sends analytics events to Google Analytics through one lazily created, process-wide instance.
 * The first getInstance call builds the instance, creates a tracker and copies the session
 * parameters onto it. Later calls return that same instance and ignore their arguments. Metrics
 * are mapped to fixed category and action strings and passed to logEvent, which fills in defaults
 * and sends an event hit while feedback is enabled. The static maybeLogEventWithMetricAndDetails
 * lets callers log without holding the instance, but drops the event with a warning until
 * getInstance has run.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class CheckCaptureAnalyticsImpl implements Serializable, CheckCaptureAnalyticsI {


	private static final long serialVersionUID = -37152857127851079L;
	
	private static final String TAG = "CheckCapture::Analytics";
	
	private static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-00000000-0";
	
	/**
	 * Starts true, so the first getInstance call always sets up the tracker; turning it off later
	 * makes logEvent skip sending.
	 */
	protected boolean feedbackEnabled = true;
	
	protected Context context = null;
	

	/**
	 * Created only in configGoogleAnalyticsAndLogProvider; logEvent touches it only while feedback
	 * is enabled.
	 */
	protected Tracker tracker;
	
	private static CheckCaptureAnalyticsImpl singleton;
	
	
	private CheckCaptureAnalyticsImpl(Context context) {
		this.context = context;
	}
	
	/**
	 * Synchronized so that concurrent first calls build just one instance; context and
	 * sessionParameters take effect only on the first call.
	 */
	public static synchronized CheckCaptureAnalyticsI getInstance(Context context, HashMap<String, String> sessionParameters){
		 if (singleton == null){
			 singleton = new CheckCaptureAnalyticsImpl(context);
			 singleton.configGoogleAnalyticsAndLogProvider(sessionParameters);
		 }
		 return singleton;
	 }
	
	
	/**
	 * Logs the specified Detailed event, if the singleton has been initialized.
	 * 
	 * @param metric the metric to log
	 * @param details the event details
	 * @param value the event value
	 */
	public static void maybeLogEventWithMetricAndDetails(CheckCaptureMetric metric, String details, Long value) {
		// Reads the static field directly, so an event sent before any getInstance call is dropped
		// rather than queued.
		if (singleton != null){
			singleton.logEventWithMetricAndDetails(metric, details, value);
		} else {
			Log.w(TAG, "Analytics Providers not initialized. Ignore event:" + metric);
		}
			
	}
	@Override
	public void logEventWithMetricAndDetails(CheckCaptureMetric metric, String details, Long value) {
		// Each metric becomes a fixed category and action, with details as the event label; for
		// example, METRIC_CAPTURE_USE with details "abc" sends Capture / capture.activity.use /
		// abc.
		switch (metric){
			case METRIC_TEST_DEVICE_SUPPORTED:
				logEvent("Support", "capture.helper.device.supported", details, value);
				break;
			case METRIC_TEST_DEVICE_UNSUPPORTED:
				logEvent("Support", "capture.helper.device.unsupported", details, value);
				break;
			case METRIC_CAPTURE_CAPTURED:
				logEvent("Capture", "capture.manager.captured", details, value);
				break;
			case METRIC_CAPTURE_REVIEW:
				logEvent("Capture", "capture.activity.review", details, value);
				break;
			case METRIC_CAPTURE_MAX_RETRY:
				logEvent("Capture", "capture.activity.maxretry", details, value);
				break;
			case METRIC_CAPTURE_USE:
				logEvent("Capture", "capture.activity.use", details, value);
				break;
			case METRIC_CAPTURE_RETAKE:
				logEvent("Capture", "capture.activity.retake", details, value);
				break;
			case METRIC_CAPTURE_CANCEL:
				logEvent("Capture", "capture.activity.cancel", details, value);
				break;
			
			// Metrics without a case here are written as a warning and not sent.
			default:
				Log.w(TAG, "Unable to map Metric to Detailed Event. Metric:" + metric);
		}
	}

	private void configGoogleAnalyticsAndLogProvider( HashMap<String, String> sessionParameters) {
		if (this.isFeedbackEnabled()){
			Log.i(TAG, "Setting up GAI...");
			GoogleAnalytics gai = GoogleAnalytics.getInstance(context);
			String gaiID = getAnalyticsId();
			if (tracker == null){
				tracker = gai.newTracker(gaiID);
			}
			// Must follow tracker creation, since each parameter is set on the tracker.
			setSessionParameters(sessionParameters);
			gai.setDryRun(false);
			
			Logger log = gai.getLogger();
			log.setLogLevel(0);

			Log.i(TAG, "Set up complete for GAI:" + gaiID);
	    }
		
	}

	public boolean isFeedbackEnabled() {
		return feedbackEnabled;
	}

	
	public void logEvent(String category, String action, String label, Long value) {
		
		// Catch null category
		if (category == null) {
			category = "default";
		}
		if (isFeedbackEnabled()) {
			// A missing value is sent as 0, so the three-argument overload always sends value 0.
			if (value == null){
				value = 0L;
			}
			tracker.send(new HitBuilders.EventBuilder().setCategory(category)
					.setAction(action).setLabel(label).setValue(value).build());
			
			Log.i(TAG, "Logging Event: " + category + "," + action + "," + label);
		} else {
			Log.i(TAG, "Not Logging Event: " + category + "," + action + "," + label);
		}

		
	}

	public void logEvent(String category, String action, String label) {
		// Delegates with a null value, which logEvent turns into 0.
		logEvent(category,  action,  label, null);
		
	}
	
	private String getAnalyticsId(){
		return GOOGLE_ANALYTICS_TRACKING_ID;
	}

	public void setFeedbackEnabled(boolean isFeedbackOK) {
		this.feedbackEnabled = isFeedbackOK;
	}
	
    private void setSessionParameters( HashMap<String, String> params) {
    	// Copies each non-null entry onto the tracker as a hit parameter; null values, such as
    	// session fields that were never filled, are skipped. params itself must not be null.
    	Set<String> keys = params.keySet();
    	for(String key: keys) {
    		   String value = params.get(key);
    		   if (value != null){
    			   tracker.set(key, value);
    		   }
    		}
    }
	
}

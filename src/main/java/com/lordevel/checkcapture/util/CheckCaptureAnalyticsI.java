/*
 * Contract for sending analytics events, either raw or mapped from a metric, and for switching
 * that sending on or off.
 */
package com.lordevel.checkcapture.util;

public interface CheckCaptureAnalyticsI {

	boolean isFeedbackEnabled();
	void logEvent(String category, String action, String label, Long value);
	void logEvent(String category, String action, String label);
	void setFeedbackEnabled(boolean isFeedbackOK);
	void logEventWithMetricAndDetails(CheckCaptureMetric metric, String action, Long value);
	

}

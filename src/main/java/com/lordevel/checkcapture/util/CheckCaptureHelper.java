/*
 * Decides whether check capture is supported on the current device, using remote configuration
 * from a Tag Manager container. The single instance's constructor pushes the framework version
 * into the data layer and starts loading the container on a background thread, which stores it in
 * a volatile field. isCheckCaptureSupported first builds session data and initializes analytics,
 * then waits a bounded time for the container. It compares Build.MODEL against the container's
 * supported and unsupported model lists and logs the outcome as a metric. Without a container, or
 * when the container's flag is off, it reports the device as supported.
 */
package com.lordevel.checkcapture.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.lordevel.checkcapture.CheckCaptureHelperI;
import com.lordevel.checkcapture.CheckCaptureInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper that loads the Tag Manager container and determines whether check capture is supported on this device.
 */

public class CheckCaptureHelper implements CheckCaptureHelperI {
	/**
	 * Shared by all instances; it runs the blocking container wait so that the constructor returns
	 * at once.
	 */
	private static final ExecutorService THREADPOOL = Executors.newCachedThreadPool();
	private static final String TAG = "CheckCapture::CheckCaptureHelper:";
	
	private static final String CHECKCAPTURE_VERSION_DATALAYER_KEY = "checkCaptureFrameworkVersion";
	
	/**
	 * Volatile because the pool thread writes it while callers of isCheckCaptureSupported read it
	 * on other threads.
	 */
	private volatile Container mContainer;
	private static final String CONTAINER_ID = "GTM-XXXXXX";
	
	private static CheckCaptureHelperI singleton;

	
	public static synchronized CheckCaptureHelperI getInstance(Context context){
		 if (singleton == null){
			 singleton = new CheckCaptureHelper(context);
		 }
		 return singleton;
	 }
	
	private CheckCaptureHelper(Context context) {
		// Submit the fetch GTM task to thread pool.
		if (mContainer == null){
			TagManager tagManager = TagManager.getInstance(context);
			
			tagManager.setVerboseLoggingEnabled(true);
			DataLayer dataLayer = tagManager.getDataLayer();
			String checkCaptureFrameworkVersion = CheckCaptureInfo.frameworkVersion;
			Log.i(TAG, "Example Check Capture Framework - Copyright: Example Corp; Version: " + checkCaptureFrameworkVersion + " Built: " + CheckCaptureInfo.buildDate);
			dataLayer.push(CHECKCAPTURE_VERSION_DATALAYER_KEY , checkCaptureFrameworkVersion);
			// The load starts here; its result is awaited only on the pool thread.
			final PendingResult<ContainerHolder> future =
					tagManager.loadContainerPreferNonDefault(CONTAINER_ID, -1);
			

			// Invoke the call asynchronously.
			Runnable task =	new Runnable(){            
				@Override
				public void run()
				{
					Log.i(TAG, "Awaiting GTM container to load...");
					// await() blocks this pool thread until the load finishes; the container is
					// then published through the volatile field.
					mContainer = future.await().getContainer();
					Log.i(TAG, "..." + "Loaded GTM container: " + dataLayer.get(CHECKCAPTURE_VERSION_DATALAYER_KEY).toString());
				}
			};
			THREADPOOL.submit(task);
		}
	}

	/**
	 * Check capture support is checked against the device and the supported/unsupported device lists.
	 */
	@Override
	public boolean isCheckCaptureSupported(Context context) {
		return isCheckCaptureSupported(context, null);
	}

	@Override
	public boolean isCheckCaptureSupported(Context context, String udid) {
		
		CheckCaptureSessionData session = new CheckCaptureSessionData(context, udid);
		// Called for its side effect: it creates the analytics singleton with this session's
		// parameters so that the metric logging below is not dropped. Later calls ignore the new
		// parameters.
		CheckCaptureDependencies.getAnalytics(context, session.getAnalyticsSessionParameters());
		
		// Block the thread, retrying a few times, if the GTM container has not been loaded
		if (mContainer == null){
			// retry-- > 0 passes for 4, 3, 2 and 1, giving four waits of two seconds, so a caller
			// can block for about eight seconds. The loop leaves early once the container arrives,
			// and an interrupt is printed and the waiting continues.
			int retry = 4;
			int delay = 2;
			while (mContainer == null && retry-- > 0){
				try {
					Log.d(TAG, "Waiting " + delay + " seconds for GTM client to connect.");
					Thread.currentThread().sleep(delay * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (mContainer != null && mContainer.getBoolean("checkCapture.isSupportedBySdk")){
			String uniqueDeviceID = mContainer.getString("device id");
			String deviceName = mContainer.getString("device name");
			Log.d(TAG, "Device: " + Build.DEVICE + "\n Manfacturer: " + Build.MANUFACTURER + "\n Model: " + Build.MODEL + "\n Product: " + Build.PRODUCT + "\n GTM Device ID:" + uniqueDeviceID + "\n GTM Device Name:" + deviceName);
			
			
			String supportedDeviceModelsCS = mContainer.getString("checkCapture.devices.supportedModels");
			// Splitting an empty string yields a one-element array holding an empty string, so
			// emptiness is recorded separately rather than read from the array length.
			boolean emptyWhiteList = supportedDeviceModelsCS.length() <= 0;
			// Entries must be separated by exactly a comma and a space; each item is matched
			// case-insensitively and must otherwise equal the model exactly.
			String[]  supportedModelsList = supportedDeviceModelsCS.split(", ");
			boolean onWhitelist =  member( Build.MODEL, supportedModelsList);
			
			String unsupportedDeviceModelsCS = mContainer.getString("checkCapture.devices.unsupportedModels");
			boolean emptyBlackList = unsupportedDeviceModelsCS.length() <= 0;
			String[]  unsupportedModelsList = unsupportedDeviceModelsCS.split(", ");
			boolean onBlacklist =  member( Build.MODEL, unsupportedModelsList);
			
			// isSupported is true if: 
			// whitelist contains current model
			// model is not on a non-empty blacklist 
			// both lists are empty
			boolean  isSupported = (onWhitelist || (! onBlacklist && ! emptyBlackList) || (emptyWhiteList && emptyBlackList));
			// For example, with an empty supported list and unsupported list "A, B", model B gives
			// false and model C gives true; with supported list "A" and an empty unsupported list,
			// model C gives false.
			String  detail = Build.MODEL;
			if (!isSupported){	
				Log.w(TAG, "Device is not supported for Check Capture: " + Build.MODEL);
				Log.i(TAG, "Check Capture Whitelist: " + supportedDeviceModelsCS);
				Log.i(TAG, "Check Capture Blacklist: " + unsupportedDeviceModelsCS);
				// Logged through the analytics singleton created earlier in this method, with the
				// model as the event label.
				CheckCaptureAnalyticsImpl.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_TEST_DEVICE_UNSUPPORTED, detail, null);
			} else {
				Log.i(TAG, "Device is supported for Check Capture: " +  Build.MODEL);
				Log.i(TAG, "Check Capture Whitelist: " + supportedDeviceModelsCS);
				Log.i(TAG, "Check Capture Blacklist: " + unsupportedDeviceModelsCS);
				CheckCaptureAnalyticsImpl.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_TEST_DEVICE_SUPPORTED, detail, null);
			}
			return isSupported;
		} else {
			Log.i(TAG, "GTM container is null, can't determine supported status; defaulting to true.");
			// Reached both when the container never loaded and when its isSupportedBySdk flag is
			// false.
			return true;
		}
	}
	
	/**
	 * Linear, case-insensitive search that returns true on the first exact match; an empty array
	 * yields false.
	 */
	private boolean member(String target, String[] list) {
		boolean result = false;
		for (String item: list ){
			if (item.compareToIgnoreCase(target) == 0){
				result = true;
				break;
			}
		}
		return result;
	}

}

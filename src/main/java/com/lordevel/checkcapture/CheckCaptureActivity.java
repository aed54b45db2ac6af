/*
 * Runs one document capture session: it reads the caller's Intent extras, feeds camera frames to a
 * CheckCaptureManager, post-processes a detected capture on a background thread, and then either
 * shows a review or saves straight away. The result is a PNG in the app's files directory,
 * returned as file URIs plus optional MICR results. Every screen change goes through changeState,
 * a nested switch on the current and requested State. Camera and worker threads reach it only by
 * posting through changeStateFromNonUI. The manager is created lazily in onCameraViewStarted, so
 * the capture settings are applied once it exists. A two-sided session saves the front, flips to
 * the back and captures again before finishing.
 */
package com.lordevel.checkcapture;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.lordevel.checkcapture.core.AndroidFileLocator;
import com.lordevel.checkcapture.core.CCJavaCameraView;
import com.lordevel.checkcapture.core.CheckCaptureManager;
import com.lordevel.checkcapture.core.Conditions;
import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.CheckCaptureAnalyticsI;
import com.lordevel.checkcapture.util.CheckCaptureDependencies;
import com.lordevel.checkcapture.util.CheckCaptureMetric;
import com.lordevel.checkcapture.util.CheckCaptureSessionData;
import com.lordevel.checkcapture.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as the OpenCV camera listener, receiving per-frame callbacks on the camera thread, and as
 * the single click listener for every button wired up in registerButtons.
 */
public class CheckCaptureActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener2, View.OnClickListener {

  private static final String TAG = "CheckCapture::Activity";

  // keys
  public static final String kResultFrontImageFileURIKey = "CheckCaptureFrontImageFileURIKey";
  public static final String kResultBackImageFileURIKey = "CheckCaptureBackImageFileURIKey";
  /**
   * The three MICR result extras are added by makeResult only when micrAnalysisEnabled is true.
   */
  public static final String kResultMicrKey = "CheckCaptureMicrKey";
  public static final String kResultMicrChecksumKey = "kResultMicrChecksumKey";
  public static final String kResultMicrConfidenceKey = "kResultMicrConfidenceKey";
  public static final String kResultFaceKey = "CheckCaptureImageFaceKey";
  public static final String kResultImageColor = "CheckCaptureImageColorKey";
  public static final String kFrontFace = "FrontFace";
  public static final String kBackFace = "BackFace";
  public static final String kColorBW = "BW";
  public static final String kColorGray = "GRAY";
  public static final String kColorColor = "COLOR";
  /**
   * Read as an int extra that defaults to 0 and is passed unchanged to the manager as its added
   * border.
   */
  public static final String kResultPercentBorder = "CheckCapturePercentBorderKey";
  public static final String kTorchKey = "CheckCaptureTorchKey";
  public static final String kTorchOn = "ON";
  public static final String kTorchOff = "OFF";
  public static final String kTorchAuto = "AUTO";
  /**
   * Only the width is supplied; extractCaptureFromInputParameters derives the height as half of
   * it, and capturedBitmap later replaces that height using the processed image's aspect ratio.
   */
  public static final String kDocumentSizeWidth = "CheckCaptureWidthKey";
  public static final String kDebugModeKey = "CheckCaptureDebugModeKey";
  public static final String kDebugModeLines = "LINES";
  public static final String kDebugModeCanny = "CANNY";
  public static final String kDebugModeDiagnostics = "DIAGNOSTICS";
  public static final String kDebugModeNone = "OFF";
  public static final String kDocumentKindKey = "CheckCaptureDocumentKindKey";
  public static final String kDocumentKindCheck = "CHECK";
  public static final String kDocumentKindCard = "CARD";
  public static final String kDocumentKindPage = "PAGE";
  public static final String kReviewImageBitmapKey = "CheckCaptureReviewImageBitmapKey";
  public static final String kTwoSidedCaptureKey = "CheckCaptureTwoSidedCaptureKey";
  public static final String kTwoSidedCaptureKeyEnabled = "ENABLED";
  public static final String kTwoSidedCaptureKeyDisabled = "DISABLED";
  private static final String kActivityName = "IPCheckCapture";
  public static final String kDeviceIdKey = "CheckCaptureDeviceIdKey";
  public static final String kAllowDeviceSupportTestKey = "CheckCaptureAllowDeviceSupportTestKey";
  public static final String kAllowAnalyticFeedbackKey = "CheckCaptureAllowAnalyticFeedbackKey";
  public static final String kAllowDeviceSupportTestEnabled = "ENABLED";
  public static final String kAllowDeviceSupportTestDisabled = "DISABLED";
  public static final String kAllowAnalyticFeedbackDisabled = "DISABLED";
  public static final String kAllowAnalyticFeedbackEnabled = "ENABLED";

  /**
   * MICR mode is on when this extra is absent or exactly equal to kMicrAnalysisEnabled, and it
   * only ever applies to checks.
   */
  public static final String kMicrAnalysisEnabled = "MicrAnalysisEnabled";
  public static final String kMicrAnalysisDisabled = "MicrAnalysisDisabled";
  public static final String kMicrAnalysisModeKey = "MicrAnalysisModeKey";
  /**
   * Duration in milliseconds of each sliding page animation used when the settings view is opened
   * or closed.
   */
  private static final long kPageSlideDuration = 250;
  /**
   * Counted by the PROCESSING to START transition. The eighth failure shows the failed-capture
   * view, and a success after seven failures forces the review screen.
   */
  private static final int kFailedCaptureThreshold = 8;

  // other consts
  private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

  // state
  private enum State {
    STATE_START,
    STATE_CAPTURE,
    STATE_PROCESSING,
    STATE_REVIEW,
    STATE_SAVE,
    STATE_CANCELLED,
    STATE_END
  }

  /**
   * Changed only inside changeState, and start() resets it to STATE_START before routing, because
   * changeState dispatches on the current value.
   */
  private State state = State.STATE_START;
  /**
   * These flags are static, so they are shared by every instance in the process: once the camera
   * permission is granted it is never checked again, and only one post-process thread runs at a
   * time.
   */
  private static boolean mLibrariesLoaded = false;
  private static boolean needsPermissionCheck = true;
  private static boolean isPostProcessing = false;

  /**
   * Non-null at start when the caller supplies review bytes, and start() then opens review instead
   * of capture. Later it holds the processed image and is the fallback source when saving.
   */
  private Bitmap imageForReview = null;
  private CheckCaptureManager.DocumentFace currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
  private String finalImageColor = kColorBW;
  private CheckCaptureManager.TorchMode torchMode = CheckCaptureManager.TorchMode.TORCH_AUTO;
  private boolean micrAnalysisEnabled = false;
  private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
  /**
   * Placeholder value; extractCaptureFromInputParameters replaces it with the requested width and
   * half that height.
   */
  private Size finalSize = new Size(1200, 800);
  private String debugMode = kDebugModeNone;
  private boolean showDiagnostics = false;
  private ViewFlipper flipper;
  /**
   * Reported as the detail value in capture metrics, reset to 1 when capture first starts and
   * incremented on each retake.
   */
  private int numTakes = 1;
  private boolean released = false; // tracks our own release() so that finalize() doesn't release a second time
  private CheckCaptureAnalyticsI analytics = null;
  private boolean twoSidedCapture = false;
  /**
   * Mirrors the preview toggle and is off by default. With it off, a capture that passes the
   * quality checks skips review and is saved directly.
   */
  private boolean wantsPreview = false;
  /**
   * Inflated once in loadAnimations and driven together by flipCapturedImage to turn the front
   * image around before the back capture.
   */
  private AnimatorSet mSetRightOut;
  private AnimatorSet mSetLeftIn;

  private boolean isSupportTestEnabled = true;

  static {
    // load native code
    if (OpenCVLoader.initDebug()) {
      mLibrariesLoaded = true;
    } else {
      Log.e(TAG, "OpenCV load failed");
    }
  }

  /**
   * Set to null by release(), which is why the methods below check it before use.
   */
  private CCJavaCameraView mCameraView;
  /**
   * Stays null until the first onCameraViewStarted, so earlier configuration calls that check it
   * for null have no effect.
   */
  private CheckCaptureManager captureManager;
  private DiagnosticsManager diagnosticsManager;

  private MediaPlayer mShutterSound;
  /**
   * Reset to 0 only when startCapture is called with restartManager true.
   */
  private int numFailedCaptures;

  /**
   * Called when the activity is first created.
   *
   * @param savedInstanceState Saved state.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Log is the project's own util.Log wrapper; this flag belongs to it.
    Log.quiet = true;
    Log.d(TAG, "onCreate() " + this);

    // Keeps the display on for the whole session, because the user holds the device still while
    // frames are analysed.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_check_capture);

    loadAnimations();
    mCameraView = (CCJavaCameraView) findViewById(R.id.check_capture_activity_surface_view);

    flipper = (ViewFlipper) this.findViewById(R.id.flipper);

    registerButtons();
    setInfoValues();

    // shutter sound
    mShutterSound = MediaPlayer.create(this, R.raw.shutter_sound);

    // Only reads configuration and decodes the optional review image here. The manager does not
    // exist yet, so these values reach it later through setupCaptureFromInputParameters.
    extractCaptureFromInputParameters(getIntent());
  }

  /**
   * Both animators are loaded once and reused; their targets are set only when the flip runs.
   */
  private void loadAnimations() {
    mSetRightOut = (AnimatorSet) AnimatorInflater.loadAnimator(this,
            R.animator.out_flip_animation);
    mSetLeftIn = (AnimatorSet) AnimatorInflater.loadAnimator(this,
            R.animator.in_flip_animation);
  }

  // Information about this build
  private void setInfoValues() {
    setViewText(R.id.buildDateViewValue, CheckCaptureInfo.buildDate);
    setViewText(R.id.clientVersionViewValue, CheckCaptureInfo.clientVersion);
    setViewText(R.id.frameworkVersionViewValue, CheckCaptureInfo.frameworkVersion);
    setViewText(R.id.buildModelViewValue, android.os.Build.MODEL);
  }

  /**
   * Skips silently when the layout has no view with the given id.
   */
  private void setViewText(int viewId, String value) {
    TextView tv = (TextView) findViewById(viewId);
    if (tv != null) {
      tv.setText(value);
    }
  }

  /**
   * Every button sends its clicks to onClick, which tells them apart by view id.
   */
  private void registerButtons() {
    ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelReviewButton);
    cancelButton.setOnClickListener(this);
    ImageButton retakeButton = (ImageButton) findViewById(R.id.retakeButton);
    retakeButton.setOnClickListener(this);
    ImageButton useButton = (ImageButton) findViewById(R.id.useButton);
    useButton.setOnClickListener(this);
    ImageButton cancelCaptureButton = (ImageButton) findViewById(R.id.cancelCaptureButton);
    cancelCaptureButton.setOnClickListener(this);
    ImageButton infoButton = (ImageButton) findViewById(R.id.infoCaptureButton);
    infoButton.setOnClickListener(this);
    ToggleButton previewButton = (ToggleButton) findViewById(R.id.previewButton);
    previewButton.setOnClickListener(this);
    // Starts the toggle in the same state as wantsPreview so the two stay in agreement.
    previewButton.setChecked(wantsPreview);
    Button settingsDoneButton = (Button) findViewById(R.id.settingsDoneButton);
    settingsDoneButton.setOnClickListener(this);
    Button failedCaptureDoneButton = (Button) findViewById(R.id.failedCaptureDoneButton);
    failedCaptureDoneButton.setOnClickListener(this);
    Button failedCaptureRetryButton = (Button) findViewById(R.id.failedCaptureRetryButton);
    failedCaptureRetryButton.setOnClickListener(this);
  }

  private void showFailedCaptureView() {
    View layout = findViewById(R.id.failedCaptureLayout);
    layout.setVisibility(View.VISIBLE);
  }

  private void hideFailedCaptureView() {
    View layout = findViewById(R.id.failedCaptureLayout);
    layout.setVisibility(View.INVISIBLE);
  }

  /**
   * Both progress bars are hidden so that a spinner left over from an earlier processing step is
   * never shown over the live preview.
   */
  private void showCaptureView() {
    Log.i(TAG, "showCaptureView()");
    showPostProcessProgressBar(false);
    showMICRProgressBar(false);
    View layout = findViewById(R.id.imageCaptureLayout);
    layout.setVisibility(View.VISIBLE);
    // if our platform might be recycling our Activity, we need to make sure
    // we don't try
    // to start processing until we've been fully set up.
    if (mCameraView != null) {
      mCameraView.enableView();
    }
  }

  private void hideCaptureView() {
    Log.i(TAG, "hideCaptureView()");
    if (mCameraView != null) {
      mCameraView.disableView();
    }
    View layout = findViewById(R.id.imageCaptureLayout);
    layout.setVisibility(View.GONE);
  }

  private void showPostProcessProgressBar(boolean show) {
    View progressBar = findViewById(R.id.progressBar1);
    progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  private void showMICRProgressBar(boolean show) {
    View progressBar = findViewById(R.id.progressBarReview);
    progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
  }

  private void hideReviewView() {
    Log.i(TAG, "hideReviewView()");
    View layout = findViewById(R.id.imageReviewLayout);
    layout.setVisibility(View.INVISIBLE);
  }

  /**
   * showMicrView controls the face quality-check views and the review controls together. The
   * quality views are updated only when there is a bitmap to show.
   */
  private void showReviewView(boolean showMicrView) {
    Log.i(TAG, "showReviewView()");
    showPostProcessProgressBar(false);
    showMICRProgressBar(false);
    View layout = findViewById(R.id.imageReviewLayout);
    layout.setVisibility(View.VISIBLE);
    if (imageForReview != null) {
      ImageView imageReview = (ImageView) findViewById(R.id.imageReview);
      imageReview.setImageBitmap(imageForReview);
      imageReview.setAlpha(1.0f);
      showQualityReviewViews(showMicrView);
    }
    layout = findViewById(R.id.imageReviewControls);
    layout.setVisibility(showMicrView ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Shows the processed image with no controls; this is used on the save path that skips review.
   */
  private void showProcessedImageView() {
    boolean showMicrView = false;
    showReviewView(showMicrView);
  }

  /**
   * With showAll true, only the quality view for the current face is shown. The back-side sample
   * is always hidden here, and flipCapturedImage later animates it in.
   */
  private void showQualityReviewViews(boolean showAll) {
    View frontQAView = findViewById(R.id.frontQualityCheckView);
    View backQAView = findViewById(R.id.backQualityCheckView);
    View backSampleView = findViewById(R.id.backsideSample);
    frontQAView.setVisibility(showAll ? (currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
    backQAView.setVisibility(showAll ? (currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
    backSampleView.setVisibility(View.INVISIBLE);
  }

  /**
   * restartManager is passed through to the manager, and only a full restart clears the
   * failed-capture count; a retry after a failed post-process uses false so the count keeps
   * growing.
   */
  private void startCapture(boolean restartManager) {
    Log.i(TAG, "startCapture()");
    if (mCameraView != null) {
      mCameraView.setCvCameraViewListener(CheckCaptureActivity.this);
      mCameraView.SetCaptureFormat(1);
      mCameraView.enableView();
    } else {
      Log.i(TAG,"startCapture: null CameraView !!!!!");
    }
    // On the first start the manager is still null and this call does nothing; onCameraViewStarted
    // applies the settings once the manager exists.
    setupCaptureFromInputParameters();
    showCaptureView();
    if (captureManager != null) {
      captureManager.startCapture(restartManager);
    }
    if (restartManager) {
      numFailedCaptures = 0;
    }
  }

  private void extractCaptureFromInputParameters(Intent intent) {
    if (intent != null) {
      String twoSidedCaptureStr = intent.getStringExtra(kTwoSidedCaptureKey);
      // Matched case-insensitively, unlike most of the string extras below, which use exact
      // equals.
      twoSidedCapture = twoSidedCaptureStr == null ? false : twoSidedCaptureStr.equalsIgnoreCase(kTwoSidedCaptureKeyEnabled);

      // extract the intent into the capture configuration.
      String faceStr = intent.getStringExtra(kResultFaceKey);
      // Any value other than a case-insensitive match of kBackFace, including a missing extra,
      // selects the front face.
      currentFace = kBackFace.equalsIgnoreCase(faceStr) ? CheckCaptureManager.DocumentFace.FACE_BACK : CheckCaptureManager.DocumentFace.FACE_FRONT;

      String colorStr = intent.getStringExtra(kResultImageColor);
      // Kept as given, and later compared with exact equals, so an unrecognised or differently
      // cased value falls back to black and white output.
      finalImageColor = colorStr == null ? finalImageColor : colorStr;

      percentBorder = intent.getIntExtra(kResultPercentBorder, 0);

      String documentkindStr = intent.getStringExtra(kDocumentKindKey);
      // An unknown or missing kind becomes a check, and so does a torch value below that matches
      // none of the three constants.
      documentKind = kDocumentKindCard.equals(documentkindStr) ? CheckCaptureManager.DocumentKind.DOC_CARD :
                     kDocumentKindCheck.equals(documentkindStr) ? CheckCaptureManager.DocumentKind.DOC_CHECK : 
                     kDocumentKindPage.equals(documentkindStr) ? CheckCaptureManager.DocumentKind.DOC_PAGE :
                     CheckCaptureManager.DocumentKind.DOC_CHECK; // default

      String torchString = intent.getStringExtra(kTorchKey);
      torchMode = kTorchOn.equals(torchString) ? CheckCaptureManager.TorchMode.TORCH_ON :
                  kTorchOff.equals(torchString) ? CheckCaptureManager.TorchMode.TORCH_OFF :
                  kTorchAuto.equals(torchString) ? CheckCaptureManager.TorchMode.TORCH_AUTO :
                  CheckCaptureManager.TorchMode.TORCH_AUTO; // default

      String micrModeStr = intent.getStringExtra(kMicrAnalysisModeKey);
      // Example: a check on the front with no mode extra gives enable true, so MICR is on. A
      // back-face capture gives false, and a card is always false. On the front of a two-sided
      // check MICR is forced on even if the caller disabled it.
      boolean enableFrontsideMicr = micrModeStr == null || kMicrAnalysisEnabled.equals(micrModeStr);
      enableFrontsideMicr = enableFrontsideMicr && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;
      boolean forceMicr = twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;
      micrAnalysisEnabled = documentKind == CheckCaptureManager.DocumentKind.DOC_CHECK ? (forceMicr || enableFrontsideMicr) : false;
      String debugModeStr = intent.getStringExtra(kDebugModeKey);
      debugMode = debugModeStr == null ? debugMode : debugModeStr;
      // Any debug value other than exactly kDebugModeNone turns on diagnostics, including a value
      // that matches no debug stage.
      showDiagnostics = !debugMode.equals(kDebugModeNone);
      // Example: color output with the default width 1200 is capped to 840, giving 840x420. Black
      // and white keeps 1200, giving 1200x600.
      int width = intent.getIntExtra(kDocumentSizeWidth, (int) finalSize.width);
      if (finalImageColor.equals(kColorColor) && width > 840) {
        width = 840;
      }
      int height = (int) (0.5 * width);
      finalSize = new Size(width, height);

      byte[] optionalSuppliedReviewImg = intent.getByteArrayExtra(kReviewImageBitmapKey);

      // decode the optionally supplied review image now
      setupImageForReview(optionalSuppliedReviewImg);

      String deviceId = intent.getStringExtra(kDeviceIdKey);
      String doSupportTestStr = intent.getStringExtra(kAllowDeviceSupportTestKey);
      String doFeedbackStr = intent.getStringExtra(kAllowAnalyticFeedbackKey);

      // Called only on the Intent path, so analytics stays null when the activity has no Intent.
      setupAnalytics(deviceId, doSupportTestStr, doFeedbackStr);

    } else {
      // hard init defaults
      currentFace = CheckCaptureManager.DocumentFace.FACE_FRONT;
      finalImageColor = kColorBW;
      torchMode = CheckCaptureManager.TorchMode.TORCH_ON;
      documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
    }
  }

  private void setupImageForReview(byte[] optionalSuppliedReviewImg) {
    // BitmapFactory returns null for bytes it cannot decode, which leaves imageForReview null, and
    // capture then starts instead of review.
    if (optionalSuppliedReviewImg != null) {
      imageForReview = BitmapFactory.decodeByteArray(optionalSuppliedReviewImg, 0,
          optionalSuppliedReviewImg.length);
    }
  }

  /**
   * A missing string enables the feature; any present value other than the exact ENABLED constant
   * disables it.
   */
  private void setupAnalytics(String deviceId, String doSupportTestStr, String doFeedbackStr) {
    CheckCaptureSessionData sessionData = new CheckCaptureSessionData(getApplicationContext(), deviceId);
    analytics = CheckCaptureDependencies.getAnalytics(getApplicationContext(), sessionData.getAnalyticsSessionParameters());
    setIsSupportTest(doSupportTestStr == null ? true : kAllowDeviceSupportTestEnabled.equals(doSupportTestStr));
    analytics.setFeedbackEnabled(doFeedbackStr == null ? true : kAllowAnalyticFeedbackEnabled.equals(doFeedbackStr));
  }

  private void setIsSupportTest(boolean isOK) {
    isSupportTestEnabled = isOK;
  }

  private void setupCaptureFromInputParameters() {
      // make sure to do this AFTER captureManager is ready or it will do nothing!
    CheckCaptureManager.OutputColor col = (finalImageColor.equals(kColorColor)) ? CheckCaptureManager.OutputColor.COLOR_COLOR :
                      (finalImageColor.equals(kColorGray)) ? CheckCaptureManager.OutputColor.COLOR_GRAY :
                                                             CheckCaptureManager.OutputColor.COLOR_BW;
    // Unrecognised debug strings map to DBG_STAGE_NONE here, even though showDiagnostics may still
    // be true for them.
    Conditions.DebugStage dbgStage = (debugMode.equals(kDebugModeCanny)) ? Conditions.DebugStage.DBG_STAGE_CANNY :
                          (debugMode.equals(kDebugModeDiagnostics)) ? Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS :
                          (debugMode.equals(kDebugModeLines)) ? Conditions.DebugStage.DBG_STAGE_LINES :
                                                            Conditions.DebugStage.DBG_STAGE_NONE;
    if (captureManager != null) {
      captureManager.setFace(currentFace);
      captureManager.setOutputColor(col);
      captureManager.setAddedBorder(percentBorder);
      captureManager.setTorchMode(torchMode);
      captureManager.setDebugStage(dbgStage);
      captureManager.setDocumentKind(documentKind);
      captureManager.setTorchMode(torchMode);
      captureManager.setMicrAnalysisMode(micrAnalysisEnabled);
    }
  }

  private void stopCapture() {
    if (captureManager != null) {
      captureManager.stopCapture();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Log.d(TAG, "onPostCreate()");
  }

  /**
   * The torch is switched off and the view disabled before the manager pauses, so the camera is
   * not left lit while the activity is in the background.
   */
  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause()");
    if (mCameraView != null) {
      mCameraView.turnOnTorch(false);
      mCameraView.disableView();
    }
    if (captureManager != null) {
      captureManager.onPause();
    }
  }

  /**
   * Camera.open() opens the first back-facing camera, or returns null when there is none. The
   * check passes only when the current focus mode is "auto" or "continuous-video". It runs only
   * after the permission dialog, not when the permission was already held.
   */
  private boolean hasCameraModes() {
    Camera camera = Camera.open();
    boolean hasFocus = camera != null &&
                       (camera.getParameters().getFocusMode().equals("auto") ||
                        camera.getParameters().getFocusMode().equals("continuous-video"));
    if (camera != null) {
      camera.release();
    }
    return hasFocus;
  }

  /**
   * Resetting to STATE_START first lets changeState use its START branch on every resume. Example:
   * resuming with a reviewed image goes back to review, and resuming without one restarts capture.
   */
  private void start() {
    if (captureManager != null) {
      captureManager.onResume();
    }
    state = State.STATE_START;
    changeState(imageForReview == null ? State.STATE_CAPTURE : State.STATE_REVIEW);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_CAMERA: {
            // If request is cancelled, the result arrays are empty.
            boolean hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (hasPermission) {
                if (!hasCameraModes()) {
                    // if camera doesn't have auto-focus, give up.
                    Toast.makeText(this, "Device not supported: missing focus capability.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    needsPermissionCheck = false;
                    this.start();
                }
            } else {
                // we can't work without this permission
                Toast.makeText(this, "Enable camera permission and try again.", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume()");

    if (!mLibrariesLoaded) {
      Toast.makeText(this, "Check Capture not supported on this device.",
          Toast.LENGTH_LONG).show();
      finish();
    } // else OpenCV is loaded, so we start the other Android stuff.
    else {
      if (needsPermissionCheck) {
          // Starts at GRANTED, so an exception from the permission check is treated as a granted
          // permission.
          int permissionsCheck = PackageManager.PERMISSION_GRANTED;
          try {
              permissionsCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
          } catch (Exception e) {
          }

          if (permissionsCheck == PackageManager.PERMISSION_GRANTED) {
              needsPermissionCheck = false;
          } else {
              // The result comes back asynchronously in onRequestPermissionsResult, which calls
              // start() itself; until then the flag stays true and the start() below is skipped.
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                  MY_PERMISSIONS_REQUEST_CAMERA);
          }
      }
      if (!needsPermissionCheck) {
          this.start();
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop()");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy()");
    // Capture is stopped before release so the manager is not working on freed resources. A
    // post-process still running uses the camera view and the manager, so it ends first.
    stopCapture();
    if (postProcessThread != null) {
      try {
        postProcessThread.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    release();
  }

  /**
   * Called when the front of a two-sided capture ends. It flips the review image out and the back
   * sample in, then restarts capture for the back once the in-animation ends.
   */
  private void flipCapturedImage() {
    View viewToFlipOut = findViewById(R.id.imageReview);
    View viewToFlipIn = findViewById(R.id.backsideSample);
    final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
    // Scaling the camera distance by screen density keeps the 3D flip's perspective the same
    // across densities; at density 2 the distance is 16000.
    viewToFlipOut.setCameraDistance(8000 * scale);
    viewToFlipIn.setCameraDistance(8000 * scale);
    mSetLeftIn.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // By now state is STATE_END. changeState's default branch just assigns the new state, so
        // moving from END to CAPTURE works without an explicit case.
        currentFace = CheckCaptureManager.DocumentFace.FACE_BACK;
        startCapture(true);
        changeStateFromNonUI(State.STATE_CAPTURE);
      };
    });
    mSetRightOut.setTarget(viewToFlipOut);
    mSetLeftIn.setTarget(viewToFlipIn);
    mSetRightOut.start();
    mSetLeftIn.start();
  }

  // our processing variables
  private Thread postProcessThread;
  /**
   * Written by the post-process thread and read on the UI thread; capturedBitmap consumes it by
   * setting it to null.
   */
  private Mat processed;
  /**
   * Stays null with checksum false and confidence 0 unless MICR analysis runs on the front.
   */
  private String micrString;
  private boolean micrChecksum;
  private double micrConfidence;
  private int percentBorder;

  @Override
  public void onCameraViewStarted(int width, int height) {
    Log.i(TAG, "onCameraViewStarted: size=" + width + "x" + height);
    // The renderer and diagnostics manager work in the scaled preview size, while the capture
    // manager gets the raw frame size.
    float scaleFactor = mCameraView.getScale();
    int scaledWidth = (int) (width * scaleFactor);
    int scaledHeight = (int) (height * scaleFactor);
    mTotalRotation = mCameraView.getCameraDisplayOrientation(90);
    // The manager is built once per activity and reused when the view restarts; its settings are
    // applied at once because earlier calls found it null.
    if (this.captureManager == null) {
      ViewParent viewToRenderOnto = mCameraView.getParent();
      CaptureViewRenderer renderer = new CaptureViewRenderer(viewToRenderOnto, scaledWidth, scaledHeight);
      FileLocatorI fileLocator = new AndroidFileLocator(getAssets());
      this.captureManager = new CheckCaptureManager(fileLocator, renderer, mCameraView, width, height, documentKind);
      this.captureManager.setShutterSound(mShutterSound);
      setupCaptureFromInputParameters();
      this.diagnosticsManager = new DiagnosticsManager(scaledWidth, scaledHeight);
    }
    assert(this.captureManager != null);
    // When the view restarts during capture, for example after a resume, the manager's capture is
    // started again.
    if (state == State.STATE_CAPTURE) {
      captureManager.startCapture(true);
    }
  }

  @Override
  public void onCameraViewStopped() {
    if (captureManager != null) {
      stopCapture();
    }
  }

  /**
   * Rotation angle in degrees for getRotationMatrix2D; 0 means frames are processed as delivered.
   */
  private int mTotalRotation = 0;
  private Mat mRotatedFrame;

  @Override
  public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
    long start = System.currentTimeMillis();
    assert (captureManager != null);
    boolean isCaptured = false;
    Mat allChannelColorFrame = inputFrame.rgba(); // this is actually RGBA with 4 channels
    // Runs on the camera thread. Only four-channel frames received in the capture state are
    // analysed; all other frames are just returned for display.
    if (state == State.STATE_CAPTURE && allChannelColorFrame.channels() == 4 && captureManager != null) {
      if (mTotalRotation != 0) {
        Size cameraFrameSize = mCameraView.getCameraFrameSize();
        // The rotation is about the frame centre and the output keeps the frame size. Example: a
        // 1280x720 frame turned 90 degrees is still 1280x720, so parts that fall outside it are
        // cut off.
        Point imageCenter = new Point(cameraFrameSize.width / 2, cameraFrameSize.height / 2);
        Mat affineTransform = Imgproc.getRotationMatrix2D(imageCenter, mTotalRotation, 1.0);
        Mat unrotatedFrame = allChannelColorFrame;
        // One rotated frame is reused; the manager clones the frame it captures.
        if (mRotatedFrame == null) {
          mRotatedFrame = new Mat();
        }
        allChannelColorFrame = mRotatedFrame;
        Imgproc.warpAffine(unrotatedFrame, allChannelColorFrame, affineTransform, cameraFrameSize);
        affineTransform.release();
      }
      isCaptured = captureManager.processFrame(allChannelColorFrame);
      if (showDiagnostics) {
        diagnosticsManager.processFrame(allChannelColorFrame);
      }
    }
    // The state change is posted, so later frames may still report a capture before it takes
    // effect. A repeated PROCESSING request then matches no case, and isPostProcessing also
    // prevents a second thread.
    if (isCaptured && state == State.STATE_CAPTURE) {
      changeStateFromNonUI(State.STATE_PROCESSING);
    }

    long end = System.currentTimeMillis();
    Log.d(TAG, "Total onCameraFrame processing time                     : " + (end - start) + " msec");
    // The returned Mat is what the camera view draws, so the preview shows the rotated frame.
    return allChannelColorFrame;
  }

  /**
   * Camera frames and the post-process thread are not on the UI thread. Posting through the camera
   * view runs changeState on the UI thread, in posting order. This needs mCameraView, which
   * release() sets to null. A change that arrives after release() is dropped.
   */
  private void changeStateFromNonUI(final State state) {
    mCameraView.post(new Runnable() {
      @Override
      public void run() {
        if (!released) {
          changeState(state);
        }
      }
    });
  }

  /**
   * Used only as the detail value for metrics.
   */
  private String currentFaceLabel() {
    return currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? "Back" : "Front";
  }

  /**
   * Pairs of current and requested state that are not listed below only assign the new state. Any
   * finishing path stops capture and then either continues to the back side or finishes.
   */
  private void changeState(State newState) {
    boolean doFinish = false;
    switch (state) {
      case STATE_START:
        switch (newState) {
          case STATE_REVIEW:
            // happens on start with a pre-existing image
            // we need to show the imageForReview
            hideCaptureView();
            showReviewView(true);
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_REVIEW, currentFaceLabel(), null);
            break;
          case STATE_CAPTURE:
            // happens on the start.  initial state is START.
            // going to capture state, start.
            numTakes = 1;
            hideFailedCaptureView();
            hideReviewView();
            startCapture(true);
            break;
          case STATE_CANCELLED:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), null);
            // cancelled
            setResult(Activity.RESULT_CANCELED);
            doFinish = true;
            break;
        }
        break;
      case STATE_CAPTURE:
        switch (newState) {
          case STATE_PROCESSING: {
            // going to processing state
            // first, show the "processing" progress wheel, on UI thread
            showPostProcessProgressBar(true);

            // then post a background thread to make sure we can exit to the UI thread quickly
            postProcessInBackground();
          }
          break;
          case STATE_CANCELLED:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
            // cancelled
            setResult(Activity.RESULT_CANCELED);
            doFinish = true;
            break;
        }
        break;
      case STATE_PROCESSING:
        switch (newState) {
          case STATE_START:
            // processing failed.  start over.
            numFailedCaptures++;
            // Example with a threshold of 8: failures 1 to 7 restart capture without clearing the
            // count, and the eighth leaves state at START with the failed-capture view shown.
            // Retry then goes START to CAPTURE, which resets the count.
            if (numFailedCaptures >= kFailedCaptureThreshold) {
              // at kFailedCaptureThreshold failures, show the failed capture view
              stopCapture();
              CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_MAX_RETRY, getDeviceModel(), (long) numTakes);
              hideCaptureView();
              showFailedCaptureView();
            } else {
              startCapture(false);
              // Rewritten so the assignment below leaves the activity in CAPTURE rather than
              // START.
              newState = State.STATE_CAPTURE;
            }
            break;
          case STATE_REVIEW:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_REVIEW, currentFaceLabel(), (long) numTakes);
            // processed is converted to a bitmap before the views change, so the review screen has
            // an image to show.
            saveCaptureMatToReviewImage();
            hideCaptureView();
            showReviewView(true);
            break;
          case STATE_SAVE:
            // processing complete and review skipped, so save the image and finish
            showMICRProgressBar(true);
            saveCaptureMatToReviewImage();
            showProcessedImageView();
            // The assignment below sets state to SAVE before this posted request runs, so it
            // arrives as a SAVE to END transition.
            changeStateFromNonUI(State.STATE_END);
            break;
          case STATE_CANCELLED:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
            // cancelled
            setResult(Activity.RESULT_CANCELED);
            doFinish = true;
            break;
        }
        break;
      case STATE_REVIEW:
        switch (newState) {
          case STATE_SAVE:
            // user clicked "Use" button
            showMICRProgressBar(true);
            changeStateFromNonUI(State.STATE_END);
            break;

          case STATE_CAPTURE:
            // user clicked "Retake" button
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_RETAKE, currentFaceLabel(), (long) numTakes);
            numTakes++;
            hideReviewView();
            startCapture(true);
            if (captureManager != null) {
              // Runs after startCapture so that the manager's reset follows its restart.
              captureManager.resetForCapture();
            }
            break;

          case STATE_CANCELLED:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
            // cancelled
            setResult(Activity.RESULT_CANCELED);
            doFinish = true;
            break;
        }
        break;

      case STATE_SAVE:
        switch (newState) {
          case STATE_END:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_USE, currentFaceLabel(), (long) numTakes);
            // Writes the processed image to the fixed file for the current face in the app's
            // private files directory. A later capture of the same face overwrites it. A file that
            // could not be written finishes the screen without a result.
            if (!this.saveCapturedImageForFace()) {
              newState = State.STATE_CANCELLED;
            }
            doFinish = true;
            break;
          case STATE_CANCELLED:
            CheckCaptureDependencies.maybeLogEventWithMetricAndDetails(CheckCaptureMetric.METRIC_CAPTURE_CANCEL, currentFaceLabel(), (long) numTakes);
            // cancelled
            setResult(Activity.RESULT_CANCELED);
            doFinish = true;
            break;
        }
        break;
      default:
        break;
    }

    // Assigned before the finish handling, so continueToBacksideCapture and later posted
    // transitions see the new state.
    state = newState;
    if (doFinish) {
      stopCapture();
      // Only the front of a two-sided session that ended normally continues to the back;
      // cancellations and single-sided sessions finish here.
      if (twoSidedCapture && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT && newState == State.STATE_END) {
        continueToBacksideCapture();
      } else {
        hideCaptureView();
        if (newState == State.STATE_END) {
          // A result Intent is set only on a normal end; cancelled paths have already set
          // RESULT_CANCELED.
          setActivityResult();
        }
        finish();
      }
    }

  }

  /**
   * The static flag stops a second thread from starting while one runs. The MICR setting is copied
   * before the thread starts, so the thread works from the value it had at that moment.
   */
  private void postProcessInBackground() {
    if (!isPostProcessing) {
      isPostProcessing = true;

      final boolean wantsMicrAnalysis = micrAnalysisEnabled;
      postProcessThread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Success and failure both finish with a posted state change, so the UI thread alone
          // updates views and state.
          if (postProcessImage()) {
            // we might do micr analysis
            if (captureManager != null && wantsMicrAnalysis && currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
              micrString = captureManager.getMicrString();
              micrChecksum = captureManager.isMicrChecksumGood();
              micrConfidence = captureManager.getMicrConfidence();
            } else if (!twoSidedCapture) {
              // The back of a two-sided capture keeps the front's MICR for the result.
              micrString = null;
              micrChecksum = false;
              micrConfidence = 0;
            }
            captureSucceeded();
          } else {
            captureFailed();
          }
          isPostProcessing = false;
        }
        });
      postProcessThread.start();
    }
  }

  /**
   * Hides the controls and quality views so that only the captured image takes part in the flip.
   */
  private void continueToBacksideCapture() {
    View layout = findViewById(R.id.imageReviewControls);
    layout.setVisibility(View.INVISIBLE);
    findViewById(R.id.frontQualityCheckView).setVisibility(View.INVISIBLE);
    findViewById(R.id.backQualityCheckView).setVisibility(View.INVISIBLE);
    flipCapturedImage();
  }

  /**
   * Moving PROCESSING to START counts as a failure and either retries or shows the failed-capture
   * view.
   */
  private void captureFailed() {
    changeStateFromNonUI(State.STATE_START);
  }

  /**
   * Runs on the post-process thread. A quality failure also returns START, so it counts toward the
   * failed-capture threshold.
   */
  private void captureSucceeded() {
    // for success, we expect the evaluation of usability on either side
    boolean focusCheckOK = true;

    boolean checkSumIsGood = micrChecksum;
    // todo: improve this criteria
    boolean suspectedMicr = micrString != null && micrString.length() > 4;
    boolean onFront = currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT;
    boolean failedFrontsideQA = onFront && !checkSumIsGood && micrAnalysisEnabled;
    // In a two-sided capture the MICR line held while on the back is the front's.
    boolean failedBacksideQA = currentFace == CheckCaptureManager.DocumentFace.FACE_BACK && suspectedMicr && !twoSidedCapture;
    boolean reviewEnabled = wantsPreview;
    boolean showReview = false, skipReview = false;

    // Played before the decision, so the shutter sounds even when the capture is then rejected and
    // retried.
    captureManager.playShutterSound();

    // happens on non-UI thread
    if (focusCheckOK) {
      // Traced: after seven failures review is forced. Otherwise a backside failure, or a
      // frontside failure whether or not review is on, falls through to START. A passing capture
      // goes to REVIEW if the preview toggle is on and to SAVE if it is off.
      if (numFailedCaptures == kFailedCaptureThreshold - 1) {
        showReview = true; // this force check to take the last capture
      } else if (!failedBacksideQA && (!failedFrontsideQA || reviewEnabled)) {
        if (!reviewEnabled && !failedFrontsideQA && !failedBacksideQA) {
          skipReview = true;
        } else if (reviewEnabled && !failedFrontsideQA && !failedBacksideQA) {
          showReview = true;
        }
      }
    }

    State nextState = showReview ? State.STATE_REVIEW : skipReview ? State.STATE_SAVE : State.STATE_START;
    changeStateFromNonUI(nextState);
  }

  /**
   * True for a single-sided session; a two-sided session counts as finished only on the back face.
   */
  private boolean allCapturesFinished() {
    return !twoSidedCapture ? true : currentFace == CheckCaptureManager.DocumentFace.FACE_BACK;
  }

  private boolean saveCapturedImageForFace() {
    URI uri = uriForFace(currentFace);
    Bitmap bitmap = capturedBitmap();
    // capturedBitmap consumes processed, so when it returns null the review bitmap is saved. If
    // both are null the compress call throws inside writeBitmapToFile, which then returns false.
    return writeBitmapToFile(bitmap != null ? bitmap : imageForReview, uri.getPath());
  }

  private void setActivityResult() {
    setResult(Activity.RESULT_OK, makeResult());
  }

  private String getDeviceModel() {
    return android.os.Build.MODEL;
  }

  @Override
  public void finish() {
    super.finish();
    Log.d(TAG, "finish()");
  }

  private Bitmap capturedBitmap() {
    // if "processed", we need to store the processed bitmap into a file we can use
    Bitmap bitmap = null;
    if (processed != null) {
      // Example: processed is 1000 wide and 400 high and the width is 1200, so the factor is 0.4,
      // and the output is 1200x480. This overwrites finalSize.height for later saves.
      double factor = (double) processed.rows() / (double) processed.cols();
      finalSize.height = finalSize.width * factor;
      Mat scaled = new Mat();
      Imgproc.resize(processed, scaled, finalSize);
      processed = null;
      // RGB_565 stores no alpha, so the saved image carries no transparency.
      bitmap = Bitmap.createBitmap(scaled.cols(), scaled.rows(), Bitmap.Config.RGB_565);
      Utils.matToBitmap(scaled, bitmap);
    } else {
      Log.d(TAG, "storeCapturedBitmap: processed is null");
    }
    return bitmap;
  }

  private boolean writeBitmapToFile(Bitmap bmp, String filename) {
    FileOutputStream out = null;
    boolean written = false;
    try {
      // Any failure while writing is printed, and false is returned.
      out = new FileOutputStream(filename);
      // PNG is lossless, so the quality argument has no effect. The result is false when
      // compression fails, and stays false when opening the file throws.
      written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return written;
  }

  /**
   * Runs on the post-process thread. The manager is given the review ImageView's current size; the
   * layout size is only logged.
   */
  private boolean postProcessImage() {
    View layout = findViewById(R.id.imageReviewLayout);
    Size imageSize = new Size(layout.getWidth(), layout.getHeight());
    Log.i(TAG,"imageReviewLayout view is " + (int) imageSize.width + " x " + (int) imageSize.height);
    ImageView imageReview = (ImageView) findViewById(R.id.imageReview);
    imageSize = new Size(imageReview.getWidth(), imageReview.getHeight());
    Log.i(TAG,"imageReview view is " + (int) imageSize.width + " x " + (int) imageSize.height);
    processed = captureManager.postProcess(imageSize);
    return processed != null;
  }

  private void saveCaptureMatToReviewImage() {
    // hang on to a copy of the current view
    if (processed != null) {
      Log.i(TAG,"processed image is " + processed.cols() + " x " + processed.rows());
      // Kept at the processed image's full resolution, unlike the file, which is scaled to
      // finalSize.
      imageForReview = Bitmap.createBitmap(processed.cols(), processed.rows(),
          Bitmap.Config.RGB_565);
      Utils.matToBitmap(processed, imageForReview);
    }
  }

  /**
   * Each click becomes a requested state; what it does depends on the current state. Example:
   * Retry on the failed-capture view runs the START to CAPTURE branch.
   */
  @Override
  public void onClick(View view) {

    if (view.getId() == R.id.cancelReviewButton) {
      changeState(State.STATE_CANCELLED);
    } else if (view.getId() == R.id.retakeButton) {
      changeState(State.STATE_CAPTURE);
    } else if (view.getId() == R.id.useButton) {
      changeState(State.STATE_SAVE);
    } else if (view.getId() == R.id.previewButton) {
      ToggleButton previewButton = (ToggleButton) view;
      wantsPreview = previewButton.isChecked();
    } else if (view.getId() == R.id.cancelCaptureButton) {
      changeState(State.STATE_CANCELLED);
    } else if (view.getId() == R.id.infoCaptureButton) {
      showSettingsView();
    } else if (view.getId() == R.id.settingsDoneButton) {
      closeSettingsView();
    } else if (view.getId() == R.id.failedCaptureDoneButton) {
      closeFailedCaptureView();
    } else if (view.getId() == R.id.failedCaptureRetryButton) {
      changeState(State.STATE_CAPTURE);
    }
  }

  /**
   * A two-sided result lists both face URIs. MICR is included when it was enabled at creation; on
   * a two-sided back it still holds the front's values, since micrAnalysisEnabled is not
   * recomputed after the flip.
   */
  private Intent makeResult() {
    Intent i = new Intent();
    i.putExtra(kResultFaceKey, currentFace == CheckCaptureManager.DocumentFace.FACE_BACK ? kBackFace : kFrontFace);
    if (twoSidedCapture) {
      i.putExtra(kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT).toString());
      i.putExtra(kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK).toString());
    } else {
      if (currentFace == CheckCaptureManager.DocumentFace.FACE_FRONT) {
        i.putExtra(kResultFrontImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_FRONT).toString());
      } else {
        i.putExtra(kResultBackImageFileURIKey, uriForFace(CheckCaptureManager.DocumentFace.FACE_BACK).toString());
      }
    }
    if (micrAnalysisEnabled) {
      i.putExtra(kResultMicrKey, micrString);
      i.putExtra(kResultMicrChecksumKey, micrChecksum);
      i.putExtra(kResultMicrConfidenceKey, micrConfidence);
    }
    return i;
  }

  /**
   * Each face always maps to the same extensionless file name in the private files directory,
   * which is why a later capture of a face replaces the earlier one.
   */
  private URI uriForFace(CheckCaptureManager.DocumentFace face) {
    File filesDir = super.getFilesDir();
    String frontPath = "FrontFaceImage", backPath = "BackFaceImage";
    String fileName = face.equals(CheckCaptureManager.DocumentFace.FACE_FRONT) ? frontPath : backPath;
    File file = new File(filesDir, fileName);
    return file.toURI();
  }

  /**
   * Moves the flipper to its next child, the settings page, sliding it in from the right;
   * closeSettingsView reverses this.
   */
  private void showSettingsView() {
    flipper.setInAnimation(inFromRightAnimation());
    flipper.setOutAnimation(outToLeftAnimation());
    flipper.showNext();
  }

  private void closeSettingsView() {
    flipper.setInAnimation(inFromLeftAnimation());
    flipper.setOutAnimation(outToRightAnimation());
    flipper.showPrevious();
  }

  /**
   * Done from the failed-capture view ends the session as a cancellation.
   */
  private void closeFailedCaptureView() {
    changeState(State.STATE_CANCELLED);
  }

  /**
   * The values are fractions of the parent's width: +1.0 starts a full width to the right and 0.0
   * ends in place, over 250 ms with an accelerating curve.
   */
  private Animation inFromRightAnimation() {
    Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f );
    inFromRight.setDuration(kPageSlideDuration);
    inFromRight.setInterpolator(new AccelerateInterpolator());
    return inFromRight;
  }
  /**
   * Slides the current page from its place to a full parent width to the left.
   */
  private Animation outToLeftAnimation() {
    Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f );
    outtoLeft.setDuration(kPageSlideDuration);
    outtoLeft.setInterpolator(new AccelerateInterpolator());
    return outtoLeft;
  }
  /**
   * Mirror of inFromRightAnimation, entering from a full width to the left.
   */
  private Animation inFromLeftAnimation() {
    Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f );
    inFromLeft.setDuration(kPageSlideDuration);
    inFromLeft.setInterpolator(new AccelerateInterpolator());
    return inFromLeft;
  }
  /**
   * Mirror of outToLeftAnimation, leaving toward the right.
   */
  private Animation outToRightAnimation() {
    Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, +1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f );
    outtoRight.setDuration(kPageSlideDuration);
    outtoRight.setInterpolator(new AccelerateInterpolator());
    return outtoRight;
  }

  /**
   * Each field is set to null before its object is released, so code that checks for null treats
   * the resource as gone.
   */
  private void release() {
    if (!released) {
      Log.d(TAG, "release()");

      if (mCameraView != null) {
        mCameraView.disableView();
        CCJavaCameraView tmp = mCameraView;
        mCameraView = null;
        tmp.release();
      }

      if (processed != null) {
        Mat tmp = processed;
        processed = null;
        tmp.release();
      }
      if (mRotatedFrame != null) {
        mRotatedFrame.release();
      }
      if (imageForReview != null) {
        imageForReview.recycle();
        imageForReview = null;
      }

      if (captureManager != null) {
        CheckCaptureManager tmp = captureManager;
        captureManager = null;
        tmp.release();
      }

      if (mShutterSound != null) {
        mShutterSound.release();
        mShutterSound = null;
      }

      flipper = null;

      // Posted transitions check this flag, so any that arrive after this point are dropped.
      released = true;

      // The flipper field has just been set to null, so the view is looked up again by id.
      unbindDrawables(findViewById(R.id.flipper));
      System.gc();
    }
  }

  /**
   * Clears each background drawable's callback so the drawable no longer refers to its view, then
   * empties every container. AdapterView is skipped because its removeAllViews throws
   * UnsupportedOperationException.
   */
  private void unbindDrawables(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      }
      ((ViewGroup) view).removeAllViews();
    }
  }

  /**
   * Backup cleanup for an instance that was never destroyed normally.
   */
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    Log.d(TAG, "finalize() " + this);
    if (!released) {
      this.release();
    }
  }

}

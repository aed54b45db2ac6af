/*
 * Drives capture of a document from a live camera stream. Each frame passes through processFrame,
 * which waits for the camera to settle and then runs the frame analyzer with this manager as the
 * event sink. The event methods pass events to the capture state machine, and its on* callbacks
 * raise or lower the level stored in the shared Conditions. Once the level reaches LEVEL_CAPTURE,
 * the frame is cloned, and postProcess later hands that clone and the detected corners to the
 * post-processor. startCapture must run before frames arrive, and release must be called when the
 * owner is done.
 */
package com.lordevel.checkcapture.core;

import android.media.MediaPlayer;
import android.net.Uri;

import com.lordevel.checkcapture.core.micr.FileLocatorI;
import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * The Check Capture manager provides an interface to just about everything you need to do
 * to extract info from an image of a check.
 */

public class CheckCaptureManager implements CaptureEventListenerI, CaptureEventsI {

  private static String TAG = "CheckCapture::Manager:";
  /**
   * Applied both to focus settling in isFocusSettleTimeReached and to the low-light window in
   * isExtendedLowLight.
   */
  private final static long kFocusSettleTimeThreshold = 2000; // msec
  /**
   * Minimum time after entering lock-init or lock before isLockHoldoffReached reports true.
   */
  private final static long kLockHoldOffThreshold = 2000; // msec
  private final static long kFocusHoldOffThreshold = 2000; // msec
  /**
   * processFrame returns false for this many frames after a reset before any analysis runs.
   */
  private static final int kSettlingFramesRequired = 30;
  /**
   * Scale factor given to the frame analyzer and to drawDocument, and used by scaleCorners to map
   * corners back; with 1 the corners are left unchanged.
   */
  private static final int kChop = 1;
  private MediaPlayer shutterSound;
  private FrameAnalyzer frameAnalyzer;
  private PostProcessor postProcessor;
  protected AutoFocusManager autoFocusManager;
  CCJavaCameraView mCameraView;
  private CaptureViewRendererI mViewRenderer;

  /**
   * Becomes STATE_ACQUIRED when a frame is captured, which blocks further captures until
   * startCapture or resetForCapture sets it back.
   */
  private State state = State.STATE_INIT;
  // The captured cameraFrame. When capture has completed, contains the selected frame.
  private Mat capturedFrame = new Mat();
  private Conditions conditions;
  private OutputColor targetColor = OutputColor.COLOR_BW;
  private int targetAddedBorder = 0;
  private int settledFrames;

  /**
   * Set by onLockInit and onLocked; starts at 0, so the lock hold-off is already met before either
   * runs.
   */
  long lockTime = 0;
  private long focusTime = 0;
  /**
   * Set when light is good, when capture starts with reset, and when the torch is considered, so
   * isExtendedLowLight measures time since the last of these.
   */
  private long timeSinceLastGoodLight;
  private boolean released = false;

  public enum TorchMode {
    TORCH_ON,
    TORCH_AUTO,
    TORCH_OFF
  };

  public enum DocumentKind {
    DOC_CHECK,
    DOC_CARD,
    DOC_PAGE
  };

  public enum OutputColor {
    COLOR_BW,
    COLOR_GRAY,
    COLOR_COLOR
  }

  public enum DocumentFace {
    FACE_FRONT,
    FACE_BACK
  };

  private enum State {
    STATE_INIT,
    STATE_ACQUIRING,
    STATE_ACQUIRED
  }

  public CheckCaptureManager(FileLocatorI fileLocator,
                             CaptureViewRendererI viewRenderer,
                             CCJavaCameraView cameraView,
                             int frameWidth,
                             int frameHeight,
                             DocumentKind documentKind) {
    Log.d(TAG, "CheckCaptureManager(" + frameWidth + " x " + frameHeight + ") " + this);
    conditions = new Conditions();
    frameAnalyzer = new FrameAnalyzer(viewRenderer, cameraView, frameWidth, frameHeight, kChop);
    postProcessor = new PostProcessor(fileLocator);
    // The state machine receives this manager, so its transitions call back into the on* methods
    // below.
    _fsm = new CaptureFSM(this);
    _fsm.enterStartState();
    autoFocusManager = new AutoFocusManager(cameraView);
    mCameraView = cameraView;

    // Default always has a tilt requirement.
    conditions.setRequireTilt(true);

    conditions.setDocumentKind(documentKind);
    CaptureViewHelper.setDocumentKind(documentKind);
    mViewRenderer = viewRenderer;
    mViewRenderer.createOverlays(conditions.getRequireTilt());
  }

  public void setDocumentKind(DocumentKind documentKind) {
    conditions.setDocumentKind(documentKind);
    // Overlays are rebuilt only when the helper reports that the kind changed.
    if (CaptureViewHelper.setDocumentKind(documentKind)) {
      mViewRenderer.createOverlays(conditions.getRequireTilt());
    }
  }

  public void setFace(DocumentFace face) {
    conditions.setIsFront(face == DocumentFace.FACE_FRONT);
  }

  public void setMicrAnalysisMode(boolean wantMicrAnalysis) {
    postProcessor.setWantsMicrAnalysis(wantMicrAnalysis);
  }

  public void onResume() {
    frameAnalyzer.onResume();
  }

  public void onPause() {
    frameAnalyzer.onPause();
  }

  /**
   * With reset, the 30-frame settling wait restarts and the level drops to LEVEL_INIT. Without it,
   * the level jumps to LEVEL_LOCK, and frames are analyzed at once if settling already finished.
   */
  public void startCapture(boolean reset) {
    state = State.STATE_ACQUIRING;
    if (reset) {
      // Reset conditions.
      settledFrames = 0;
      // Reapplies the stored torch mode to the camera before the conditions are reset.
      setTorchMode(conditions.getTorchMode());
      conditions.reset();
      timeSinceLastGoodLight = System.currentTimeMillis();
    } else {
      // We can assume the light is on -- if user has allowed the torch to be viewed.
      conditions.setLevel(Conditions.LEVEL_LOCK);
    }
    // The state machine gets Start before the analyzer starts, so the level is already set when
    // the first analyzed frame arrives.
    Start();
    frameAnalyzer.start();
  }

  public void setDebugStage(Conditions.DebugStage stage) { conditions.setDebugStage(stage); }

  /**
   * Returns true once a frame has been captured, and keeps returning true on later frames until
   * capture restarts; the first 30 frames after a reset return false without analysis or drawing.
   */
  public boolean processFrame(Mat cameraFrame) {

    // Wait until the camera has settled.
    boolean preconditionsSatisfied = analyzeSettlingTime();
    if (!preconditionsSatisfied) return false;

    // The same Mat is passed as the source and the display frame, so anything the analyzers draw
    // lands in the image the caller shows.
    frameAnalyzer.analyze(cameraFrame, cameraFrame, conditions, this);

    // Capture the frame if all conditions are met.
    boolean addedBoxesToFrame = maybeCapture(cameraFrame);

    // Attempt to draw UI "sugar" on the cameraFrame.
    CaptureViewHelper.drawDocument(conditions, cameraFrame, kChop);
    // The focus icon is drawn only from lock-init upward, after the document overlay has been
    // drawn.
    if (conditions.isAtLeastLevel(Conditions.LEVEL_LOCK_INIT)) {
      if (autoFocusManager.shouldShowFocusIcon()) {
        mCameraView.drawFocusIndicator(false, cameraFrame);
      }
    }

    return addedBoxesToFrame;
  }

  private boolean maybeCapture(Mat cameraFrame) {
    // Debug stages other than none and diagnostics block capture, so Canny or line views can run
    // without ever completing.
    boolean is_debugging = conditions.getDebugStage() != Conditions.DebugStage.DBG_STAGE_NONE
        && conditions.getDebugStage() != Conditions.DebugStage.DBG_STAGE_DIAGNOSTICS;
    boolean completed = state == State.STATE_ACQUIRED;

    // Captures once per acquisition: the first frame at LEVEL_CAPTURE or higher while not
    // debugging is kept.
    if (conditions.isAtLeastLevel(Conditions.LEVEL_CAPTURE) &&
        !is_debugging && !completed) {
      state = State.STATE_ACQUIRED;
      completed = true;
      autoFocusManager.stop();
      // The frame is cloned so capturedFrame does not share pixels with the frame the caller keeps
      // drawing on. The previous capture has been post-processed by now.
      capturedFrame.release();
      capturedFrame = cameraFrame.clone();
    }

    return completed;
  }

  /**
   * Counts the first 30 calls and returns false for each. On the 31st call the counter equals 30
   * and Settled is sent. The counter is not incremented past 30, so Settled is sent again on every
   * later frame until onInit or a reset sets it back to 0.
   */
  private boolean analyzeSettlingTime() {
    boolean preconditionsSatisfied;

    if (settledFrames < kSettlingFramesRequired) {
      settledFrames++;
      preconditionsSatisfied = false;
    } else if (settledFrames == kSettlingFramesRequired) {
      Settled();
      preconditionsSatisfied = true;
    } else {
      preconditionsSatisfied = true;
    }

    return preconditionsSatisfied;
  }


  /**
   * Intended to run after processFrame has returned true; before that, capturedFrame is the empty
   * Mat created with the manager. The corners are scaled in place in the array owned by
   * conditions.
   */
  public Mat postProcess(Size desiredSize) {
    Corner[] corners = conditions.getCorners();
    scaleCorners(corners, kChop);
    return postProcessor.processedImage(capturedFrame,
                                        corners, desiredSize, targetColor,
                                        targetAddedBorder, conditions);
  }

  /**
   * Assumes exactly four corners and multiplies their coordinates in place, so each call scales
   * them again.
   */
  private void scaleCorners(Corner[] corners, int factor) {
    for (int c = 0; c < 4; ++c) {
      corners[c].x *= factor;
      corners[c].y *= factor;
    }
  }

  /**
   * A file URI of the final image.
   * @return Always null.
   */
  public Uri finalImage() {
    return null;
  }

  /**
   * Plays the camera shutter sound once
   */
  public void playShutterSound() {
    // Skipped when no sound has been set or when it is still playing, so overlapping calls do not
    // restart it.
    if (shutterSound != null && !shutterSound.isPlaying()) {
      shutterSound.start();
    }
  }

  /**
   * Sets the sound played on capture.
   * @param mShutterSound The Media Player sound for capture.
   */
  public void setShutterSound(MediaPlayer mShutterSound) {
    shutterSound = mShutterSound;
  }

  /**
   * This method will clear and release all of its owned resources. It should be
   * CALLED as part of lifecycle methods in the using activity. We expect it to be an error if
   * we have to release the analyzer in the finalize() method.
   */
  public void release() {
    // Runs only once; each resource is checked for null and its field is cleared, so release from
    // finalize after an explicit call does nothing.
    if (!released) {
      Log.d(TAG, "release()");
      if (frameAnalyzer != null) {
        frameAnalyzer.release();
      }
      if (capturedFrame != null) {
        Mat tmp = capturedFrame;
        capturedFrame = null;
        tmp.release();
      }
      if (mViewRenderer != null) {
        mViewRenderer.release();
        mViewRenderer = null;
      }
      if (mCameraView != null) {
        CCJavaCameraView cameraView = mCameraView;
        mCameraView = null;
        cameraView.release();
      }
      if (shutterSound != null) {
        shutterSound.release();
        shutterSound = null;
      }
      if (conditions != null) {
        conditions.release();
        conditions = null;
      }
      released = true;
    }
  }

  /**
   * Resets only the acquisition state, not the level or settling count, so the next frame still at
   * LEVEL_CAPTURE is captured again.
   */
  public void resetForCapture() {
    state = State.STATE_ACQUIRING;
  }

  public void setOutputColor(OutputColor targetColor) { this.targetColor = targetColor; }

  public void setAddedBorder(int pctAddedBorder) {
    targetAddedBorder = pctAddedBorder;
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    Log.d(TAG, "finalize() " + this);
    if (!released) {
      release();
    }
  }

  @Override
  public void triggeredFocus() { autoFocusManager.start(); }

  public void onCaptureStopped() {
    mCameraView.turnOnTorch(false);
  }


  public void setTorchMode(TorchMode mode) {
    conditions.setTorchMode(mode);
    // The torch lights only for TORCH_ON; TORCH_AUTO leaves it off until maybeTurnOnTorch switches
    // it on.
    mCameraView.turnOnTorch(mode == TorchMode.TORCH_ON);
  }

  public void stopCapture() { onCaptureStopped(); }

  @Override
  public void Camera() { _fsm.Camera(); }

  @Override
  public void Contrast() {
    Log.i(TAG, "Contrast");
     _fsm.Contrast();
    }

  @Override
  public void Light() {
    Log.i(TAG, "Light");
    _fsm.Light();
  }

  @Override
  public void Lock(int numEdges) {
    Log.i(TAG, "Locked " + numEdges + " edges");
    _fsm.Lock(numEdges);
  }

  @Override
  public void LowContrast() {
    Log.i(TAG, "LowContrast");
    _fsm.LowContrast();
  }

  @Override
  public void LowLight() {
    Log.i(TAG, "LowLight");
    // With the torch already on, a low-light report is sent to the state machine as Light instead.
    if (!mCameraView.isTorchOn()) {
      _fsm.LowLight();
    } else {
      // We DO have sufficient light (the light is on).
      _fsm.Light();
    }
  }

  @Override
  public void Settled() { _fsm.Settled(); }


  @Override
  public void Start() { _fsm.Start(); }

  @Override
  public void Unstable() { }

  protected CaptureFSM _fsm;

  /**
   * Restarts the 30-frame settling count as well as dropping the level.
   */
  @Override public void onInit() { settledFrames = 0; conditions.setLevel(Conditions.LEVEL_INIT);}
  @Override public void onSettled() { conditions.setLevel(Conditions.LEVEL_SETTLED); }
  @Override public void onContrast() { conditions.setLevel(Conditions.LEVEL_CONTRAST);}
  /**
   * Also restarts the low-light timer, because light was just judged good.
   */
  @Override public void onLight() { conditions.setLevel(Conditions.LEVEL_LIGHTING);
                                    timeSinceLastGoodLight = System.currentTimeMillis(); }
  @Override public void onCamera() { conditions.setLevel(Conditions.LEVEL_CAMERA); }
  /**
   * Records when focusing began, for isFocusSettleTimeReached.
   */
  @Override public void startFocus() {
    focusTime = System.currentTimeMillis();
    autoFocusManager.start();
  }

  @Override public void onLockInit() { Log.i(TAG, "onLockInit()"); lockTime = System.currentTimeMillis(); conditions.setLevel(Conditions.LEVEL_LOCK_INIT); }
  @Override public boolean isFocussed() {
    return autoFocusManager.isFocussed();
  }

  @Override public void onLocked() { Log.i(TAG, "onLocked()"); lockTime = System.currentTimeMillis(); conditions.setLevel(Conditions.LEVEL_LOCK); }
  /**
   * Reads the stable flag twice, once for the log and once for the result.
   */
  @Override public boolean isStable() { Log.i(TAG, "isStable() -> " + conditions.isStable()); return conditions.isStable(); }
  @Override public void onCapture() { conditions.setLevel(Conditions.LEVEL_CAPTURE); }

  @Override
  public boolean isFocusHoldoffReached() {
    return true;
  }

  /**
   * For example, if lockTime was set 2500 ms ago, the delta of 2500 exceeds 2000 and this returns
   * true; at exactly 2000 it returns false.
   */
  @Override
  public boolean isLockHoldoffReached() {
    long now = System.currentTimeMillis();
    long delta = now - lockTime;
    return delta > kLockHoldOffThreshold;
  }

  /**
   * focusTime starts at 0, so this is true until startFocus first runs.
   */
  public boolean isFocusSettleTimeReached() {
    long now = System.currentTimeMillis();
    long delta = now - focusTime;
    return delta > kFocusSettleTimeThreshold;
  }

  public boolean isFocusSharp() {
    return conditions.isGoodFocus();
  }

  @Override
  public boolean isExtendedLowLight() {
    long now = System.currentTimeMillis();
    long delta = now - timeSinceLastGoodLight;
    return delta > kFocusSettleTimeThreshold;
  }

  @Override
  public void maybeTurnOnTorch() {
    // Both TORCH_ON and TORCH_AUTO switch the torch on; the timer restarts even under TORCH_OFF,
    // so the low-light window begins again.
    if (conditions.getTorchMode() != TorchMode.TORCH_OFF) {
      mCameraView.turnOnTorch(true);
    }
    timeSinceLastGoodLight = System.currentTimeMillis();
  }

  public String getMicrString() { return postProcessor.getMicrString(); }

  public double getMicrConfidence() { return postProcessor.getMicrConfidence(); }

  public boolean isMicrChecksumGood() { return postProcessor.isMicrCheckSumGood(); }
}

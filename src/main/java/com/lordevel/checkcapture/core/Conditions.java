/*
 * Holds the shared state of a capture attempt: the progress level from LEVEL_INIT to
 * LEVEL_CAPTURE, lock and edge findings, corners, focus results and thresholds, torch mode, debug
 * stage and an optional quarter-size gray frame. Levels are plain ordered ints, so isAtLeastLevel
 * is a numeric comparison. conditionChanged advances the level one step at a time or drops it just
 * below a failed condition. Focus thresholds are derived from the face and the document kind and
 * recomputed whenever either changes.
 */
package com.lordevel.checkcapture.core;

import android.annotation.SuppressLint;

import com.lordevel.checkcapture.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class Conditions {

  private static final String TAG = "CheckCapture::Conditions";

  public static final int LEVEL_INIT = 0;
  public static final int LEVEL_SETTLED = 1;
  public static final int LEVEL_CONTRAST = 2;
  public static final int LEVEL_LIGHTING = 3;
  public static final int LEVEL_CAMERA = 4;
  public static final int LEVEL_LOCK_INIT = 5;
  public static final int LEVEL_LOCK = 6;
  public static final int LEVEL_CAPTURE = 7;
  /**
   * Has the same value as LEVEL_CAPTURE, so both names pass the same level checks.
   */
  public static final int LEVEL_STABLE = 7;

  /**
   * Front and back thresholds for live focus and for post-processing; for a card each is divided
   * by 1.5, e.g. 90 becomes 60 and 12 becomes 8.
   */
  private static final double kFrontFocusThreshold = 90.0;
  private static final double kBackFocusThreshold = 40.0;
  private static final double kFrontPPFocusThreshold = 56.0;
  private static final double kBackPPFocusThreshold = 12.0;

  private static final int kNumEdges = 4;

  // What lock step have we been accumulating frames for?
  private LockAnalyzer.LockStatus lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
  // Are we achieving the desired contrast, etc?
  private int mLevel = LEVEL_INIT;
  /**
   * Torch mode defaults to TORCH_ON until the manager sets another.
   */
  private CheckCaptureManager.TorchMode mTorchMode = CheckCaptureManager.TorchMode.TORCH_ON;
  private boolean[]  edgesClose = new boolean[kNumEdges];
  private int numGoodPoints = 0;
  private int numEdgesFound = 0;
  private Corner[] corners = new Corner[kNumEdges];
  private DebugStage debugStage = DebugStage.DBG_STAGE_NONE;
  private CheckCaptureManager.DocumentKind documentKind = CheckCaptureManager.DocumentKind.DOC_CHECK;
  private int colorSourceIndex = 3;
  private double focusThreshold;
  private double postProcessingFocusThreshold;
  private boolean isGoodFocus;
  private boolean isFront = true;
  private Mat quarterGrayFrame;
  private boolean isStable;

  public enum DebugStage {
    DBG_STAGE_NONE,
    DBG_STAGE_DIAGNOSTICS,
    DBG_STAGE_CANNY,
    DBG_STAGE_LINES
  }

  public Conditions() {
    for (int ec = 0 ; ec < kNumEdges; ++ec) {
      // Placeholder corners at (-1, -1), which Corner marks as not good.
      corners[ec] = new Corner(new Point(-1.0, -1.0));
    }
    // Computes the initial thresholds; documentKind is already DOC_CHECK here, so no card scaling
    // applies.
    setIsFront(true);
  }

  public boolean isGoodFocus() { return this.isGoodFocus; }
  public void setGoodFocus(boolean goodFocus) { this.isGoodFocus = goodFocus; }



  public CheckCaptureManager.DocumentKind getDocumentKind() {
    return documentKind;
  }

  public void setDocumentKind(CheckCaptureManager.DocumentKind documentKind) {
    this.documentKind = documentKind;
    // Reapplies the current face so the thresholds pick up the card scaling or lose it.
    setIsFront(isFront);
  }

  public int getNumEdgesFound() {
    return numEdgesFound;
  }

  public void setIsStable(boolean stable) { isStable = stable;}

  public void setNumEdgesFound(int numEdgesFound) {
    this.numEdgesFound = numEdgesFound;
  }

  public int getNumGoodPoints() {
    return numGoodPoints;
  }

  public void setNumGoodPoints(int numGoodPoints) {
    this.numGoodPoints = numGoodPoints;
  }

  public boolean isAtLeastLevel(int level) { return mLevel >= level; }
  /**
   * Rises only to the next level: from 3, a satisfied 4 gives 4 but a satisfied 6 leaves 3. A
   * failure at or below the current level drops to one below it: from 3, a failed 2 gives 1, while
   * a failed 5 leaves 3.
   */
  public void conditionChanged(int condition, boolean satisfied) {
    // Downgrade or upgrade as appropriate
    int level = mLevel;
    if (satisfied) {
      if (condition == level + 1) {
        level = condition;
      } // else maintain what we had
    } else {
      if (condition <= level) {
        level = condition - 1;
      } // else maintain what we had
    }

    mLevel = level;
  }



  public int getColorSourceIndex() {
    return colorSourceIndex;
  }

  public void setColorSourceIndex(int colorSourceIndex) {
    this.colorSourceIndex = colorSourceIndex;
  }


  public LockAnalyzer.LockStatus getLockStatus() {
    return lockStatus;
  }

  public void setLockStatus(LockAnalyzer.LockStatus lockStatus) {
    this.lockStatus = lockStatus;
  }



  public int getLevel() {
    return mLevel;
  }

  public boolean isContrastOk() { return isAtLeastLevel(LEVEL_CONTRAST); }

  public void setTorchMode(CheckCaptureManager.TorchMode mode) { mTorchMode = mode; }
  public CheckCaptureManager.TorchMode getTorchMode() { return mTorchMode; }

  public boolean isStable() { return isStable; }

  public void setEdgeIsClose(int edgeIndex, boolean isClose) {
    assert(edgeIndex <= kNumEdges);
    edgesClose[edgeIndex] = isClose;
  }

  public boolean isEdgeClose(int edgeIndex) {
    assert(edgeIndex <= kNumEdges);
    return edgesClose[edgeIndex];
  }

  /**
   * Leaves the torch mode, debug stage, corners, edge flags, stable flag, document kind and face
   * as they are; the quarter frame reference is dropped here, while release() is what frees its
   * native memory.
   */
  public void reset() {
    setLevel(LEVEL_INIT);
    lockStatus = LockAnalyzer.LockStatus.LOCK_NOT_FOUND;
    numGoodPoints = 0;
    numEdgesFound = 0;
    isGoodFocus = false;
    quarterGrayFrame = null;
  }

  /**
   * Returns the stored array itself, so callers that scale or edit corners change the corners held
   * here.
   */
  public Corner[] getCorners() {
    return corners;
  }

  /**
   * Keeps the given array by reference rather than copying it.
   */
  public void setCorners(Corner[] corners) {
    this.corners = corners;
  }

  @SuppressLint("LongLogTag")
  public void setLevel(int level) {
    Log.i(TAG, "Condtion level set to " + level);
    this.mLevel = level;
  }

  public void setDebugStage(DebugStage dbgState) {
    this.debugStage = dbgState;
  }

  public DebugStage getDebugStage() { return debugStage; }

  public void setQuarterGrayFrame(Mat gray) { quarterGrayFrame = gray;}
  public Mat quarterGrayFrame() { return quarterGrayFrame; }

  private boolean requireTilt = true;

  public boolean getRequireTilt() {
    return requireTilt;
  }
  public void setRequireTilt(boolean require) { requireTilt = require; }

  public double getPostProcessingFocusThreshold() {return postProcessingFocusThreshold;}
  public double getFocusThreshold() {
    return focusThreshold;
  }

  /**
   * For a card back, focusThreshold is 40 / 1.5, about 26.7, and the post-processing threshold is
   * 12 / 1.5 = 8.
   */
  public void setIsFront(boolean front) {
    isFront = front;
    focusThreshold = isFront ? kFrontFocusThreshold : kBackFocusThreshold;
    postProcessingFocusThreshold = isFront ? kFrontPPFocusThreshold : kBackPPFocusThreshold;
    if (documentKind == CheckCaptureManager.DocumentKind.DOC_CARD) {
      //Lower thresholds for cards.
      focusThreshold /= 1.5;
      postProcessingFocusThreshold /= 1.5;
    }
  }

  public boolean isFront() {return  isFront; }


  public void release() {
    // Other classes CHECK for null, NOT released!
    // So do careful book keeping here and elsewhere on who uses/owns cameraFrame.
    if (quarterGrayFrame != null) {
      quarterGrayFrame.release();
      quarterGrayFrame = null;
    }
  }
}

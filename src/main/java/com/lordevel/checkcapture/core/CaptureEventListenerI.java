package com.lordevel.checkcapture.core;

/**
 * What CaptureFSM calls on its owner: state entry actions and transition guards.
 */
public interface CaptureEventListenerI {
    void onInit();
    void onSettled();
    void onContrast();
    void onLight();
    void onCamera();
    void startFocus();
    void onLockInit();
    boolean isFocussed();
    void onLocked();
    boolean isStable();
    void onCapture();
    boolean isFocusHoldoffReached();
    boolean isLockHoldoffReached();
    boolean isExtendedLowLight();
    void maybeTurnOnTorch();
}

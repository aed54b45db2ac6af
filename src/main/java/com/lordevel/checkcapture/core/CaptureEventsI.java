package com.lordevel.checkcapture.core;

/**
 * The events that analyzers send about a frame.
 */
public interface CaptureEventsI {
    void Camera();
    void Contrast();
    void Light();
    void Lock(int numEdges);
    void LowContrast();
    void LowLight();
    void Settled();
    void Start();
    void Unstable();
    void triggeredFocus();
}

package com.lordevel.checkcapture.core;

/**
 * Told when the camera's auto focus finishes.
 */
public interface FocusEventListener {
    void didFocus(boolean success);
    boolean isFocussed();
}

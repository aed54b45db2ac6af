/*
 * Contract for a capture screen renderer: show one guidance icon chosen from the ICON_ codes,
 * build its overlays for tilted or untilted framing, and release what it holds.
 */
package com.lordevel.checkcapture.core;

public interface CaptureViewRendererI
{
	public static final int ICON_NONE = 0;
	public static final int ICON_LIGHTING = 1;
	public static final int ICON_CONTRAST = 2;
	public static final int ICON_TILT_BACK = 3;
	public static final int ICON_TILT_FORWARD = 4;
	public static final int ICON_MOVE_CLOSER = 5;
	public static final int ICON_MOVE_BACK = 6;
	public static final int ICON_STEADY = 7;
	public static final int ICON_NOT_FOCUSSED = 8;


	public void showGuidanceIcon(int iconID);
	public void createOverlays(boolean requireTilt);
	public void release();
}

/*
 * Adds the recognised character and its match correlation score to a rectangle that gives the
 * symbol's position.
 */
package com.lordevel.checkcapture.core.micr;

import org.opencv.core.Rect;

public class MicrSymbol extends Rect {
	char symbol;
	double correlation;

	MicrSymbol(char s, Rect roi, double corr) {
		super(roi.x,roi.y,roi.width,roi.height);
		symbol = s;
		correlation = corr;
	}

	@Override
	public String toString() {
		return "(\"" + symbol + "\" " + correlation + " " + super.toString() +")";
	}

	/**
	 * @return the bounding box as a Rect
	 */
	public Rect box() {
		// Returns a new Rect, so changing it leaves this symbol unchanged.
		return new Rect(x,y,width,height);
	}

}

package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the
 * translucent polygon fill the game calls.
 */
public interface DirectGraphics {
	/**
	 * Nokia's DirectGraphics declares many more methods and constants; this one has only this
	 * fill.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}

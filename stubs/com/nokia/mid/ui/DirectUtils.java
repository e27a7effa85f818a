package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics fills
 * a polygon with an ARGB colour by blending a translucent image over the polygon's bounding box.
 */
public class DirectUtils {
	/**
	 * Gives only fillPolygon, unlike Nokia's object, which also draws images, pixels and
	 * triangles.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < n; i++) {
					minX = Math.min(minX, xs[xOff + i]);
					maxX = Math.max(maxX, xs[xOff + i]);
					minY = Math.min(minY, ys[yOff + i]);
					maxY = Math.max(maxY, ys[yOff + i]);
				}
				int w = maxX - minX, h = maxY - minY;
				if (w <= 0 || h <= 0) {
					return;
				}
				int[] pixels = new int[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						if (inside(xs, xOff, ys, yOff, n, minX + x, minY + y)) {
							pixels[y * w + x] = argb;
						}
					}
				}
				g.drawImage(Image.createRGBImage(pixels, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}

	/** Even-odd test of the pixel's top-left corner against the polygon's edges. */
	static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, int px, int py) {
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			int xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
			if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (double) (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}
}

// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: fills polygons and
// triangles with the MIDP Graphics it wraps. The alpha byte of a colour is ignored.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
		g.setColor(argb & 0xFFFFFF);
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Fans the polygon into triangles from its first point, which fills convex shapes exactly.
	 */
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		for (int i = 2; i < n; i++) {
			fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i - 1], ys[yOffset + i - 1], xs[xOffset + i], ys[yOffset + i], argb);
		}
	}
}

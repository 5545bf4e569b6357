/*
 * Integer width and height pair, zero by default, exposed as a RectF anchored at the origin.
 */
package twig.nguyen.cageitall.data;

import android.graphics.RectF;

public class Dimension {
	public int w, h;

	public Dimension(int w, int h) {
		this.w = w;
		this.h = h;
	}
	public Dimension() {
		this.w = 0;
		this.h = 0;
	}

	public RectF getRect() {
		return new RectF(0, 0, w, h);
	}
}

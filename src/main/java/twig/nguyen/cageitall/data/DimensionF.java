/*
 * Float width and height pair, zero by default, giving a RectF from the origin to (w, h).
 */
package twig.nguyen.cageitall.data;

import android.graphics.RectF;

public class DimensionF {
	public float w, h;

	public DimensionF(float w, float h) {
		this.w = w;
		this.h = h;
	}
	public DimensionF() {
		this.w = 0;
		this.h = 0;
	}

	public RectF getRect() {
		return new RectF(0, 0, w, h);
	}
}

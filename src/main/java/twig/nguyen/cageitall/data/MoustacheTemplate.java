package twig.nguyen.cageitall.data;

import android.graphics.PointF;
import android.graphics.Rect;

public class MoustacheTemplate {
	public int drawable;
	public String name;
	/** In drawable, not screen */
	public PointF center;

	public MoustacheTemplate(int drawableResId, float centerX, float centerY, String name) {
		this.drawable = drawableResId;
		this.name = name;
		this.center = new PointF(centerX, centerY);
	}

	/**
	 * Return the value of srcWidth and srcHeight scaled down, keeping the aspect ratio, so the width fits newSize
	 * 
	 * @param newSize
	 *            new viewport size
	 */
	public static Rect getScaledDimension(float srcWidth, float srcHeight, float newSize) {
		float newWidth = srcWidth, newHeight = srcHeight;
		if (srcWidth > newSize) {
			newWidth = newSize;
			newHeight = (newWidth * srcHeight) / srcWidth;
		}
		return new Rect(0, 0, (int) newWidth, (int) newHeight);
	}
}

/*
 * Stand-in for the device's drawing surface, as a Robolectric shadow of SurfaceView. Under
 * Robolectric nothing calls surfaceChanged and the holder's lockCanvas() returns null; with this
 * shadow the holder hands out a Canvas over a Bitmap (the frame) and surfaceChanged is emitted at
 * the view's size by emitSurfaceChanged.
 */
package twig.nguyen.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDrawnSurfaceView extends ShadowSurfaceView {
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** The last frame posted to the surface. */
	public Bitmap getFrame() {
		return holder.frame;
	}

	/** Emits surfaceChanged at the view's laid-out size, as the device does once it is shown. */
	public static ShadowDrawnSurfaceView emitSurfaceChanged(SurfaceView view) {
		ShadowDrawnSurfaceView shadow = Shadow.extract(view);
		shadow.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		return shadow;
	}

	static class BitmapHolder extends FakeSurfaceHolder {
		Bitmap frame;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return frame == null ? null : new Canvas(frame);
		}
	}
}

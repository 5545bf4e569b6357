/*
 * Test helper shared by the edit and result screen tests. It writes a 640x480 JPEG filled with one
 * colour, starts MoustacheActivity with its path in "inputFilename", sends surfaceChanged through
 * ShadowDrawnSurfaceView, and runs the main looper so the surface draws. recreate repeats those
 * steps after passing the saved state through a Parcel. Other helpers read the surface's private
 * overlay list and selection by reflection, click menu items, and build touch events whose time
 * rises with each call. ShadowFaceDetector makes face detection return three fixed faces.
 */
package twig.nguyen.cageitall.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import twig.nguyen.cageitall.G;
import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.data.Moustache;
import twig.nguyen.cageitall.views.MoSurfaceView;
import twig.nguyen.host.ShadowDrawnSurfaceView;

/** The edit screen started on a 640x480 photo as MainActivity starts it, its surface shown. */
class EditScreen {
	static final int PHOTO_COLOR = 0xFF203060;
	ActivityController<MoustacheActivity> controller;
	final File photo;
	MoSurfaceView surface;
	ShadowDrawnSurfaceView shadow;
	/**
	 * The event time in milliseconds; it rises by 20 per touch, while every event keeps a down
	 * time of 0.
	 */
	private long time;

	EditScreen(File folder) throws IOException {
		// The edit screen starts here without MainActivity, so G's templates are initialised
		// first.
		G.initialiseMoTemplates();
		photo = new File(folder, "photo.jpg");
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(PHOTO_COLOR);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		controller = Robolectric.buildActivity(MoustacheActivity.class,
				new Intent().putExtra("inputFilename", photo.getPath())).setup();
		showSurface();
	}

	void showSurface() {
		surface = (MoSurfaceView) controller.get().findViewById(R.id.surfaceView);
		shadow = ShadowDrawnSurfaceView.emitSurfaceChanged(surface);
		// Runs the work that surfaceChanged posted, so the frame and the overlays are ready when
		// the caller checks them.
		idle();
	}

	/** Recreates the screen as a device does, its saved state written to a Parcel and read back. */
	void recreate() {
		Bundle state = new Bundle();
		controller.pause().stop().saveInstanceState(state).destroy();
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// The parcel must be rewound before it is read; otherwise reading would begin at its end.
		parcel.setDataPosition(0);
		// Reusing the old intent keeps "inputFilename", so the new screen loads the same photo.
		controller = Robolectric.buildActivity(MoustacheActivity.class, controller.getIntent())
				.setup(Bundle.CREATOR.createFromParcel(parcel));
		showSurface();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Moustache> moustaches() {
		// Returns the surface's own list, which therefore reflects later additions and removals;
		// after recreate it belongs to the old surface and has to be read again.
		return ReflectionHelpers.getField(surface, "moustaches");
	}

	Moustache selected() {
		return ReflectionHelpers.getField(surface, "selectedMo");
	}

	void menu(int id) {
		shadowOf(controller.get()).clickMenuItem(id);
		idle();
	}

	/** Dispatches a touch event to the surface with one pointer per (x, y) pair. */
	void touch(int action, float... xy) {
		// An odd trailing value is ignored, since each pointer takes an x and a y.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointers get the ids 0, 1, and so on in argument order, so a second pair becomes
			// pointer 1.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		time += 20;
		// Arguments after coords: meta state 0, button state 0, x and y precision 1, device 0,
		// edge flags 0, the touchscreen source, and flags 0.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** Reports the faces in FACES (midpoint x, y and eyes distance on the scaled photo). */
	@Implements(FaceDetector.class)
	public static class ShadowFaceDetector {
		/**
		 * The midpoints are listed right, left, middle, so the tests can check that overlays come
		 * out sorted left to right.
		 */
		static final float[][] FACES = { { 260, 120, 20 }, { 60, 120, 20 }, { 160, 120, 20 } };

		@Implementation
		protected int fft_detect(Bitmap bitmap) {
			return FACES.length;
		}

		@Implementation
		protected void fft_get_face(FaceDetector.Face face, int i) {
			ReflectionHelpers.setField(face, "mMidPointX", FACES[i][0]);
			ReflectionHelpers.setField(face, "mMidPointY", FACES[i][1]);
			ReflectionHelpers.setField(face, "mEyesDist", FACES[i][2]);
			ReflectionHelpers.setField(face, "mConfidence", 0.9f);
		}
	}
}

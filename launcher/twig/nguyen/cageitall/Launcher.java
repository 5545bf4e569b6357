/*
 * Runs the app under Robolectric against a local update server that answers from stubs/data, then
 * starts MainActivity with a launcher intent or an ACTION_SEND of the photo. After each screen has
 * had time for its background and looper work, show prints the visible texts, the latest toast and
 * any new dialog, and writes a PNG that combines the window, the surface frame and the dialog. If
 * MainActivity started MoustacheActivity, that screen is built from the same intent, its surface
 * is sent surfaceChanged, and it is shown the same way. The shownDialog field carries over between
 * the two show calls.
 */
package twig.nguyen.cageitall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twig.nguyen.cageitall.activities.MoustacheActivity;
import twig.nguyen.cageitall.views.MoSurfaceView;
import twig.nguyen.host.ShadowDrawnSurfaceView;
import twig.nguyen.host.UpdateServer;

/**
 * Starts the app under Robolectric as the device would: MainActivity from the launcher, or, with
 * -Dphoto=PATH, from an ACTION_SEND of that file. It prints what the screen shows and saves PNGs of
 * it under target/. Run: mvn -q test -Dtest=Launcher [-Dphoto=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowDrawnSurfaceView.class)
public class Launcher {
	/**
	 * Keeps the last dialog that was printed and drawn, because ShadowAlertDialog keeps returning
	 * the newest dialog; without it, a dialog from the main screen would be drawn again onto the
	 * edit screen.
	 */
	private AlertDialog shownDialog;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server is connected to the HTTP client from Utils before any activity starts, so
		// that the update check run at startup reaches it.
		UpdateServer server = new UpdateServer(new File("stubs/data"));
		server.connect(Utils.getHttpClient(app));

		// An empty default means no photo was given, and the launcher intent is kept.
		String photo = System.getProperty("photo", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (!photo.isEmpty()) {
			// The path is made absolute so that the file URI holds a full path, whatever directory
			// the run starts in.
			intent = new Intent(Intent.ACTION_SEND).setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photo).getAbsoluteFile()));
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Gives the update check and any posted work time to finish before the screen is captured.
		runBackground();
		show("main", main);

		// This consumes the intent that MainActivity started; a missing intent, or one for any
		// other activity, ends the run after the main screen.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().equals(MoustacheActivity.class.getName())) {
			Activity edit = Robolectric.buildActivity(MoustacheActivity.class, next).setup().get();
			if (edit.isFinishing()) {
				// A screen that closes itself as it starts is never shown, so its surface never comes.
				System.out.println("== MoustacheActivity closed; toast: " + ShadowToast.getTextOfLatestToast());
			} else {
				MoSurfaceView surface = (MoSurfaceView) edit.findViewById(R.id.surfaceView);
				// The returned shadow holds the frame that the surface drew into; this surface has
				// no picture until surfaceChanged arrives.
				ShadowDrawnSurfaceView shadow = ShadowDrawnSurfaceView.emitSurfaceChanged(surface);
				runBackground();
				show("edit", edit);
				// The surface frame is also saved by itself, apart from the composed screen.
				save(shadow.getFrame(), "edit-surface");
			}
		}
		server.stop();
	}

	/** Lets the main looper and the app's background work (the update check) run for a while. */
	private static void runBackground() throws InterruptedException {
		// Thirty rounds of an idle looper and a 100 ms sleep allow about three seconds for work on
		// other threads, and each idle runs whatever that work has posted.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Captures in a fixed order: the window first, then the surface frame over the view's place,
	 * then the newest unseen dialog centred on top; the file is target/screen-NAME.png.
	 */
	private void show(String name, Activity activity) throws IOException {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		// The toast count covers every toast shown so far in the run, so the edit screen can print
		// the same toast that the main screen printed.
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		// Only the edit screen has this view; on the main screen the lookup returns null and no
		// frame is drawn.
		View surface = activity.findViewById(R.id.surfaceView);
		if (surface != null) {
			// A device composes the surface's frame into the screen where the view stands.
			int[] at = new int[2];
			surface.getLocationInWindow(at);
			canvas.drawBitmap(((ShadowDrawnSurfaceView) Shadow.extract(surface)).getFrame(), at[0], at[1], null);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
			shownDialog = dialog;
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
			View dialogDecor = dialog.getWindow().getDecorView();
			printTexts(dialogDecor);
			// Centres the dialog. For example, a 480x800 window and a 400x300 dialog give a shift
			// of (40, 250).
			canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
			dialogDecor.draw(canvas);
		}
		save(screen, name);
	}

	private static void printTexts(View view) {
		// Both INVISIBLE and GONE stop the walk, so no text under a hidden parent is printed.
		if (view.getVisibility() != View.VISIBLE) return;
		// Buttons are TextViews too, so their labels are printed; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void save(Bitmap bitmap, String name) throws IOException {
		// The target folder must already exist, since FileOutputStream does not create missing
		// directories.
		File file = new File("target", "screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}

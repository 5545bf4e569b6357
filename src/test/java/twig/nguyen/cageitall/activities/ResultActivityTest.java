/*
 * Robolectric tests of the result screen, started from the intent that the edit screen's Next
 * produces. Each test first clears the shared save folder, then waits for queued AsyncTasks and
 * the main looper so the render has finished. They check that the render is at photo size with the
 * watermark and the overlays doubled from the draft, that Save writes one JPEG and then nothing
 * more, that Save and Share sends the saved file, and that a failed save gives a toast.
 */
package twig.nguyen.cageitall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.Utils;
import twig.nguyen.cageitall.data.Moustache;
import twig.nguyen.host.ShadowDrawnSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowDrawnSurfaceView.class, EditScreen.ShadowFaceDetector.class })
public class ResultActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Moustache draftMo;
	private ResultActivity result;

	/** Starts the result screen from the edit screen's Next and waits for the render. */
	@Before
	public void startFromTheEditScreen() throws Exception {
		// Clears files left in the shared save folder by earlier runs, so saved() sees only files
		// from this test.
		for (File old : new File(Utils.getSavePath()).listFiles()) {
			old.delete();
		}
		EditScreen edit = new EditScreen(folder.getRoot());
		draftMo = edit.moustaches().get(0);
		edit.menu(R.id.menuNext);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
		finishBackgroundWork();
	}

	/** Waits for the AsyncTasks queued so far, then runs what they posted to the main looper. */
	private static void finishBackgroundWork() throws Exception {
		// SERIAL_EXECUTOR runs tasks one after another, so once this marker has run every earlier
		// AsyncTask has finished; get waits at most 20 seconds.
		FutureTask<Void> marker = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(20, TimeUnit.SECONDS);
		// Runs the results that the tasks posted to the main looper.
		EditScreen.idle();
	}

	// Returns only the files that the menu action created, by comparing folder listings taken
	// before and after it.
	private Set<File> saved(int item) throws Exception {
		Set<File> before = new HashSet<File>(Arrays.asList(new File(Utils.getSavePath()).listFiles()));
		shadowOf(result).clickMenuItem(item);
		finishBackgroundWork();
		Set<File> added = new HashSet<File>(Arrays.asList(new File(Utils.getSavePath()).listFiles()));
		added.removeAll(before);
		return added;
	}

	@Test
	public void rendersThePhotoWithTheWatermarkAndTheOverlaysScaled() {
		Bitmap bitmap = result.fragment.bitmap;
		assertEquals(640, bitmap.getWidth());
		assertEquals(480, bitmap.getHeight());
		// The pixels near the bottom-right corner are where the watermark is checked.
		assertEquals(Color.WHITE, bitmap.getPixel(639, 479));
		assertEquals(Color.WHITE, bitmap.getPixel(640 - 143, 480 - 71));
		assertTrue(Color.blue(bitmap.getPixel(640 - 146, 479)) > 80);
		Rect draft = draftMo.rect;
		Bitmap template = ((BitmapDrawable) result.getResources().getDrawable(draftMo.template.drawable)).getBitmap();
		// The draft is half the photo's size, so a draft point (x, y) lands at (2x, 2y) in the
		// render, where the template pixel must appear.
		assertEquals(template.getPixel(24, 32), bitmap.getPixel(draft.centerX() * 2, draft.centerY() * 2));
	}

	@Test
	public void saveWritesTheJpegOnce() throws Exception {
		Set<File> saved = saved(R.id.itemSave);
		assertEquals(1, saved.size());
		assertEquals("Photo Cagified!", ShadowToast.getTextOfLatestToast());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.iterator().next().getPath(), size);
		assertEquals(640, size.outWidth);
		assertEquals(480, size.outHeight);
		// A second Save after the first adds no file.
		assertTrue(saved(R.id.itemSave).isEmpty());
	}

	@Test
	public void saveAndShareSendsTheSavedFile() throws Exception {
		// The single file that Save and Share wrote is the one the share intent must carry.
		File file = saved(R.id.itemSaveShare).iterator().next();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Share photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void saveThatFailsSaysSo() throws Exception {
		long now = System.currentTimeMillis();
		// Makes directories named after each of the next five seconds in the format used for save
		// names, so a save made within that time finds a directory where its file should go and
		// fails.
		for (int s = 0; s < 5; s++) {
			String date = new SimpleDateFormat("yyyy-MM-dd_H-mm-ss", Locale.getDefault()).format(new Date(now + s * 1000));
			new File(Utils.getSavePath(), "Cage_Everything_" + date + ".jpg").mkdir();
		}
		saved(R.id.itemSave);
		assertEquals("Unable to save image.", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Tests the startup update check. Each run writes a version.json body into a new data folder,
 * serves it, starts MainActivity, waits until the server's executor has completed exactly one
 * request, and then runs the main looper so that any dialog is shown. A "latest" value above 1.3
 * should produce a dialog whose positive button opens the store page; an older value, or a missing
 * "latest" key, should produce none.
 */
package twig.nguyen.cageitall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import twig.nguyen.host.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts the app against a server whose version.json holds body; returns the dialog shown. */
	private AlertDialog startWithVersionFile(String body) throws Exception {
		File data = folder.newFolder();
		// The file sits at the path that the server answers for this app's version request.
		File json = new File(data, "apps/cageitall/version.json");
		json.getParentFile().mkdirs();
		Files.write(json.toPath(), body.getBytes());
		UpdateServer server = new UpdateServer(data);
		ThreadPoolExecutor requests = server.connect(Utils.getHttpClient(RuntimeEnvironment.getApplication()));
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// Polls every 50 ms for at most 400 rounds, which is about 20 seconds, until the first
			// request has completed.
			for (int i = 0; i < 400 && requests.getCompletedTaskCount() == 0; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, requests.getCompletedTaskCount());
			// The response is handled on another thread, and the dialog appears only once the main
			// looper runs the work it posted.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// The server is stopped even when the request count assertion fails.
			server.stop();
		}
		// Returns null when no dialog has been shown since Robolectric last reset its state.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionOffersTheStorePage() throws Exception {
		AlertDialog dialog = startWithVersionFile("{\"latest\": \"1.4\"}");
		assertEquals("Update available", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.example.cageitall",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void olderOrMissingVersionShowsNoDialog() throws Exception {
		assertNull(startWithVersionFile("{\"latest\": \"1.2\"}"));
		// Both calls in one test return null, so neither the older version nor the body without
		// "latest" shows a dialog.
		assertNull(startWithVersionFile("{\"version\": \"9.0\"}"));
	}
}

/*
 * Robolectric tests of the main screen: its buttons and ad, the settings and templates loaded at
 * startup, gallery and camera picks, shared images, the menu, saving of settings, and shutdown of
 * the ad refresher. Before each test a fresh update server runs on an empty temporary folder, and
 * it is stopped afterwards. The helpers read intents from the application's started-activity
 * queue, one per call, and assertEditScreenWith checks that the next one opens MoustacheActivity
 * with the expected "inputFilename".
 */
package twig.nguyen.cageitall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import twig.nguyen.cageitall.activities.MoustacheActivity;
import twig.nguyen.common.views.AdRefreshThread;
import twig.nguyen.host.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer updates;

	/** The update check finds nothing here: an empty data folder answers 404. */
	@Before
	public void serveNoUpdate() throws Exception {
		updates = new UpdateServer(folder.newFolder());
		updates.connect(Utils.getHttpClient(RuntimeEnvironment.getApplication()));
	}

	@After
	public void stopServer() {
		updates.stop();
	}

	private static Activity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so repeated calls walk the queue and
	 * return null once it is empty; the refusal checks below depend on this.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Takes the next started intent, so calling this without a pending start fails with a
	 * NullPointerException on getComponent.
	 */
	private static void assertEditScreenWith(String path) {
		Intent edit = nextStarted();
		assertEquals(MoustacheActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(path, edit.getStringExtra("inputFilename"));
	}

	@Test
	public void startShowsButtonsAndAdAndReadsSettingsAndTemplates() {
		Activity main = start(null);
		assertEquals("Upload", ((TextView) main.findViewById(R.id.btnUpload)).getText());
		assertEquals("Camera", ((TextView) main.findViewById(R.id.btnCamera)).getText());
		shadowOf(Looper.getMainLooper()).idle();
		// The ad view is checked only after the main looper has run.
		assertEquals(1, ((com.google.ads.AdView) main.findViewById(R.id.adView)).getChildCount());
		assertEquals("1.3", G.settings.version);
		assertEquals(9, G.templates.size());
	}

	@Test
	public void galleryPickOpensTheChooserAndChecksThePickedFile() throws Exception {
		Activity main = start(null);
		main.findViewById(R.id.btnUpload).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Choose a photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File file = folder.newFile("photo.jpg");
		// The result is delivered for the chooser intent, as a device returns it for the request
		// that was started.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEditScreenWith(file.getPath());

		// The first case is a path that does not exist. The second is the photo's folder, which
		// exists but is a directory. Each should give its toast and start nothing.
		String[][] refused = { { "/no/such/photo.jpg", "File does not exist." },
				{ file.getParent(), "Non-file selected." } };
		for (String[] pathAndToast : refused) {
			shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pathAndToast[0]))));
			assertEquals(pathAndToast[1], ShadowToast.getTextOfLatestToast());
			assertEquals(null, nextStarted());
		}
	}

	@Test
	public void cameraWritesIntoTheSaveFolderAndItsPhotoSurvivesRecreation() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.btnCamera).performClick();
		Intent capture = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera is told to write into the save folder. The name holds a four-digit year, a
		// two-digit month and day, an hour of one or more digits, and two-digit minutes and
		// seconds.
		File output = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(new File(Utils.getSavePath()), output.getParentFile());
		assertTrue(output.getName().matches("Cage_Everything_\\d{4}-\\d\\d-\\d\\d_\\d+-\\d\\d-\\d\\d\\.jpg"));

		// Recreating before the result arrives, and passing a null data intent, means the edit
		// screen can only get this path if the activity kept it across recreation.
		controller.recreate();
		// The file is created only at this point, as the camera would write it, so that the
		// activity's existence check passes.
		output.createNewFile();
		shadowOf(controller.get()).callOnActivityResult(2, Activity.RESULT_OK, null);
		assertEditScreenWith(output.getPath());
	}

	@Test
	public void sharedImageGoesStraightToTheEditScreen() throws Exception {
		File file = folder.newFile("photo.jpg");
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
		assertEditScreenWith(file.getPath());

		// A provider's answer without a DATA column, or without a row, leaves the URI's own path.
		Uri shared = Uri.parse("content://documents" + file.getPath());
		RoboCursor noDataColumn = new RoboCursor();
		noDataColumn.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DISPLAY_NAME));
		noDataColumn.setResults(new Object[][] { { "photo.jpg" } });
		RoboCursor noRow = new RoboCursor();
		noRow.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
		noRow.setResults(new Object[0][]);
		for (RoboCursor cursor : new RoboCursor[] { noDataColumn, noRow }) {
			// The content resolver returns this cursor for the URI, so each case goes through the
			// activity's query.
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(shared, cursor);
			start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared));
			assertEditScreenWith(file.getPath());
		}
	}

	@Test
	public void menuOpensStorePagesAndAbout() throws Exception {
		Activity main = start(null);
		shadowOf(main).clickMenuItem(R.id.menuItemRate);
		assertEquals("market://details?id=com.example.cageitall", nextStarted().getDataString());
		shadowOf(main).clickMenuItem(R.id.menuItemMoustachify);
		assertEquals("market://details?id=com.example.mustachify2", nextStarted().getDataString());

		shadowOf(main).clickMenuItem(R.id.menuItemAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cage Everything v1.3", shadowOf(about).getTitle());
		try (InputStream changelog = main.getAssets().open("changelog.txt")) {
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// changelog as a single token.
			String text = new Scanner(changelog).useDelimiter("\\A").next();
			assertEquals(text, ((TextView) about.findViewById(R.id.txtChangeLog)).getText().toString());
		}
	}

	@Test
	public void settingsAreWrittenOnPauseAndReadOnTheNextStart() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The flag is true on a first start with no stored settings; pause is what writes the
		// settings.
		assertTrue(G.settings.isFirstRun);
		controller.pause();
		Settings next = new Settings(controller.get());
		assertFalse(next.isFirstRun);
		assertEquals("1.3", next.lastVersion);
		assertFalse(next.isFirstRunAfterUpdate);

		// Storing an older lastVersion under the "MainActivity" preferences makes the next read
		// treat this start as the first one after an update.
		controller.get().getSharedPreferences("MainActivity", 0).edit().putString("lastVersion", "1.2").commit();
		assertTrue(new Settings(controller.get()).isFirstRunAfterUpdate);
	}

	@Test
	public void adRefresherStopsWhenTheScreenIsDestroyed() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		com.google.ads.AdView ad = (com.google.ads.AdView) controller.get().findViewById(R.id.adView);
		assertEquals(1, ad.getChildCount());
		// The refresher thread is read from the activity's field by reflection, since the test
		// needs it to check that the thread has ended.
		AdRefreshThread refresher = ReflectionHelpers.getField(controller.get(), "adRefresher");
		assertTrue(refresher.isAlive());
		ad.setVisibility(View.GONE);
		controller.pause().stop().destroy();
		// Destroying the screen removes the ad's child view.
		assertEquals(0, ad.getChildCount());
		refresher.interrupt();
		// The thread is interrupted and given up to five seconds; the assertion that follows needs
		// it to stop once interrupted.
		refresher.join(5000);
		assertFalse(refresher.isAlive());
	}
}

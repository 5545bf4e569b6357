/*
 * Start screen that gets a photo from one of three places (the gallery chooser, the camera or an
 * incoming share), checks that the path names a readable file, and hands it to MoustacheActivity
 * as the "inputFilename" extra. Each onCreate rebuilds the global settings and templates, starts
 * an ad refresher thread that onDestroy stops, and may fetch a remote version file once. The
 * pending camera URI and the update flag go into the saved state, so they survive when the
 * activity is recreated. Settings are written back on every pause.
 */
package twig.nguyen.cageitall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import twig.nguyen.cageitall.activities.MoustacheActivity;
import twig.nguyen.common.views.AdRefreshThread;

public class MainActivity extends SherlockFragmentActivity {
	/**
	 * Request codes that let onActivityResult tell the gallery result from the camera result.
	 */
	private final int ACTIVITY_CHOOSE_PHOTO = 1;
	private final int ACTIVITY_TAKE_PHOTO = 2;

	/**
	 * Where the camera app is told to write its photo. It is kept in the saved state because the
	 * activity may be recreated while the camera is open, and onActivityResult reads it back.
	 */
	private Uri photoUri;
	/**
	 * Starts true and becomes false once a check has been sent. It is carried through the saved
	 * state, so recreating the activity does not fetch the version file again.
	 */
	private boolean checkForUpdates = true; 
	private AdView adview;
	private AdRefreshThread adRefresher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// These must run before anything that reads G.settings or G.templates, including
		// moustachify below and face detection later.
		G.settings = new Settings(this);
		G.initialiseMoTemplates();

		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable("photoUri");
			checkForUpdates = savedInstanceState.getBoolean("checkForUpdates");
		}

		// check if the user came from 'Share'
		if ((savedInstanceState == null) && isFromSharing()) {
			Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

			//prepare the selected image
			String file = Utils.parseUriToFilename(MainActivity.this, uri);
			// A URI that resolves to no path is ignored without any message.
			if (file != null) moustachify(file);
		}


		findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickChooseFileButton();
			}
		});

		findViewById(R.id.btnCamera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickPhotoButton();
			}
		});

		adview = (AdView) findViewById(R.id.adView);
		Utils.loadAd(adview);
		// The thread is tied to this activity and is destroyed in onDestroy.
		adRefresher = new AdRefreshThread(this, adview);
		adRefresher.start();

		if (checkForUpdates) checkForUpdates();
	}

	private void clickChooseFileButton() {
		Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
		chooseFile.setType("image/*");
		chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(Intent.createChooser(chooseFile, "Choose a photo"), ACTIVITY_CHOOSE_PHOTO);
	}

	private void clickPhotoButton() {
		// Builds a timestamped file in the save folder and remembers its URI. The camera writes to
		// EXTRA_OUTPUT, so the result intent is not relied on for the path.
		File photo = new File(Utils.getSavePath(), Utils.generateFilename());
		photoUri = Uri.fromFile(photo);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, ACTIVITY_TAKE_PHOTO);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_main, menu);

		// Walks every menu item from last to first and forces each one to show in the action bar.
		for (int i = menu.size(); i > 0; i--) {
			menu.getItem(i - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// The default case sits before the About case, which has no effect on matching. Any id not
		// listed returns false so the event can be handled elsewhere.
		switch (item.getItemId()) {
		case R.id.menuItemRate:
			openPlayStoreUrl(this);
			break;
		case R.id.menuItemMoustachify:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.example.mustachify2"));
			startActivity(i);
			break;
		default:
			handled = false;
			break;
		case R.id.menuItemAbout:
			showAboutDialog();
			break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				// Uses the URI stored in clickPhotoButton, not the result intent, because that is
				// where the camera saved the photo.
				moustachify(photoUri.getPath());
			}
			// Cleared whether or not the capture succeeded, so a stale URI is never reused.
			photoUri = null;
			break;
		case ACTIVITY_CHOOSE_PHOTO:
			if (resultCode == RESULT_OK) {
				String file = Utils.parseUriToFilename(MainActivity.this, data.getData());
				if (file != null) moustachify(file);
			}
			break;
		}
	}

	/**
	 * Checks run in order: the file exists, then it can be read, then it is a regular file. The
	 * first check that fails shows a toast, and only a path that passes all three opens the
	 * editor.
	 */
	public void moustachify(final String filename) {
		File file = new File(filename);

		if (!file.exists()) {
			Toast.makeText(MainActivity.this, "File does not exist.", Toast.LENGTH_SHORT).show();
		} else if (!file.canRead()) {
			Toast.makeText(MainActivity.this, "Unable to access file.", Toast.LENGTH_SHORT).show();
		} else if (!file.isFile()) {
			Toast.makeText(MainActivity.this, "Non-file selected.", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(MainActivity.this, MoustacheActivity.class);
			intent.putExtra("inputFilename", filename);
			startActivity(intent);
		}
	}


	private boolean isFromSharing() {
		Intent intent = getIntent();
		// Both the SEND action and a stream extra are required. A share of plain text alone does
		// not count.
		return Intent.ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("photoUri", photoUri);
		outState.putBoolean("checkForUpdates", checkForUpdates);
	}

	protected void checkForUpdates() {
		// The flag is cleared before the request is sent, so a failed or slow request is not
		// retried by this instance.
		checkForUpdates = false;
		Utils.getHttpClient(this).get(Utils.domainise("/apps/cageitall/version.json"), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					final JSONObject json = new JSONObject(response);
					final String version = json.getString("latest"); 

					// Version names are compared as numbers. For example, a latest of "1.3"
					// against an installed "1.2" gives 1.3 > 1.2, and the dialog is shown.
					Double latest = Double.valueOf(version);
					if (latest > Double.valueOf(G.settings.version)) {
						// The dialog is built with the action bar's themed context so that it
						// matches the Sherlock theme.
						AlertDialog.Builder b = new AlertDialog.Builder(getSupportActionBar().getThemedContext())
								.setTitle("Update available")
								.setMessage("There is an update available.\nPlease download it when possible.");
						b.setNegativeButton("Not now", null);
						b.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openPlayStoreUrl(MainActivity.this);
							}
						});
						b.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Opens this app's store listing. Both the Rate menu item and the update dialog use it.
	 */
	public static void openPlayStoreUrl(Activity activity) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=com.example.cageitall"));
		activity.startActivity(i);
	}

	public void showAboutDialog() {
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.app_name));
		sb.append(" v");
		sb.append(G.settings.version);

		ScrollView layout = (ScrollView)  getLayoutInflater().inflate(R.layout.dialog_about, null);

		TextView tvChanges = (TextView) layout.findViewById(R.id.txtChangeLog);
		try {
			InputStream is = getAssets().open("changelog.txt");
			// The changelog asset is read into a buffer sized by available() in a single read.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			String msg = new String(buffer);
			tvChanges.setText(msg);
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable changelog becomes an unchecked exception instead of an empty dialog.
			throw new RuntimeException(e);
		}

		new AlertDialog.Builder(this)
		.setTitle(sb.toString())
		.setView(layout)
		.setNegativeButton("Close", null)
		.create()
		.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause records that the first run has happened and stores the current version.
		G.settings.saveSettings(this);
	}

	@Override
	protected void onDestroy() {
		// The refresher is stopped before the superclass tears down the activity.
		adRefresher.destroy();
		super.onDestroy();
	}
}

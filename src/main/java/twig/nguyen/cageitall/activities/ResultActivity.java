/*
 * Shows the finished image and lets the user save it, or save and share it. onCreate makes sure a
 * ResultImageFragment is attached, then hands it the intent extras, which starts its rendering.
 * The fragment's public bitmap stays null until rendering ends, so the save items do nothing
 * before then. savedFilename records the file already written and survives recreation through the
 * instance-state bundle, so later saves reuse that file instead of writing a new one. An ad
 * refresher runs from onCreate until onDestroy.
 */
package twig.nguyen.cageitall.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import java.io.File;

import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.Utils;
import twig.nguyen.cageitall.activities.fragments.ResultImageFragment;
import twig.nguyen.common.views.AdRefreshThread;

public class ResultActivity extends SherlockFragmentActivity {

    private AdView adview;
    private AdRefreshThread adRefresher;

    protected ResultImageFragment fragment;
    /**
     * Null until the first successful save; after that it names the file under
     * Utils.getSavePath().
     */
    protected String savedFilename;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_result);

        FragmentManager fm = getSupportFragmentManager();
        fragment = (ResultImageFragment) fm.findFragmentById(R.id.fragmentResultImage);
        if (fragment == null) {
            fragment = new ResultImageFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragmentResultImage, fragment);
            ft.commit();
            // Attached now, before setInformation starts the renderer that reads its resources.
            fm.executePendingTransactions();
        }
        // Runs on every onCreate, so a retained fragment found after recreation is given the
        // extras again and renders again.
        fragment.setInformation(this.getIntent().getExtras());

        // Restores the filename so a save made before rotation is not repeated.
        if (savedInstanceState != null) {
            savedFilename = savedInstanceState.getString("savedFilename");
        }

        adview = (AdView) findViewById(R.id.adView);
        Utils.loadAd(adview);
        adRefresher = new AdRefreshThread(this, adview);
        adRefresher.start();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored when nothing was saved yet, and getString then returns null, which keeps
        // the "not saved" state.
        outState.putString("savedFilename", savedFilename);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getSupportMenuInflater().inflate(R.menu.menu_result, menu);
        for (int i = menu.size(); i > 0; i--) {
            menu.getItem(i - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.itemSave:
            case R.id.itemSaveShare:
                // Both items share one path. A null bitmap means rendering has not finished, and
                // the tap is ignored without a message.
                if (fragment.bitmap != null) {
                    saveBitmapToFile(item.getItemId());
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    private void saveBitmapToFile(final int itemId) {
        final Toast toast = Toast.makeText(this, "Saving ...", Toast.LENGTH_SHORT);
        toast.show();

        // Fixed on the UI thread before the task starts, so doInBackground and onPostExecute use
        // the same name.
        final String filename = (savedFilename == null) ? Utils.generateFilename() : savedFilename;

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // When a file already exists, nothing is written and success is reported, so Save
                // and Share can share the existing file.
                return (savedFilename != null) ? true : Utils.saveBitmapToFile(fragment.bitmap, filename);
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    toast.setText("Unable to save image.");
                    toast.show();
                } else {
                    // Only the first success records the name and shows the success toast; later
                    // Save taps show only "Saving ...".
                    if (savedFilename == null) {
                        // Save successful!

                        // Keep track of filename saved so we don't save again
                        savedFilename = filename;

                        toast.setText("Photo Cagified!");
                        toast.show();
                    }
                    if (itemId == R.id.itemSaveShare) {
                        // Share option
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        // The URI is built from the same save path and filename that
                        // Utils.saveBitmapToFile was given.
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Utils.getSavePath(), filename)));
                        startActivity(Intent.createChooser(intent, "Share photo"));
                    }
                }
            }
        }.execute();
    }


    @Override
    protected void onDestroy() {
        // Stops ad refreshing before the activity is torn down.
        adRefresher.destroy();
        super.onDestroy();
    }

}

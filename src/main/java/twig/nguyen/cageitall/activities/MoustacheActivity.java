/*
 * Runs the moustache-editing screen. On create it makes sure a SurfaceViewFragment sits in the
 * fragmentSurfaceView container, and it starts an ad refresher that onDestroy stops. Up-navigation
 * finishes the activity. "Change type" reads the surface's selected template id: -1 shows a toast,
 * and any other id opens MoTemplateDialogFragment. The dialog calls doPositiveClick back with the
 * chosen template, which is then set on the surface view. Every other menu id is handed to the
 * fragment by id.
 */
package twig.nguyen.cageitall.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.Utils;
import twig.nguyen.cageitall.activities.fragments.MoTemplateDialogFragment;
import twig.nguyen.cageitall.activities.fragments.SurfaceViewFragment;
import twig.nguyen.cageitall.data.MoustacheTemplate;
import twig.nguyen.cageitall.views.MoSurfaceView;
import twig.nguyen.common.views.AdRefreshThread;

public class MoustacheActivity extends SherlockFragmentActivity implements MoTemplateDialogFragment.MoTemplateDialogResponses
{
    private AdView adview;
    private AdRefreshThread adRefresher;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_moustachify);
        
        FragmentManager fm = getSupportFragmentManager();
        SurfaceViewFragment fragment = (SurfaceViewFragment)fm.findFragmentById(R.id.fragmentSurfaceView);
        // Only adds a fragment when none is in the container, so a fragment the manager restored
        // after recreation is not joined by a duplicate.
        if (fragment == null)
        {
            SurfaceViewFragment newFragment = new SurfaceViewFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragmentSurfaceView, newFragment);
            ft.commit();
        }
        
        adview = (AdView)findViewById(R.id.adView);
        Utils.loadAd(adview);
        // The refresher keeps this activity and the ad view, and onDestroy must destroy it.
        adRefresher = new AdRefreshThread(this, adview);
        adRefresher.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getSupportMenuInflater().inflate(R.menu.menu_moustachify, menu);
        // Walks the items from last to first and marks each one to show in the action bar at all
        // times, so no item ends up in the overflow menu.
        for (int i = menu.size(); i > 0; i--)
        {
            menu.getItem(i-1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menuItemChangeType:
                FragmentManager fm = getSupportFragmentManager();
                SurfaceViewFragment fragment = (SurfaceViewFragment)fm.findFragmentById(R.id.fragmentSurfaceView);
                MoSurfaceView surface = fragment.getSurfaceView();
                
                int templateID = surface.getSelectedMoTemplate();
                // -1 is the surface's answer when nothing is selected, so there is no template to
                // change.
                if (templateID == -1)
                {
                    Toast.makeText(this, "Please select a face to change.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The current id goes to the dialog so it can pre-check that template's cell.
                    DialogFragment newFragment = MoTemplateDialogFragment.newInstance(templateID);
                    newFragment.show(getSupportFragmentManager(), "dialog");
                }
                break;
            default:
                // Reuses the variable declared in the earlier case; it must be assigned here
                // because that case's initializer does not run on this path. The fragment's result
                // becomes this method's return value.
                fragment = (SurfaceViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentSurfaceView);
                ret = fragment.onOptionsItemSelected(id);
                break;
        }
        return ret;
    }
    
    @Override
    protected void onDestroy()
    {
        // Stops the refresher while the activity and its views still exist.
        adRefresher.destroy();
        super.onDestroy();
    }

    @Override
    public void doPositiveClick(MoustacheTemplate template)
    {
        // Called by the dialog after a grid tap; the template goes to the fragment's live surface
        // view.
        SurfaceViewFragment fragment = (SurfaceViewFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentSurfaceView);
        MoSurfaceView view = fragment.getSurfaceView();
        view.setSelectedMoTemplate(template);
    }
}

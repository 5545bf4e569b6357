package twig.nguyen.cageitall.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.views.MoSurfaceView;

/**
 * Holds the editing surface. The photo named by the activity's "inputFilename" extra is handed to
 * the surface before its first surfaceChanged; after a recreation the saved moustaches follow.
 */
public class SurfaceViewFragment extends SherlockFragment
{
    private MoSurfaceView surfaceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_surfaceview, container, false);
        surfaceView = (MoSurfaceView) view.findViewById(R.id.surfaceView);
        surfaceView.setFilename(getActivity().getIntent().getStringExtra("inputFilename"));
        if (savedInstanceState != null)
        {
            surfaceView.restoreState(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        surfaceView.saveState(outState);
    }

    public MoSurfaceView getSurfaceView()
    {
        return surfaceView;
    }

    public boolean onOptionsItemSelected(int id)
    {
        return surfaceView.onOptionsItemSelected(id);
    }
}

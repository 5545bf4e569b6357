package twig.nguyen.common.views;

import android.app.Activity;

import com.google.ads.AdView;

import twig.nguyen.cageitall.Utils;

/**
 * 
 * A {@link Thread} that refresh the {@link AdView} every
 * 5 minute (300000 ms)
 * 
 *
 */
public class AdRefreshThread extends Thread {
	
	protected volatile Activity activity;
	protected volatile AdView adView;
	
	public AdRefreshThread(Activity activity, AdView adView) {
		super();
		this.activity = activity;
		this.adView = adView;
	}
	
	/*
	 * Refresh the ad every 5 minute
	 */
	@Override
	public void run() {
		// Runs until destroy() nulls adView; an interrupt only ends the sleep early, so another
		// refresh follows.
		while(adView != null) {
			refreshAd();
			
			try {
				// sleep for 5 minute
				sleep(1000 * 60 * 5);
			} catch (InterruptedException ex) {
			}
		}
	}
	
	private void refreshAd() {
		// Read once: destroy() on the UI thread may clear the field at any point.
		Activity activity = this.activity;
		if(adView != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Rechecked because destroy() may clear the field after this task was posted.
					if(adView != null) {
						synchronized(adView) {
							Utils.loadAd(adView);
						}
					}
				}
			});
		}
	}	
	
	public void destroy() {
		if(adView == null) {
			return;
		}
		synchronized(adView) {
			if(adView != null) {
				adView.removeAllViews();
				adView.destroy();
			}
			adView = null;
			activity = null;
		}
	}

}

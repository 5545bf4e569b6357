/*
 * Holds the installed version name together with first-run and post-update flags kept in the
 * "MainActivity" preferences. loadSettings works out the flags from stored values, and
 * saveSettings records that the first run is over and stores the current version, so the next load
 * after an upgrade sees the two versions differ.
 */
package twig.nguyen.cageitall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public class Settings {
	public String version;
	
	public String lastVersion;
	public boolean isFirstRun;
	public boolean isFirstRunAfterUpdate;
	
	public Settings(Context context) {
		try {
			// If the lookup fails, version stays null.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		loadSettings(context);
	}

	public void loadSettings(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("MainActivity", 0);
		// When nothing has been saved yet, "1.0" is used.
		lastVersion = settings.getString("lastVersion", "1.0");
		isFirstRun = settings.getBoolean("isFirstRun", true);
		// For example, with a stored "1.0", an installed "1.1" and isFirstRun false, this gives
		// true. A brand-new install gives false.
		isFirstRunAfterUpdate = (isFirstRun==false) && (!lastVersion.equals(version));
	}

	public void saveSettings(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("MainActivity", 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		if (isFirstRun) {
			editor.putBoolean("isFirstRun", false);
		}
		
		if (!lastVersion.equals(version)) {
			editor.putString("lastVersion", version);
		}
		
		editor.commit();
	}
}

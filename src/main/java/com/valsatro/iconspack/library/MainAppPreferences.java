/*
 * Stores a first-run flag in a private SharedPreferences file named after this package. isFirstRun
 * reads true until setFirstRun writes false, which MainApp does before it shows the help dialog.
 */
package com.valsatro.iconspack.library;

import android.content.Context;
import android.content.SharedPreferences;

public class MainAppPreferences {

	// Preferences
	public static final String PREFERENCES_NAME = MainAppPreferences.class.getPackage().getName() + ".PREFERENCES";
	private static final String PREF_KEY_IS_FIRST_RUN = "is_first_run";
	
	public static boolean isFirstRun(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_FIRST_RUN, true);
	}
	
	public static void setFirstRun(Context context, boolean firstRun) {
		SharedPreferences.Editor prefEditor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		prefEditor.putBoolean(PREF_KEY_IS_FIRST_RUN, firstRun);
		// commit writes synchronously, so the flag is saved before this method returns.
		prefEditor.commit();
	}
	
}

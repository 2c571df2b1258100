package com.valsatro.iconspack.library;

import android.app.Application;

import com.valsatro.lib.utils.FlurryUtils;

public class LibraryApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The flurry key is taken from strings.xml
		FlurryUtils.FLURRY_API_KEY = getString(R.string.flurry_api_key);
	}

}

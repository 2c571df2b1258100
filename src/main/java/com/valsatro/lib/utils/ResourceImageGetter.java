package com.valsatro.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Image getter for Html.fromHtml() method. Using this class, you can specify resource image
 * id in a form: <img src="*image id*">. Example: <img src="file_plain">
 * 
 */
public class ResourceImageGetter implements Html.ImageGetter {
    private Context mContext;
    private Resources mResources;

    public ResourceImageGetter(Context context) {
        mContext = context;
        mResources = mContext.getResources();
    }

    @Override
    public Drawable getDrawable(String source) {
    	// Looks the name up as a drawable in this app's own package, so src must be a resource
    	// name without extension, not a path or URL.
    	int resId = mResources.getIdentifier(source, "drawable", mContext.getPackageName());
    	Drawable drawable = null;
    	// Any failure, including an unknown name, leaves drawable null; Html then shows its
    	// default placeholder instead of failing the whole text.
    	try {
    		drawable = mResources.getDrawable(resId);
    		// Html.fromHtml draws nothing for a drawable with empty bounds, so the intrinsic size
    		// is set here.
    		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    	} catch (Exception e) {}
        return drawable;
    }
}

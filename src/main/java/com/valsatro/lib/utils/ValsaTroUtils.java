/*
 * Drives an in-app ad dialog fed by a remote server. startGetAdTaskIfNeeded throttles a background
 * GetAdAsyncTask that fetches the available ad and records when and how each fetch ended.
 * showDADialogIfNeeded later reads the stored ad and, depending on its shown status, urgent flag
 * and time since last display, calls showDADialog, which records the display. State lives in one
 * preferences file plus the mutable statics MARKET_CODE, IS_P, IS_TABLET and SHOW_AD_EVERY_MS.
 */
package com.valsatro.lib.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class ValsaTroUtils {
	
	public static final String TAG = "DAUtils";
	
	public static final boolean MODE_DEBUG = false;
	/**
	 * showDADialogIfNeeded passes MODE_RELEASE as setMdpiDensityToBitmap, so with MODE_DEBUG false
	 * the stored ad image is drawn as medium density.
	 */
	public static final boolean MODE_RELEASE = !MODE_DEBUG;
	public static final boolean USE_LOCAL_SERVER = MODE_DEBUG;
	
	// Preference keys
	public static final String PREF_KEY_AD_SHOWN_STATUS_PREFIX = "shown_";
	public static final String PREF_KEY_LAST_SHOWN_AD_TIME = "lst";
	public static final String PREF_KEY_LAST_GET_AD_TIME = "lgt";
	public static final String PREF_KEY_LAST_GET_AD_STATUS = "lgs";
	public static final String PREF_KEY_CURRENT_AD = "ad";
	public static final String PREF_KEY_CURRENT_AD_ID = "adId";
	public static final String PREF_KEY_CURRENT_AD_URGENT = "urgent";
	
	/**
	 * Derived from this class's package, giving "com.valsatro.lib.utils.ad.prefs"; every getter
	 * and setter here opens this one private file.
	 */
	public static final String PREFERENCES_NAME = ValsaTroUtils.class.getPackage().getName() + ".ad.prefs";
	public static final boolean LOG_DEBUG = MODE_DEBUG;
	
	public static final int GET_STATUS_FAILED = 0;
	public static final int GET_STATUS_SUCCESS = 1;
	/**
	 * After a successful fetch the next one waits 4 days (345,600,000 ms), after a failed one only
	 * 1 day (86,400,000 ms).
	 */
	public static final long CHECK_FOR_AD_EVERY_MS = daysToMs(4);
	public static final long CHECK_FOR_AD_FAILED_EVERY_MS = daysToMs(1);
	/**
	 * Not final, so the minimum gap between two non-urgent displays, 6 days by default, can be
	 * changed at runtime.
	 */
	public static long SHOW_AD_EVERY_MS = daysToMs(6);
	
	/**
	 * The system property "valsatro.ad.url" overrides the base; the derived URLs are fixed at
	 * class initialisation, so setting the property later has no effect.
	 */
	public static final String URL_BASE = System.getProperty("valsatro.ad.url", "http://www.app-ads.example/api/");
	
	public static final String URL_GET_AD = URL_BASE + "get_app_ad.php";
	public static final String URL_GET_IMG = URL_BASE + "ad_img/";

	public static final String REQ_APP_PKG_NAME = "p";
	public static final String REQ_APP_VERSION_NUMBER = "vn";
	public static final String REQ_APP_VERSION_NAME = "v";
	public static final String REQ_APP_IS_TABLET = "t";
	public static final String REQ_APP_IS_P = "pt";
	public static final String REQ_APP_MARKET = "m";
	public static final String REQ_APP_ID = "id";
	
	/**
	 * Read at request time by getHttpGetParams and the one-argument Market overloads, so set them
	 * before fetching or launching.
	 */
	public static String MARKET_CODE = Market.GOOGLE; // default to GOOGLE
	public static boolean IS_P = false; // default to false
	public static boolean IS_TABLET = false; // default to false
	
	/**
	 * Logs each clicked URLSpan link and, when the click failed, shows the error toast and
	 * fallback page. A non-URL span is not logged, but a failure on it still triggers the fallback
	 * with a null URL.
	 */
	private static CustomLinkMovementMethod.OnLinkClickedListener onLinkClickedListener = new CustomLinkMovementMethod.OnLinkClickedListener() {
		
		@Override
		public void onLinkClicked(TextView textView, ClickableSpan clickableSpan, boolean errorOccured) {
			String urlClicked = null;
			if (clickableSpan instanceof URLSpan) {
				urlClicked = ((URLSpan)clickableSpan).getURL();
			}
			
			if (urlClicked != null) {
				FlurryUtils.logLinkClicked(urlClicked);				
			}
			
			if (errorOccured && (textView != null)) {
				Context context = textView.getContext();
				ValsaTroUtils.showErrorToastAndStartDefaultActivity(context, urlClicked);
			}
		}
	};
	
	static {
		CustomLinkMovementMethod.setOnLinkClickedListener(onLinkClickedListener);
	}
	
	public static long daysToMs (long days) {
		// Starting with 24L keeps the product in long arithmetic, e.g. daysToMs(6) = 24 × 6 × 60 ×
		// 60 × 1000 = 518,400,000 ms with no int overflow.
		return 24L * days * 60L * 60L * 1000L;
	}
		
	public static void showErrorToastAndStartDefaultActivity(Context context, String errorUrl) {
		// inform user that activity cannot be started
    	Toast.makeText(context, "Unable to start Activity..", Toast.LENGTH_SHORT).show();

    	// A failure to open the fallback page is dropped; the failing URL is still logged with an
    	// "ERR:" prefix when known.
    	try {
    		// backup plan, at least bring user to the homepage
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-ads.example")));    			
    	} catch (Exception ex) {
    		// ignore
    	}
    	
    	if (errorUrl != null) {
    		FlurryUtils.logLinkClicked("ERR:" + errorUrl);    			
    	}
	}
	
	public static boolean isCurrentAdUrgent(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	return prefs.getBoolean(PREF_KEY_CURRENT_AD_URGENT, false);    		    	    	
	}

    public static void saveCurrentAdUrgent(Context context, boolean isUrgent) {
		// store current ad urgent info into preferences
    	SharedPreferences.Editor prefEditor = 
    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	
		prefEditor.putBoolean(PREF_KEY_CURRENT_AD_URGENT, isUrgent);
		prefEditor.commit();
	}

	public static int getCurrentAdId(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// AppAd.INVALID_ID when no ad has been saved, which makes showDADialogIfNeeded do nothing.
    	return prefs.getInt(PREF_KEY_CURRENT_AD_ID, AppAd.INVALID_ID);    		    	
	}
	
    public static void saveLST(Context context, long time) {
		// store time into preferences
    	SharedPreferences.Editor prefEditor = 
    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	
		prefEditor.putLong(PREF_KEY_LAST_SHOWN_AD_TIME, time);
		prefEditor.commit();
	}
    
	public static long getLST(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// 0 when never shown, so the first non-urgent check sees a huge gap and shows the dialog.
    	return prefs.getLong(PREF_KEY_LAST_SHOWN_AD_TIME, 0L);
	}
    
	public static void saveLGT(Context context, long time) {
		// store time into preferences
    	SharedPreferences.Editor prefEditor = 
    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	
		prefEditor.putLong(PREF_KEY_LAST_GET_AD_TIME, time);
		prefEditor.commit();
	}

	public static long getLGT(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// 0 when never fetched, so the first startGetAdTaskIfNeeded call starts a fetch unless one
    	// is running.
    	return prefs.getLong(PREF_KEY_LAST_GET_AD_TIME, 0L);
	}
    
	public static void saveLGS(Context context, int status) {
		// store status into preferences
    	SharedPreferences.Editor prefEditor = 
    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	
		prefEditor.putInt(PREF_KEY_LAST_GET_AD_STATUS, status);
		prefEditor.commit();
	}

	public static int getLGS(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// A missing status reads as failed, selecting the shorter 1-day interval.
    	return prefs.getInt(PREF_KEY_LAST_GET_AD_STATUS, GET_STATUS_FAILED);
	}
    
	public static void saveCurrentAd(Context context, AppAd appAd) {
		String jsonStr = appAd.toJSON();
		// Nothing is written when the ad cannot be serialised, leaving the previous ad, id and
		// urgent flag in place.
		if (jsonStr != null) {
			// store current ad info into preferences
	    	SharedPreferences.Editor prefEditor = 
	    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
	    	
			prefEditor.putInt(PREF_KEY_CURRENT_AD_ID, appAd.getId());
			prefEditor.putString(PREF_KEY_CURRENT_AD, jsonStr);
			prefEditor.putBoolean(PREF_KEY_CURRENT_AD_URGENT, appAd.isUrgent());
			
			// remember also to store ad.bitmap to disk
			appAd.saveAdImgToDisk(context);
			
			// The commit follows the image write, so if saving the image throws, the preferences
			// keep the previous ad.
			prefEditor.commit();
		}
	}
    
	public static AppAd getCurrentAd(Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	String jsonStr = prefs.getString(PREF_KEY_CURRENT_AD, null);
    	AppAd appAd = null;
    	
    	// Returns null when no JSON is stored; otherwise the disk image, as loadAdImgFromDisk
    	// returns it, is handed to createFromJSON.
    	if (jsonStr != null) {
	    	Bitmap bitmap = AppAd.loadAdImgFromDisk(context);    		
	    	appAd = AppAd.createFromJSON(jsonStr, bitmap);
    	}
       	
    	return appAd;
	}
       
	public static void saveAdShownStatus(Context context, int adId, int status) {
		// store status of adId into preferences
    	SharedPreferences.Editor prefEditor = 
    		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    	
		// One key per ad, e.g. ad 12 uses "shown_12", so statuses of earlier ads stay stored after
		// a new ad replaces them.
		prefEditor.putInt(PREF_KEY_AD_SHOWN_STATUS_PREFIX + adId, status);
		prefEditor.commit();
	}
	
	public static int getAdShownStatus(Context context, int adId) {
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	return prefs.getInt(PREF_KEY_AD_SHOWN_STATUS_PREFIX + adId, AppAd.STATUS_NEVER_SHOWN);
	}
    
	/**
	 * Shows nothing without a valid current id or when the ad is marked don't-show-again; an ad
	 * shown once before gets the extra button. An urgent ad is shown at once and its flag cleared
	 * in the background, so the next call falls back to timing; otherwise the ad is shown only
	 * when more than SHOW_AD_EVERY_MS has passed since LST, e.g. 7 days against the 6-day default.
	 */
	public static void showDADialogIfNeeded(Context context) {
		int currentAdId = getCurrentAdId(context);
		if (currentAdId != AppAd.INVALID_ID) {
			boolean showDontShowAgainButton = false;
			int adStatus = getAdShownStatus(context, currentAdId);
			if (adStatus == AppAd.STATUS_DONT_SHOW_AGAIN) {
				return; // do not show again
			} else if (adStatus == AppAd.STATUS_SHOWN) {
				// already shown once
				showDontShowAgainButton = true;
			}
			
			Calendar cal = Calendar.getInstance();
	    	long timeNowMs = cal.getTimeInMillis();		
	    	boolean showAdDialog = false;
	    	if (isCurrentAdUrgent(context)) {
	    		showAdDialog = true;
	    		
	    		// reset urgent (make into an async task)
	    		new AsyncTask<Void, Void, Void>() {
	    		    @Override
					protected Void doInBackground(Void... params) {
	    				saveCurrentAdUrgent(context, false);
	    		    	return null;
	    			}
	    		}.execute();
	    	} else {
	        	long lst = getLST(context);
	        	if ((timeNowMs - lst) > SHOW_AD_EVERY_MS) {
	        		showAdDialog = true;
	        	}       		
	    	}
	    	
	    	if (showAdDialog) {
	    		// When getCurrentAd yields null nothing is shown, even though the id is valid.
	    		AppAd appAd = ValsaTroUtils.getCurrentAd(context);
	    		if (appAd != null) {	    			
	    			ValsaTroUtils.showDADialog(context, appAd, MODE_RELEASE, showDontShowAgainButton);
	    		}
	    	}
		}
	}
    
	// Show dialog
	public static void showDADialog(final Context context, 
    		                                final AppAd appAd, 
    		                                final boolean setMdpiDensityToBitmap,
    		                                final boolean showDontShowAgainButton) {
		// remember that the ad has been shown (in an async task)
		new AsyncTask<Void, Void, Void>() {
		    // Runs off the main thread while the dialog is built; marking the ad shown is what
		    // later adds the don't-show-again button, and the saved LST restarts the
		    // SHOW_AD_EVERY_MS wait.
		    @Override
			protected Void doInBackground(Void... params) {
		    	
		    	// indicate that ad has been shown once
		    	if (appAd.getId() != AppAd.INVALID_ID) {
		    		saveAdShownStatus(context, appAd.getId(), AppAd.STATUS_SHOWN);    			    			
		    	}

	    		// remember LST
	    		Calendar cal = Calendar.getInstance();
	        	long timeNowMs = cal.getTimeInMillis();
	        	ValsaTroUtils.saveLST(context, timeNowMs);
		        		    	  
		    	return null;
			}
		}.execute();
		    	
		int theme;
		// The wrapper carries the chosen theme into both the builder and the inflated layout.
		if (SdkReflect.isAtLeastHoneycomb30()) {
			theme = android.R.style.Theme_Holo_Dialog;
		} else {
			theme = android.R.style.Theme_Dialog;
		}
		
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, theme); 
    	CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(contextThemeWrapper);    	
		dialogBuilder.setIcon(R.drawable.da_icon);		
		dialogBuilder.setTitle(appAd.getTitle());
		
		// The positive button exists only when the ad supplies its text; a failed launch falls
		// back to the error toast and home page, and the URL is logged with a "POSBTN:" prefix
		// either way.
		if (appAd.getButtonPositiveText() != null) {
			dialogBuilder.setPositiveButton(appAd.getButtonPositiveText(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appAd.getButtonPositiveUrl()));
						context.startActivity(intent);
					} catch (Exception ex) {
						// inform user that activity cannot be started
    			    	showErrorToastAndStartDefaultActivity(context, appAd.getButtonPositiveUrl());
					}
					FlurryUtils.logLinkClicked("POSBTN:" + appAd.getButtonPositiveUrl());				
				}
			});
		}
		
		// Offered only for ads with a real id that were shown before, so the first display never
		// lets the user opt out.
		if (appAd.getId() != AppAd.INVALID_ID && showDontShowAgainButton) {
			dialogBuilder.setNeutralButton("Don't show again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// mark ad as never to be shown again
					saveAdShownStatus(context, appAd.getId(), AppAd.STATUS_DONT_SHOW_AGAIN);
					dialog.dismiss();
					FlurryUtils.logLinkClicked("NEVER_SHOW_AGAIN");
				}
			});	
		}
		
		dialogBuilder.setNegativeButton("Close", null); // just close dialog
		
		
		View view = View.inflate(contextThemeWrapper, R.layout.da_ad_dialog_scroll, null);
		
		// dialogMessage1 above image
		TextView dialogTextBeforeImage = (TextView)view.findViewById(R.id.da_dialogMessage1);
		// The custom movement method makes links in the HTML clickable and routes them to
		// onLinkClickedListener for logging and error fallback.
		dialogTextBeforeImage.setMovementMethod(CustomLinkMovementMethod.getInstance());
		dialogTextBeforeImage.setText(Html.fromHtml(appAd.getTextBeforeImage()));
				
		// dialogMessage2 below image
		if (appAd.getTextAfterImage() != null) {
			TextView dialogTextAfterImage = (TextView)view.findViewById(R.id.da_dialogMessage2);
			dialogTextAfterImage.setMovementMethod(CustomLinkMovementMethod.getInstance());
			dialogTextAfterImage.setText(Html.fromHtml(appAd.getTextAfterImage()));		
			dialogTextAfterImage.setVisibility(View.VISIBLE);
		}

		Bitmap appAdBitmap = appAd.getBitmap();
		if (appAdBitmap != null) {
			ImageView dialogImageView = (ImageView)view.findViewById(R.id.da_dialogImage);
			// Tags the bitmap as 160 dpi, so the view scales it for denser screens, e.g. doubling
			// it on a 320 dpi display.
			if (setMdpiDensityToBitmap) {
				appAdBitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			}
			dialogImageView.setImageBitmap(appAdBitmap);
			dialogImageView.setVisibility(View.VISIBLE);
		}
		
		// inflate view into AlertDialog
		dialogBuilder.setView(view);
		
		dialogBuilder.setCanceledOnTouchOutside(false);		
		dialogBuilder.show();
		FlurryUtils.logLinkClicked("DIALOG_DISPLAYED");
    }
	
    /**
     * Returns "" instead of throwing on a non-200 status, because getText catches the error caused
     * by the null response.
     */
    public static String executeHttpReq(HttpGet httpReq) throws ClientProtocolException, IOException {
		HttpResponse response = executeHttpReqForResponse(httpReq);
		return getText(response);
	}

    public static HttpResponse executeHttpReqForResponse(HttpGet httpReq) throws ClientProtocolException, IOException {
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.1.6) Gecko/20091201 Firefox/3.5.6");
		
        // A new client per request, so no connection or cookie state is shared between calls.
        HttpClient client = new DefaultHttpClient(httpParams);

        HttpResponse response = client.execute(httpReq);
        
        // Any status other than 200 becomes null; in getAppAd's image download that lands in its
        // catch.
        if (response != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) { 
        	response = null;
        } 
        
        return response;
	}
    
	public static String getHttpGetParams(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String versionName = pi.versionName;
        int versionCode = pi.versionCode;
        String packageName = pi.packageName;       
                	
        int isP = IS_P ? 1 : 0;
        int isTablet = IS_TABLET ? 1 : 0;
        
		// E.g. package com.example.app, code 7, name "1.0 beta", GOOGLE, phone, IS_P false gives
		// "p=com.example.app&vn=7&v=1.0+beta&m=GO&t=0&pt=0"; only the version name is URL-encoded.
		return REQ_APP_PKG_NAME + "=" + packageName +		    
		"&" + REQ_APP_VERSION_NUMBER + "=" + versionCode +
		"&" + REQ_APP_VERSION_NAME + "=" + URLEncoder.encode(versionName) +
		"&" + REQ_APP_MARKET + "=" + MARKET_CODE +
		"&" + REQ_APP_IS_TABLET + "=" + isTablet +
		"&" + REQ_APP_IS_P + "=" + isP;
	}
	
	public static final int getAvailableAdId(Context context) throws ClientProtocolException, IOException, NumberFormatException, PackageManager.NameNotFoundException {
		String url = URL_GET_AD + "?" + getHttpGetParams(context);
        HttpGet getRequest = new HttpGet(url);
        
        // A reply of "5" arrives as "5\n" because getText ends each line with a newline, and
        // strToInt's fallback still yields 5.
        String responseText = executeHttpReq(getRequest);        
        return strToInt(responseText);
	}
	
	public static final AppAd getAppAd(Context context, int id) throws Exception {      
		String url = URL_GET_AD + "?" +
			REQ_APP_ID + "=" + id + "&" + getHttpGetParams(context);
                           
        HttpGet getRequest = new HttpGet(url);
             
        // setup AppAd from JSON text
        AppAd appAd = AppAd.createFromJSON(executeHttpReq(getRequest), null);
        
        // try to get ad image
        String imageFilename = appAd.getImageFilename();
        // Image problems never fail the ad: a non-200 response, stream error or undecodable image
        // leaves it without a bitmap.
        if (imageFilename != null) {
            try {
	            HttpGet imageRequest = new HttpGet(URL_GET_IMG + imageFilename);
	            HttpResponse response = ValsaTroUtils.executeHttpReqForResponse(imageRequest);
	            InputStream is = response.getEntity().getContent();
	            BufferedInputStream bis = new BufferedInputStream(is);
	            Bitmap bitmap = BitmapFactory.decodeStream(bis);
	            // closing the content stream also releases the connection
	            bis.close();
	            if (bitmap != null) {
	            	appAd.setBitmap(bitmap);	            				        		        	
	        	}
            } catch (Exception ignore) {
            	// ignore
            }
    	}
		
        return appAd;
	}
	
    public static String getText(InputStream in) {
        // Lines are rejoined with "\n", so "a\r\nb" becomes "a\nb\n"; on a read error the partial
        // text is dropped and "" returned, and the stream is closed in every case.
        String text = "";
    	 BufferedReader reader = new BufferedReader(new InputStreamReader(in));
         StringBuilder sb = new StringBuilder();
         String line;    
         
         try {
	        while ((line = reader.readLine()) != null) {
	           sb.append(line + "\n");
	        }
	        text = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
                
        return text;
    } 
    
	public static String getText(HttpResponse response) {
        String text = "";
        
        try {
            text = getText(response.getEntity().getContent());
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
        return text;
    } 	
    
    /**
     * Plain integers parse directly; otherwise the first run of digits is kept, e.g. "id: 42, next
     * 7" gives 42 and " -3" gives 3, losing the sign. Input with no digit, such as "", throws
     * NumberFormatException, as does a digit run too long for an int.
     */
    public static int strToInt(String str) {        
    	int resInt;
    	try {
    		resInt = Integer.parseInt(str);
    	} catch (NumberFormatException nfe) {
    		// not a valid number
        	boolean foundDigit = false;
    		StringBuilder onlyDigitsStr = new StringBuilder();
    		for (int i=0; i < str.length(); i++) {
    		    char c = str.charAt(i);
    		    if (Character.isDigit(c)) {
    		    	foundDigit = true;
    		    	onlyDigitsStr.append(c);
    		    } else if (foundDigit) {
    		    	// already found a digit before and
    		    	// this character isn't a digit, break
    		    	break;
    		    }
    		}
    		
    		if (foundDigit) {
        		resInt = Integer.parseInt(onlyDigitsStr.toString());        			    			
    		} else {
    			throw new NumberFormatException("Could not parse string: \"" + str + "\"");
    		}
    	}
    	
    	return resInt;
    }

    public static void startGetAdTaskIfNeeded(final Context context) {
		// if past'X' days, get ad info from server (if any) and store in preferences
		Calendar cal = Calendar.getInstance();
    	long timeNowMs = cal.getTimeInMillis();
    	
    	// E.g. a failure 30 hours ago allows a new fetch, while a success 30 hours ago waits until
    	// 4 days have passed.
    	long lgt = getLGT(context);
    	int lgs = getLGS(context);
    	long checkEveryMs = ((lgs == GET_STATUS_FAILED) ? 
    			CHECK_FOR_AD_FAILED_EVERY_MS : CHECK_FOR_AD_EVERY_MS);
    	
    	if (((timeNowMs - lgt) > checkEveryMs) && !GetAdAsyncTask.isRunning) {
    		try {
    			// marked running before the task starts, so a second call can't start another one
    			GetAdAsyncTask.isRunning = true;
    			new GetAdAsyncTask(context).execute();
    		} catch (Exception ignore) {
    			// Clearing the flag when execute throws lets later calls try again.
    			GetAdAsyncTask.isRunning = false;
    		}
    	}    	
    }

	/**
	 * Performs one fetch cycle, downloading the ad only when the server's id differs from the
	 * stored one. The result goes to LGS, the attempt time to LGT, and isRunning is cleared at the
	 * end so another cycle may start.
	 */
	private static class GetAdAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * volatile because it is set on the calling thread and cleared on the background thread.
		 */
		public static volatile boolean isRunning = false;
		
		private Context mContext;
		private int mAppAdId;
		private AppAd mAppAd;
		private boolean mSuccess;
		
		public GetAdAsyncTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
    		// get current adId
    		mAppAdId = getCurrentAdId(mContext);
    		mAppAd = null;
    		mSuccess = false;
    		
			try {				
				int adId = getAvailableAdId(mContext);
        		mSuccess = true;
        		
	    		// get Ad
	    		if (mAppAdId != adId) {
	    			mAppAd = getAppAd(mContext, adId);
		    		if (mAppAd == null) {
		    			mSuccess = false;
		    		}
	    		}
			} catch (Exception ex) {
				mSuccess = false;
			}	
    		
    		Calendar cal = Calendar.getInstance();
        	long timeNowMs = cal.getTimeInMillis();
        	if (mSuccess) {
        		// store current ad info (if any) into preferences
        		if (mAppAd != null) {
        			saveCurrentAd(mContext, mAppAd);
        		}
        		
        		saveLGS(mContext, GET_STATUS_SUCCESS);	
    		} else {
    			saveLGS(mContext, GET_STATUS_FAILED);
    		}
    		
        	// store time into preferences
        	saveLGT(mContext, timeNowMs);
    		
    		// Cleared only after the preference writes, so no new cycle starts while this one's
    		// results are being saved.
    		isRunning = false;	    		
			return null;
		}
	}	
}

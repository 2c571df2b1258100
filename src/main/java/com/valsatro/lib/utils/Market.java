/*
 * Maps a short market code (AMAZON, GOOGLE or SAMSUNG) to a store display label and a store link
 * prefix, and opens the resulting link with an ACTION_VIEW intent. Any code that is neither AMAZON
 * nor SAMSUNG gets the GOOGLE label and prefix. The one-argument overloads read
 * ValsaTroUtils.MARKET_CODE at call time, so that static must be set before they run.
 */
package com.valsatro.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class Market {
	public static final String AMAZON = "AM";
	public static final String GOOGLE = "GO";
	public static final String SAMSUNG = "SA";
	
	public static boolean isGoogleAndroidMarket(String marketCode) {
		// equals is called on marketCode, so a null code throws NullPointerException here and in
		// every method built on these checks.
		return marketCode.equals(GOOGLE);
	}
	
	public static boolean isAmazonAppstore(String marketCode) {
		return marketCode.equals(AMAZON);
	}
	
	public static boolean isSamsungApps(String marketCode) {
		return marketCode.equals(SAMSUNG);
	}
	
	public static String getDisplayText(String marketCode) {
		return isAmazonAppstore(marketCode) ? "Amazon Appstore" : // Amazon
			      isSamsungApps(marketCode) ? "SamsungApps" : // Samsung
				  "Google Play Store"; // default for other markets
	}

	public static String getMarketLinkForPackage(String packageName) {
		return getMarketLinkForPackage(ValsaTroUtils.MARKET_CODE, packageName);
	}
	
	public static String getMarketLinkForPackage(String marketCode, String packageName) {
		String market = isAmazonAppstore(marketCode) ? "http://www.amazon.com/gp/mas/dl/android?p=" : // Amazon 
		                isSamsungApps(marketCode) ? "samsungapps://ProductDetail/" : // Samsung
		                "market://details?id="; // default for other markets

		return market + packageName;
	}
	
	public static void launchMarketForPackage(Context context, String packageName) {
		launchMarketForPackage(context, ValsaTroUtils.MARKET_CODE, packageName);
	}
	
	private static void launchMarketForPackage(Context context, String marketCode, String packageName) {
		// launch market; show a toast if it cannot be started
		try {
			String url = getMarketLinkForPackage(marketCode, packageName);					
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception ex) {
			// Any failure while building or starting the intent, such as no activity that handles
			// the link, ends here as a short toast naming the store.
			Market.showToastMsg(context, "Unable to start " + Market.getDisplayText(marketCode) + "..");
		}		
	}
	
	private static void showToastMsg(Context context, String msg) {
		try {
			// Show toast
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception e) {
			// ignore
		}
	}
}

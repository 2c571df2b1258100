/*
 * Wraps FlurryAgent analytics calls in static helpers so callers never build event maps
 * themselves. startSession turns off location reporting and agent logging before opening a session
 * with FLURRY_API_KEY, and endSession closes it; both swallow any exception. Each log method
 * builds a one-entry map and sends it as one event. The four market launch helpers share the
 * "LaunchMarket" event name and differ only in the ACTION value.
 */
package com.valsatro.lib.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryUtils {
	public static final String ACTION_LAUNCH_MORE_APPS = "LAUNCHX_LAUNCH_MORE_APPS";
	public static final String ACTION_LAUNCH_MARKET = "LAUNCHX_FREE_LAUNCH_MARKET";
	public static final String ACTION_LAUNCH_MARKET_ANDROIDPIT = "LAUNCH_BROWSER_ANDROIDPIT";
	public static final String ACTION_LAUNCH_MARKET_ANDAPPSTORE = "LAUNCH_BROWSER_ANDAPPSTORE";
	public static final String ACTION_LXWIDGET_CREATED = "LXWIDGET_CREATED";	
	public static final String ACTION_LXWIDGET_DELETED = "LXWIDGET_DELETED";
	public static final String ACTION_SHOWN_EXPIRED_DIALOG = "ACTION_SHOWN_EXPIRED_DIALOG";
	
	public static String FLURRY_API_KEY = ""; // set with your Flurry API key
	
	public static void startSession(Context context) {
    	// start session, ignoring any failure
		try {
			// Both settings are applied before onStartSession so they are in place when the
			// session opens.
			FlurryAgent.setReportLocation(false);
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.onStartSession(context, FLURRY_API_KEY);
		} catch (Exception ignore) {
			// ignore
		}		
	}
	
	public static void endSession(Context context) {
    	// end session, ignoring any failure
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception ignore) {
			// ignore
		}		
	}
	
	/**
	 * Unlike the session calls, the log methods have no try/catch, so an exception from
	 * FlurryAgent reaches the caller.
	 */
	public static void logLinkClicked(String link) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("LINK", link);		
		FlurryAgent.onEvent("linkClicked", map);
	}

	public static void logAction(String action) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", action);		
		// The event name and the map key are both "ACTION", so only the passed string tells these
		// events apart, e.g. logAction(ACTION_LXWIDGET_CREATED).
		FlurryAgent.onEvent("ACTION", map);		
	}
	
	public static void logLaunchMoreAppsAction() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", FlurryUtils.ACTION_LAUNCH_MORE_APPS);		
		FlurryAgent.onEvent("LaunchMarket", map);
	}

	public static void logLaunchMarketAction() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", FlurryUtils.ACTION_LAUNCH_MARKET);		
		FlurryAgent.onEvent("LaunchMarket", map);
	}
	
	public static void logLaunchBrowserAndroidPIT() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", FlurryUtils.ACTION_LAUNCH_MARKET_ANDROIDPIT);		
		FlurryAgent.onEvent("LaunchMarket", map);
	}
	
	public static void logLaunchBrowserAndAppStore() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", FlurryUtils.ACTION_LAUNCH_MARKET_ANDAPPSTORE);		
		FlurryAgent.onEvent("LaunchMarket", map);
	}
	
	public static void logShowExpiredDialog() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ACTION", FlurryUtils.ACTION_SHOWN_EXPIRED_DIALOG);		
		FlurryAgent.onEvent("ShownExpiredDialog", map);
	}	
}

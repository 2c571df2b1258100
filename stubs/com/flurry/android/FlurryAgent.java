/*
 * Stand-in for the Flurry analytics SDK, whose served builds lack the members this app calls.
 * It reports nothing to any service: it writes each session start, end and event to
 * android.util.Log under the tag "FlurryAgent", so a run shows what was logged.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	public static final String TAG = "FlurryAgent";
	
	private FlurryAgent() {
	}
	
	public static void setReportLocation(boolean reportLocation) {
	}
	
	/**
	 * Ignored here, unlike Flurry, where it toggles SDK logging.
	 */
	public static void setLogEnabled(boolean logEnabled) {
	}
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session " + context.getClass().getName() + " key=" + apiKey);
	}
	
	public static void onEndSession(Context context) {
		Log.i(TAG, "end session " + context.getClass().getName());
	}
	
	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}

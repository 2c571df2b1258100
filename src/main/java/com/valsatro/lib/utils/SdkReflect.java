package com.valsatro.lib.utils;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.Arrays;

public class SdkReflect {
	public static final int SDK_VERSION_API_3 = 3;
	public static final int SDK_VERSION_API_4 = 4;	
	public static final int SDK_VERSION_API_5 = 5;		
	public static final int SDK_VERSION_API_7 = 7;	
	public static final int SDK_VERSION_API_8 = 8;
	public static final int SDK_VERSION_API_9 = 9;
	public static final int SDK_VERSION_API_11 = 11;
	public static final int SDK_VERSION_API_12 = 12;
	public static final int SDK_VERSION_API_13 = 13;
	public static final int SDK_VERSION_API_14 = 14;
	
	// Cached results per API level (index = API level)
	private static Boolean[] sSdkCache = new Boolean[30];
	
    static {
		// New Boolean arrays already hold null; null marks a level not yet checked.
		Arrays.fill(sSdkCache, null);
	}

	public static boolean isAtLeast(int sdkCode) {
		// sdkCode must lie within 0..29 or the array index throws; each level is computed once and
		// then served from the cache.
		Boolean isSdkNew = sSdkCache[sdkCode];
        if (isSdkNew == null) {
            // Build.VERSION.SDK is the level as a string; parsing it keeps the check usable on old
            // platforms.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkVersion < sdkCode) {            	
            	isSdkNew = false;
            } else {
            	isSdkNew = true;
            }
            sSdkCache[sdkCode] = isSdkNew;
        }
        return isSdkNew;
	}
	
	public static boolean isAtLeastICS() {
		return isAtLeast(SDK_VERSION_API_14);
	}
	
	public static boolean isAtLeastHoneycomb30() {
		return isAtLeast(SDK_VERSION_API_11);
	}	
	
	public static boolean isAtLeastHoneycomb31() {
		return isAtLeast(SDK_VERSION_API_12);
	}
	
	public static boolean isAtLeastFroyo() {
		return isAtLeast(SDK_VERSION_API_8);
	}	
	
	public static boolean isAtLeastDonut() {
		return isAtLeast(SDK_VERSION_API_4);
	}
	
	public static boolean isAtLeastEclair() {
		return isAtLeast(SDK_VERSION_API_5);
	}
	
	/**
	 * Gets the value of a static field in a certain class via reflection.
	 * 
	 * @param fullClassName - full class name (with package path)
	 * @param fieldName - field name
	 * @return - value of the field (null if value is null or any error occurs)
	 */
	public static Object getStaticFieldValue(String fullClassName, String fieldName) {
		// Stays null when the class or public field is missing, or the field is not static.
		Object fieldValue = null;
		Class<?> clazz;
		try {
			clazz = Class.forName(fullClassName);
			Field field = clazz.getField(fieldName);
			// A null receiver is only valid for static fields.
			fieldValue = field.get(null);
		} catch (Exception e) {
		}
		return fieldValue;
	}
}

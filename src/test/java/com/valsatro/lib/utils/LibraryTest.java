/*
 * Robolectric tests of the shared library helpers: parsing and storing house ads as AppAd,
 * per-store market links and launching them, drawables for HTML images, and the SdkReflect version
 * checks and static field reads.
 */
package com.valsatro.lib.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appAdStoredAndReadBackEqualsTheServedJson() {
		// A complete ad JSON; saveCurrentAd then getCurrentAd must give back an ad whose toString
		// matches, and the id and urgent flag must read back on their own.
		AppAd served = AppAd.createFromJSON("{\"id\": 5, \"title\": \"T\", \"text1\": \"A\", \"text2\": \"B\","
				+ " \"btn1text\": \"Go\", \"btn1url\": \"http://go\", \"btn2text\": \"N\", \"btn2url\": \"http://n\","
				+ " \"urgent\": true, \"imageFile\": \"i.png\"}", null);
		assertEquals("i.png", served.getImageFilename());
		ValsaTroUtils.saveCurrentAd(app, served);
		AppAd stored = ValsaTroUtils.getCurrentAd(app);
		assertEquals(served.toString(), stored.toString());
		assertEquals(5, ValsaTroUtils.getCurrentAdId(app));
		assertTrue(ValsaTroUtils.isCurrentAdUrgent(app));
	}

	@Test
	public void appAdFromJsonThatIsNoAdIsNull() {
		// Each entry must parse to null: no id, no title, no text1, a button text without its URL
		// for either button, JSON cut off mid-object, and null itself.
		String[] noAds = {
				"{\"title\": \"T\", \"text1\": \"A\"}",
				"{\"id\": 1, \"text1\": \"A\"}",
				"{\"id\": 1, \"title\": \"T\"}",
				"{\"id\": 1, \"title\": \"T\", \"text1\": \"A\", \"btn1text\": \"Go\"}",
				"{\"id\": 1, \"title\": \"T\", \"text1\": \"A\", \"btn2text\": \"N\"}",
				"{\"id\": 1, \"title\": ",
				null,
		};
		for (String json : noAds) {
			assertNull(json, AppAd.createFromJSON(json, null));
		}
		// The reverse is accepted: a button URL without text still parses and keeps the URL.
		AppAd urlWithoutText = AppAd.createFromJSON("{\"id\": 1, \"title\": \"T\", \"text1\": \"A\", \"btn1url\": \"http://go\"}", null);
		assertEquals("http://go", urlWithoutText.getButtonPositiveUrl());
	}

	@Test
	public void marketLinksPerStore() {
		assertEquals("market://details?id=p", Market.getMarketLinkForPackage(Market.GOOGLE, "p"));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=p", Market.getMarketLinkForPackage(Market.AMAZON, "p"));
		assertEquals("samsungapps://ProductDetail/p", Market.getMarketLinkForPackage(Market.SAMSUNG, "p"));
		assertEquals("Google Play Store", Market.getDisplayText(Market.GOOGLE));
		assertEquals("Amazon Appstore", Market.getDisplayText(Market.AMAZON));
		assertEquals("SamsungApps", Market.getDisplayText(Market.SAMSUNG));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Market.launchMarketForPackage(activity, "com.example.app");
		assertEquals(Uri.parse("market://details?id=com.example.app"), shadowOf(activity).getNextStartedActivity().getData());

		// With unresolved starts now throwing, launching the market must end in a toast instead of
		// an exception.
		shadowOf(app).checkActivities(true);
		Market.launchMarketForPackage(activity, "com.example.app");
		assertEquals("Unable to start Google Play Store..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void htmlImagesFromDrawableNames() {
		ResourceImageGetter getter = new ResourceImageGetter(app);
		Drawable help = getter.getDrawable("home_help");
		// The getter sets bounds itself, so the image has a size before it is drawn, here 96 by
		// 96.
		assertEquals(new Rect(0, 0, 96, 96), help.getBounds());
		// An unknown drawable name gives null rather than throwing.
		assertNull(getter.getDrawable("no_such_image"));
	}

	@Test
	public void sdkChecksAndStaticFields() {
		// The test platform is newer than every checked level, so all six checks must be true.
		assertTrue(SdkReflect.isAtLeastDonut() && SdkReflect.isAtLeastEclair() && SdkReflect.isAtLeastFroyo());
		assertTrue(SdkReflect.isAtLeastHoneycomb30() && SdkReflect.isAtLeastHoneycomb31() && SdkReflect.isAtLeastICS());
		assertEquals(Build.VERSION.SDK_INT, SdkReflect.getStaticFieldValue("android.os.Build$VERSION", "SDK_INT"));
		// A missing class or a missing field both give null rather than an exception.
		assertNull(SdkReflect.getStaticFieldValue("android.os.NoSuchClass", "SDK_INT"));
		assertNull(SdkReflect.getStaticFieldValue("android.os.Build$VERSION", "NO_SUCH_FIELD"));
	}
}

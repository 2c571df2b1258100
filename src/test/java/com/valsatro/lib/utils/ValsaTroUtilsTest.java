/*
 * Robolectric tests of fetching, storing and showing the house ad, run against an AdServer that
 * serves JSON files and an image from a temporary folder on the port of ValsaTroUtils.URL_BASE.
 * setUp makes the library's AsyncTasks run inline, copies the sample image into the folder, starts
 * the server and builds a plain activity; tearDown stops the server. Tests write ad JSON with
 * serve or serveAd and trigger startGetAdTaskIfNeeded. They then inspect what ValsaTroUtils
 * stored, or show the ad dialog and drive it through its buttons and a synthetic tap on its first
 * link.
 */
package com.valsatro.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The house ad, fetched from the stand-in ad server at the tests' valsatro.ad.url and shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValsaTroUtilsTest {
	private static final String LINK = "http://www.example.com/newpack";
	private static final String MARKET_URL = "market://details?id=com.example.newpack";

	@Rule
	public TemporaryFolder adFolder = new TemporaryFolder();
	private AdServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The library's AsyncTasks run at once, so each step is done when its call returns
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The image is read relative to the working directory and copied as ad.png, the name
		// serveAd's JSON points at.
		Files.copy(new File("stubs/adserver/sample/sample_ad.png").toPath(), new File(adFolder.getRoot(), "ad.png").toPath());
		startServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void startServer() throws Exception {
		// The port comes from URL_BASE so the library's requests reach this server; startServer is
		// reused to restart it mid-test.
		server = new AdServer(URI.create(ValsaTroUtils.URL_BASE).getPort(), adFolder.getRoot());
		server.start();
	}

	private void serveAd(int id, boolean urgent) throws Exception {
		serve(id, "{\"id\": " + id + ", \"title\": \"Ad " + id + "\", "
				+ "\"text1\": \"<a href='" + LINK + "'>Get the new pack</a>\", \"text2\": \"After the image\", "
				+ "\"btn1text\": \"Get it\", \"btn1url\": \"" + MARKET_URL + "\", "
				+ "\"urgent\": " + urgent + ", \"imageFile\": \"ad.png\"}");
	}

	private void serve(int id, String json) throws Exception {
		// Each ad is a file named after its id in the folder the server reads.
		Files.write(new File(adFolder.getRoot(), id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> analytics() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Not due a minute before the days since the last check are over, due a second after. */
	private void checkAgainAfterDays(long days, int adIdBefore, int adIdAfter) {
		// With days = 4, the last check is first set to one minute short of daysToMs(4) ago, so
		// the fetch must do nothing and the id stays adIdBefore. It is then set a second past
		// that, so the fetch runs and stores adIdAfter.
		ValsaTroUtils.saveLGT(activity, now() - ValsaTroUtils.daysToMs(days) + 60000);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		assertEquals("not due yet", adIdBefore, ValsaTroUtils.getCurrentAdId(activity));
		ValsaTroUtils.saveLGT(activity, now() - ValsaTroUtils.daysToMs(days) - 1000);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		assertEquals(adIdAfter, ValsaTroUtils.getCurrentAdId(activity));
	}

	private AlertDialog showWhenDue() {
		// Dialogs are reset first, so null here means this call showed nothing.
		ShadowDialog.reset();
		ValsaTroUtils.showDADialogIfNeeded(activity);
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void tapFirstLink(TextView textView) {
		// Sends DOWN then UP at two pixels inside the padding, where the first character of text1
		// sits; the link handling acts on the UP, and the ad text starts with its link.
		long time = SystemClock.uptimeMillis();
		float x = textView.getTotalPaddingLeft() + 2, y = textView.getTotalPaddingTop() + 2;
		textView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		textView.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void noAppOpensLinksButTheBrowserOpensTheAdHomePage() {
		// Every start now needs a registered activity; only a VIEW of the ad home page resolves,
		// to a browser entry, so the ad's own links fail.
		shadowOf(activity.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-ads.example")), browser);
	}

	@Test
	public void fetchStoresTheServedAdAndItsImage() throws Exception {
		serveAd(1, false);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);

		assertEquals(1, ValsaTroUtils.getCurrentAdId(activity));
		assertEquals(ValsaTroUtils.GET_STATUS_SUCCESS, ValsaTroUtils.getLGS(activity));
		// A successful fetch also saves the time of the check, so it is within a minute of now.
		assertTrue(now() - ValsaTroUtils.getLGT(activity) < 60000);
		AppAd stored = ValsaTroUtils.getCurrentAd(activity);
		assertEquals("Ad 1", stored.getTitle());
		assertEquals("<a href='" + LINK + "'>Get the new pack</a>", stored.getTextBeforeImage());
		assertEquals("After the image", stored.getTextAfterImage());
		assertEquals("Get it", stored.getButtonPositiveText());
		assertEquals(MARKET_URL, stored.getButtonPositiveUrl());
		assertFalse(stored.isUrgent());
		// The stored bitmap is the served ad.png, which is 200 pixels wide.
		assertEquals(200, stored.getBitmap().getWidth());
	}

	@Test
	public void fetchChecksAgainOnlyAfterFourDaysOrOneDayAfterAFailure() throws Exception {
		serveAd(1, false);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		serveAd(2, false);
		// Ad 2 is served only after ad 1 was fetched, so getting id 2 after four days shows the
		// check really ran again.
		checkAgainAfterDays(4, 1, 2);

		// The server is down: a failure, then a retry one day later
		server.stop();
		serveAd(3, false);
		// With the server down, a last-check time of 0 makes the fetch due; it fails, leaves ad 2
		// in place and records GET_STATUS_FAILED.
		ValsaTroUtils.saveLGT(activity, 0);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		assertEquals(ValsaTroUtils.GET_STATUS_FAILED, ValsaTroUtils.getLGS(activity));
		assertEquals(2, ValsaTroUtils.getCurrentAdId(activity));
		startServer();
		// After the failure one day is enough: the restarted server serves ad 3 and the status
		// returns to success.
		checkAgainAfterDays(1, 2, 3);
		assertEquals(ValsaTroUtils.GET_STATUS_SUCCESS, ValsaTroUtils.getLGS(activity));
	}

	@Test
	public void fetchOfAnAdThatIsNoAdIsAFailure() throws Exception {
		// There is no text1, so the served JSON is no ad: the fetch counts as failed, and id 0
		// shows nothing was stored.
		serve(4, "{\"id\": 4, \"title\": \"No text\"}");
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		assertEquals(ValsaTroUtils.GET_STATUS_FAILED, ValsaTroUtils.getLGS(activity));
		assertEquals(0, ValsaTroUtils.getCurrentAdId(activity));
	}

	@Test
	public void strToIntTakesTheFirstRunOfDigits() {
		assertEquals(12, ValsaTroUtils.strToInt("12"));
		assertEquals(12, ValsaTroUtils.strToInt("12\n"));
		// Only the first run of digits counts, so this gives 7, not 9; input with no digits throws
		// NumberFormatException.
		assertEquals(7, ValsaTroUtils.strToInt("id 7, next 9"));
		try {
			ValsaTroUtils.strToInt("no ad");
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void showWhenDueOffersDontShowAgainFromTheSecondShowing() throws Exception {
		serveAd(1, false);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);

		// On the first showing the neutral button is hidden, the ad's shown status becomes 1 and
		// the LST time is set to now.
		AlertDialog first = showWhenDue();
		assertTrue(first.isShowing());
		assertEquals("Ad 1", shadowOf(first).getTitle().toString());
		assertEquals(View.GONE, first.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertEquals(1, ValsaTroUtils.getAdShownStatus(activity, 1));
		assertTrue(now() - ValsaTroUtils.getLST(activity) < 60000);
		first.dismiss();

		// Within six days of LST nothing is shown.
		assertNull("shown less than 6 days ago", showWhenDue());

		// Six days and a second later the ad shows again and now offers Don't show again; tapping
		// it closes the dialog and sets the status to 2.
		ValsaTroUtils.saveLST(activity, now() - ValsaTroUtils.daysToMs(6) - 1000);
		AlertDialog second = showWhenDue();
		assertEquals("Don't show again", second.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(second.isShowing());
		assertEquals(2, ValsaTroUtils.getAdShownStatus(activity, 1));

		ValsaTroUtils.saveLST(activity, 0);
		// Status 2 blocks the ad even with LST cleared to 0.
		assertNull("never again", showWhenDue());
	}

	@Test
	public void urgentAdShowsAtOnceAndOnce() throws Exception {
		serveAd(1, true);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		assertTrue(ValsaTroUtils.isCurrentAdUrgent(activity));
		// LST set to now would block a normal ad; the urgent one shows anyway, clears its urgent
		// flag, and is then blocked like any other.
		ValsaTroUtils.saveLST(activity, now());

		assertTrue(showWhenDue().isShowing());
		assertFalse(ValsaTroUtils.isCurrentAdUrgent(activity));
		assertNull(showWhenDue());
	}

	@Test
	public void adDialogShowsTheAdAndOpensItsLinks() throws Exception {
		serveAd(1, false);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		ValsaTroUtils.showDADialog(activity, ValsaTroUtils.getCurrentAd(activity), true, false);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView text1 = (TextView) dialog.findViewById(R.id.da_dialogMessage1);
		TextView text2 = (TextView) dialog.findViewById(R.id.da_dialogMessage2);
		// text1 is rendered from HTML, so only the anchor text remains; text2 and the image are
		// visible because the ad has both.
		assertEquals("Get the new pack", text1.getText().toString());
		assertEquals("After the image", text2.getText().toString());
		assertEquals(View.VISIBLE, text2.getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.da_dialogImage).getVisibility());
		assertTrue(analytics().contains("event linkClicked {LINK=DIALOG_DISPLAYED}"));

		tapFirstLink(text1);
		// The tap opens the link's URL and logs it under linkClicked.
		assertEquals(Uri.parse(LINK), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(analytics().contains("event linkClicked {LINK=" + LINK + "}"));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse(MARKET_URL), shadowOf(activity).getNextStartedActivity().getData());
		// The positive button opens btn1url and logs it with a POSBTN: prefix.
		assertTrue(analytics().contains("event linkClicked {LINK=POSBTN:" + MARKET_URL + "}"));
	}

	@Test
	public void adDialogLinksThatNoAppOpensOpenTheAdHomePage() throws Exception {
		serveAd(1, false);
		ValsaTroUtils.startGetAdTaskIfNeeded(activity);
		noAppOpensLinksButTheBrowserOpensTheAdHomePage();
		ValsaTroUtils.showDADialog(activity, ValsaTroUtils.getCurrentAd(activity), true, false);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		tapFirstLink((TextView) dialog.findViewById(R.id.da_dialogMessage1));
		// The link's VIEW has no activity: a toast reports it, the ad home page opens instead, and
		// the logged link gets an ERR: prefix.
		assertEquals("Unable to start Activity..", ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("http://www.app-ads.example"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(analytics().contains("event linkClicked {LINK=ERR:" + LINK + "}"));

		// Cleared so the next toast check is about the button, not the link.
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Unable to start Activity..", ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.parse("http://www.app-ads.example"), shadowOf(activity).getNextStartedActivity().getData());

		ValsaTroUtils.showDADialog(activity, ValsaTroUtils.getCurrentAd(activity), true, false);
		idle();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button just closes the dialog.
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(again.isShowing());
	}
}

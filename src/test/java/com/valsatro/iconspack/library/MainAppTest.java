/*
 * Robolectric tests of the home screen: its five grid items, the first-run help dialog, the Help,
 * More apps, Contact us and Hide App flows, rotation handling, the custom action bar and analytics
 * sessions. The helpers drive the UI as a user would: clickHomeItem taps an item by its label and
 * click presses a dialog button. Both then run the main looper, so work posted by the click
 * finishes before the assertions. Analytics are checked through the messages logged under the
 * analytics tag, and addMailApp registers a mail activity for flows that need one.
 */
package com.valsatro.iconspack.library;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
	private static final String NAME = "Neon Green Icons Pack";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private MainApp start() {
		return Robolectric.buildActivity(MainApp.class).setup().get();
	}

	/**
	 * Runs the tasks queued on the main looper, such as dialogs shown or activities started after
	 * a click.
	 */
	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Clicks the home grid item with that label, as the user taps it. */
	private static void clickHomeItem(MainApp activity, String label) {
		// Builds each item view fresh from the adapter and relies on that view carrying its own
		// click listener; fails when no label matches.
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			if (label.equals(((TextView) item.findViewById(R.id.text)).getText().toString())) {
				item.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no home item " + label);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Collects the messages logged under the analytics tag, in logging order, so tests can look
	 * for event and session lines.
	 */
	private List<String> analytics() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private void addMailApp() {
		// Matches what a mail share intent needs: ACTION_SEND, the default category and plain
		// text; without it Contact us has no app to offer.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("text/plain");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
	}

	@Test
	public void startShowsFiveLabelledItemsAndHelpOnFirstRunOnly() {
		MainApp activity = start();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		String[] labels = { "View icons", "Help", "More apps", "Contact us", "Hide App" };
		assertEquals(labels.length, grid.getAdapter().getCount());
		for (int i = 0; i < labels.length; i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(labels[i], ((TextView) item.findViewById(R.id.text)).getText().toString());
		}
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		assertEquals(NAME + " 1.0", shadowOf(help).getTitle().toString());
		// The first start both shows help and clears the first-run flag.
		assertFalse(MainAppPreferences.isFirstRun(activity));

		ShadowDialog.reset();
		start();
		// After the recorded dialogs are cleared, a second start in the same test sees the stored
		// flag and shows nothing.
		assertNull("help shows on the first start only", ShadowDialog.getLatestDialog());
	}

	@Test
	public void helpDialogButtons() {
		MainApp activity = start();
		clickHomeItem(activity, "Help");
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(help).getMessage().toString().contains("LAUNCHERPRO"));
		// Help is built so that only its buttons close it.
		assertFalse("a touch outside keeps it", shadowOf(help).isCancelableOnTouchOutside());
		click(help, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(help.isShowing());

		clickHomeItem(activity, "Help");
		// The neutral button opens the web page as a started activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Uri.parse("http://www.iconspack.example"), shadowOf(app).getNextStartedActivity().getData());

		clickHomeItem(activity, "Help");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// The positive button leads into the Contact us dialog.
		assertEquals("Contact us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void moreAppsOpensTheMarketSearchAndIgnoresAMissingMarket() {
		MainApp activity = start();
		clickHomeItem(activity, "More apps");
		assertEquals(Uri.parse("market://search?q=pub:ExamplePublisher"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(analytics().contains("event ACTION {ACTION=MORE_APPS}"));

		// From here a start with no matching activity throws; the second More apps tap must absorb
		// that and start nothing.
		shadowOf(app).checkActivities(true);
		clickHomeItem(activity, "More apps");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void contactUsOpensTheMailChooser() {
		// Registered before start so a mail app exists when Contact us looks for one.
		addMailApp();
		MainApp activity = start();
		clickHomeItem(activity, "Contact us");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@iconspack.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("[SUPPORT] " + NAME + " 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body includes the package name line; only that line is checked.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package: com.valsatro.iconspack.neongreen\n"));
	}

	@Test
	public void contactUsWithoutMailAppShowsTheAddress() {
		MainApp activity = start();
		clickHomeItem(activity, "Contact us");
		// No mail activity is registered here, so nothing starts and the address is shown in a
		// dialog instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Contact us", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("support@iconspack.example"));
	}

	@Test
	public void hideAppDisablesTheLauncherEntryAfterConfirming() {
		MainApp activity = start();
		clickHomeItem(activity, "Hide App");
		AlertDialog hideDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Hiding takes two confirmations: the hide dialog's positive button opens a second,
		// confirming dialog.
		click(hideDialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Are you sure you want to hide " + NAME + "?"));
		click(confirm, AlertDialog.BUTTON_POSITIVE);

		PackageManager pm = app.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, MainApp.class)));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		assertTrue(pm.queryIntentActivities(launcher, 0).isEmpty());
		assertEquals(NAME + " hidden..", ShadowToast.getTextOfLatestToast());
		assertTrue(analytics().contains("event ACTION {ACTION=HIDE_APP_CONFIRM}"));
		// The first dialog is closed as part of confirming.
		assertFalse(hideDialog.isShowing());
		// The launchers still find the icons pack
		assertEquals(IconPicker.class.getName(),
				pm.resolveActivity(new Intent("org.adw.launcher.THEMES").setPackage(app.getPackageName()), 0).activityInfo.name);
	}

	@Test
	public void hideAppCancelKeepsTheAppEnabled() {
		MainApp activity = start();
		clickHomeItem(activity, "Hide App");
		AlertDialog hideDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(hideDialog).isCancelableOnTouchOutside());
		click(hideDialog, AlertDialog.BUTTON_POSITIVE);
		// Backs out of both dialogs in order: the confirm dialog first, then the hide dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		click(hideDialog, AlertDialog.BUTTON_NEGATIVE);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		assertEquals(1, app.getPackageManager().queryIntentActivities(launcher, 0).size());
		assertFalse(analytics().contains("event ACTION {ACTION=HIDE_APP_CONFIRM}"));
		// Opening the hide dialog is logged on its own; only the confirmed step logs
		// HIDE_APP_CONFIRM.
		assertTrue(analytics().contains("event ACTION {ACTION=HIDE_APP}"));
	}

	@Test
	public void rotationChangesColumnsWithoutRecreating() {
		ActivityController<MainApp> controller = Robolectric.buildActivity(MainApp.class).setup();
		MainApp activity = controller.get();
		GridView grid = (GridView) activity.findViewById(R.id.home_gridview);
		assertEquals(2, grid.getNumColumns());
		assertEquals(20, grid.getVerticalSpacing());

		// Switching qualifiers and sending configurationChange must keep the same activity
		// instance, so MainApp handles the change itself and only lays out the grid again.
		// Landscape gives 3 columns with spacing 10, and portrait gives back 2 and 20.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		idle();
		assertSame(activity, controller.get());
		assertEquals(3, grid.getNumColumns());
		assertEquals(10, grid.getVerticalSpacing());

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		idle();
		assertEquals(2, grid.getNumColumns());
		assertEquals(20, grid.getVerticalSpacing());

		// A grid item stays within home_grid_item_max_width (160dp), and so does a child that fills it
		View item = grid.getAdapter().getView(0, null, grid);
		View text = item.findViewById(R.id.text);
		// Forces the text to fill the item, so its width shows what the capped item leaves for its
		// children.
		text.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The assertions treat 1dp as 1 pixel at the test's density. Given an exact width of 1000,
		// the item still measures 160, and its match_parent text gets 160 - 16 = 144, leaving 8 on
		// each side.
		item.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(160, item.getMeasuredWidth());
		assertEquals(160 - 2 * 8, text.getMeasuredWidth());
	}

	@Test
	public void customActionBar() {
		MainApp activity = start();
		CustomActionBar bar = new CustomActionBar(activity);
		View barLayout = activity.findViewById(R.id.custom_actionbar_layout);
		// The action bar layout stays hidden until show() is called.
		assertEquals(View.GONE, barLayout.getVisibility());
		bar.setTitle("Title");
		bar.show();
		assertEquals(View.VISIBLE, barLayout.getVisibility());
		assertEquals("Title", ((TextView) activity.findViewById(R.id.custom_actionbar_title)).getText().toString());

		final List<String> clicked = new ArrayList<String>();
		// Three overloads are used: icon, text and listener; icon alone; text alone. Each item
		// view hides the part it was not given, as the visibility table checks.
		bar.addActionItem(R.drawable.theme_icon, "Both", new View.OnClickListener() {
			public void onClick(View v) { clicked.add("Both"); }
		});
		bar.addActionItem(R.drawable.theme_icon, null);
		bar.addActionItem("Text", null);
		ViewGroup items = (ViewGroup) activity.findViewById(R.id.custom_actionbar_buttons_layout);
		assertEquals(3, items.getChildCount());
		int[][] visibility = { { View.VISIBLE, View.VISIBLE }, { View.VISIBLE, View.GONE }, { View.GONE, View.VISIBLE } };
		for (int i = 0; i < 3; i++) {
			assertEquals(visibility[i][0], items.getChildAt(i).findViewById(R.id.custom_actionbar_menu_item_icon).getVisibility());
			assertEquals(visibility[i][1], items.getChildAt(i).findViewById(R.id.custom_actionbar_menu_item_text).getVisibility());
		}
		assertEquals("Text", ((TextView) items.getChildAt(2).findViewById(R.id.custom_actionbar_menu_item_text)).getText().toString());
		// Clicking the first item view calls the listener passed with it.
		items.getChildAt(0).performClick();
		assertEquals("Both", clicked.get(0));

		bar.hide();
		assertEquals(View.GONE, barLayout.getVisibility());
	}

	@Test
	public void analyticsSessionsFollowTheLifecycle() {
		ActivityController<MainApp> controller = Robolectric.buildActivity(MainApp.class).setup();
		// The session start line names the activity class and its key.
		String start = "start session " + MainApp.class.getName() + " key=FLURRY_API_KEY";
		assertTrue(analytics().contains(start));
		assertFalse(analytics().contains("end session " + MainApp.class.getName()));
		controller.pause().stop();
		List<String> messages = analytics();
		// Pausing and stopping must log the session end as the latest analytics message.
		assertEquals("end session " + MainApp.class.getName(), messages.get(messages.size() - 1));
	}
}

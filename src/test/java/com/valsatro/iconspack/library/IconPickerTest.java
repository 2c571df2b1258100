/*
 * Robolectric tests of the icon picker as the home screen and launchers reach it. They cover
 * browsing the pack from the home grid, picking an icon through ACTION_PICK_ICON, and resolving
 * the launcher queries and named resources a launcher reads from the pack. Each test builds its
 * activities fresh and taps through the grid adapter's views rather than with real touches.
 */
package com.valsatro.iconspack.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IconPickerTest {
	private static final String PACKAGE = "com.valsatro.iconspack.neongreen";

	@Test
	public void viewIconsShowsEveryIconOfThePack() {
		MainApp home = Robolectric.buildActivity(MainApp.class).setup().get();
		GridView homeGrid = (GridView) home.findViewById(R.id.home_gridview);
		// Tapping the first home item must start IconPicker; the started intent is then reused so
		// the picker sees the same action the home screen sent.
		homeGrid.getAdapter().getView(0, null, homeGrid).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(IconPicker.class.getName(), started.getComponent().getClassName());

		IconPicker picker = Robolectric.buildActivity(IconPicker.class, started).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.icon_grid);
		String[] names = picker.getResources().getStringArray(R.array.icon_pack);
		assertEquals(names.length, grid.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			ImageView icon = (ImageView) grid.getAdapter().getView(i, null, grid);
			// A null drawable means a name in icon_pack has no matching drawable, since
			// getIdentifier then gives 0; the failure message names it.
			assertNotNull(names[i], icon.getDrawable());
		}
		assertEquals(picker.getResources().getIdentifier(names[0], "drawable", PACKAGE), grid.getAdapter().getItem(0));

		// Opened from the home screen, a tap picks nothing
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Started without ACTION_PICK_ICON, the grid has no item click listener, so the activity
		// keeps running.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void launcherPicksAnIcon() {
		Intent pick = new Intent(IconPicker.ACTION_PICK_ICON);
		Activity picker = Robolectric.buildActivity(IconPicker.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.icon_grid);
		View first = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(first, 0, 0);

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Bitmap icon = shadowOf(picker).getResultIntent().getParcelableExtra("icon");
		// Proves the result holds a real decoded bitmap, which the test expects to be 48 pixels
		// wide.
		assertEquals(48, icon.getWidth());
	}

	@Test
	public void launchersFindThePackAndReadItsResourcesByName() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		// Each query is limited to this package and must resolve to IconPicker, so the manifest's
		// filters route every launcher theme or pick intent there.
		Intent[] launcherQueries = {
				new Intent("org.adw.launcher.THEMES"),
				new Intent("com.gau.go.launcherex.theme"),
				new Intent(Intent.ACTION_MAIN).addCategory("com.fede.launcher.THEME_ICONPACK"),
				new Intent(IconPicker.ACTION_PICK_ICON),
		};
		for (Intent query : launcherQueries) {
			query.setPackage(PACKAGE);
			assertEquals(query.toString(), IconPicker.class.getName(), pm.resolveActivity(query, 0).activityInfo.name);
		}

		Resources res = pm.getResourcesForApplication(PACKAGE);
		// Drawables and strings a launcher looks up by name in the pack's resources; getIdentifier
		// returns 0 for a missing one.
		for (String drawable : new String[] { "com_android_browser_browseractivity", "theme_iconback", "theme_preview" }) {
			int id = res.getIdentifier(drawable, "drawable", PACKAGE);
			assertNotEquals(drawable, 0, id);
			assertNotNull(res.getDrawable(id));
		}
		assertEquals("Neon Green Icons Pack", res.getString(res.getIdentifier("theme_title", "string", PACKAGE)));
		assertNotEquals(0, res.getIdentifier("theme_description", "string", PACKAGE));
		assertNotEquals(0, res.getIdentifier("theme_info", "string", PACKAGE));
	}
}

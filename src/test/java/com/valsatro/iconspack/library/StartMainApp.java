/*
 * Starts the package's launcher activity under Robolectric, found through the package manager as a
 * launcher would, and writes PNGs of its window to the target directory. When a dialog was shown,
 * its latest one is saved too. save draws a view into an ARGB_8888 bitmap at the view's current
 * size, so it must run after setup has laid the views out.
 */
package com.valsatro.iconspack.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does, under Robolectric, and saves what it shows as PNGs:
 * mvn -q test -Dtest=StartMainApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcherEntry = app.getPackageManager().resolveActivity(launch, 0);
		Class<? extends Activity> activityClass = Class.forName(launcherEntry.activityInfo.name).asSubclass(Activity.class);

		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		// Runs posted work so a first-run dialog is showing before anything is drawn.
		shadowOf(activity.getMainLooper()).idle();
		System.out.println("Window: " + save(activity.getWindow().getDecorView(), "start-window.png"));
		Dialog help = ShadowDialog.getLatestDialog();
		// No dialog is recorded when nothing showed one, so this output is optional.
		if (help != null) {
			System.out.println("Help dialog: " + save(help.getWindow().getDecorView(), "start-help-dialog.png"));
		}
	}

	static String save(View view, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Relative to the working directory; made absolute so the printed path can be opened
		// directly.
		File file = new File("target", name).getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}
}

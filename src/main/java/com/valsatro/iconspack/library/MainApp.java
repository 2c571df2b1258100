/*
 * Home screen activity. onCreate sets the content view, adds a custom title bar when
 * SdkReflect.isAtLeastHoneycomb30 is false, builds a grid of five tiles and shows the help dialog
 * once on the first run. Each tile pairs a label and a drawable with a
 * HomeGridItem.OnClickListener; HomeGridAdapter binds them into grid cells and forwards cell
 * clicks to that listener. The grid's column count and spacing follow the screen orientation, both
 * at setup and on configuration changes. FlurryUtils sessions are started in onCreate and onStart
 * and ended in onStop.
 */
package com.valsatro.iconspack.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsatro.lib.utils.CustomAlertDialogBuilder;
import com.valsatro.lib.utils.FlurryUtils;
import com.valsatro.lib.utils.SdkReflect;

import java.util.ArrayList;
import java.util.List;

public class MainApp extends Activity {
	/**
	 * Assigned in setupHomeGrid; updateHomeGridViewNumColumns dereferences it, so it must be set
	 * before any configuration change reaches the activity.
	 */
	private GridView mHomeGridView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Flurry
		FlurryUtils.startSession(this);
		
		// Asks for a 32-bit window format with 8 bits per channel, and does so before the content
		// view is set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.home_grid);
		
		// CustomActionBar finds its views in the layout just set, so this must follow
		// setContentView.
		if (!SdkReflect.isAtLeastHoneycomb30()) {
			setupCustomActionBar();
		}
		
		// Setup stuff
		setupHomeGrid();
		
		// Show the help just for the first run
		if (MainAppPreferences.isFirstRun(this)) {
			// The flag is cleared before the dialog appears, so later launches skip the dialog
			// however this one is closed.
			MainAppPreferences.setFirstRun(this, false);
			showHelpDialog(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Flurry
		FlurryUtils.startSession(this);
	}
	
    @Override
    protected void onStop(){
       super.onStop();
       
       // Flurry
       FlurryUtils.endSession(this);
    }
	
	private void setupCustomActionBar() {
		CustomActionBar customActionBar = new CustomActionBar(this);
		customActionBar.setTitle(getResources().getString(R.string.theme_title));
		customActionBar.show();
	}
	
	/**
	 * Launches the app listings on the market.
	 * 
	 * @param context
	 */
	public static void launchMarketForMoreApps(Context context) {
		// Any failure to start the viewer, such as no app handling the URL, is swallowed, so the
		// tile then does nothing.
		try {
			String url = "market://search?q=pub:ExamplePublisher";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sets up the home grid
	 */
	private void setupHomeGrid() {
		// Captured so the anonymous listeners below can pass the activity as a Context.
		final Activity app = this;
		
		// Tiles appear in the grid in the order they are added here.
		List<HomeGridItem> gridItemsList = new ArrayList<HomeGridItem>();
		
		// View icons
		gridItemsList.add(new HomeGridItem("View icons", R.drawable.home_view_icons, 
				new HomeGridItem.OnClickListener() {
					@Override
					public void onClick() {
						// Launch the activity
						startActivity(new Intent(app, IconPicker.class));
					}
				}
				));
		
		// Help
		gridItemsList.add(new HomeGridItem("Help", R.drawable.home_help, 
				new HomeGridItem.OnClickListener() {
					@Override
					public void onClick() {
						showHelpDialog(app);
					}
				}
				));
		
		// More apps
		gridItemsList.add(new HomeGridItem("More apps", R.drawable.home_more_apps, 
				new HomeGridItem.OnClickListener() {
					@Override
					public void onClick() {
						// Logged before the store is opened, so the action is recorded even when
						// launching fails.
						FlurryUtils.logAction("MORE_APPS");
						launchMarketForMoreApps(app);
					}
				}
				));
		
		// Contact us
		gridItemsList.add(new HomeGridItem("Contact us", R.drawable.home_contact_us, 
				new HomeGridItem.OnClickListener() {
					@Override
					public void onClick() {
						EmailUtils.sendContactEmail(app);
					}
				}
				));
		
		// Hide app
        gridItemsList.add(new HomeGridItem("Hide App", R.drawable.home_lock, 
                new HomeGridItem.OnClickListener() {
                    @Override
                    public void onClick() {
                        showHideAppDialog(app);
                    }
                }
                ));
		
		// Set the adapter
		HomeGridAdapter homeGridAdapter = new HomeGridAdapter(this, gridItemsList);
		// Looked up in the home_grid layout set in onCreate.
		mHomeGridView = (GridView) findViewById(R.id.home_gridview);
		mHomeGridView.setAdapter(homeGridAdapter);
		
		// Applies the layout for the current orientation once; later changes come through
		// onConfigurationChanged.
		updateHomeGridViewNumColumns(getResources().getConfiguration().orientation);
	}

	/**
     * Shows the dialog to hide the app
     * 
     * @param context
     */
    private void showHideAppDialog(final Context context) {
        // Final because the nested confirmation listener reads it.
        final String appName = context.getString(R.string.theme_title);

        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String msg =
                "You can hide <b>" + appName + "</b> from your app drawer / list of apps." +
                        "<br /><br />" +
                        "The icons pack will keep working, but you will not find it in the apps list anymore." +
                        "<br /><br />" +
                        "<b>NOTE: </b>After you hide the app you need to reboot your device for the effects to take place." +
                        "<br /><br />" +
                        "<b>NOTE: </b>To re-enable the app you need to uninstall/reinstall it.";

        // Show dialog
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
        builder.setTitle(appName + " " + appVersion);
        builder.setIcon(R.drawable.theme_icon);
        builder.setMessage(Html.fromHtml(msg));
        // Hiding takes two steps: this button only opens a confirmation dialog, and only that
        // dialog's Yes disables the component.
        builder.setPositiveButton("Hide App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface mainDialog, int which) {
                // Ask the user to confirm hiding the app
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(Html.fromHtml("Are you sure you want to hide " + appName + "?<br /><br />"
                        + "Please remember that you need to reboot your device for the effects to take place."));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the first dialog, which is still open beneath the confirmation.
                        mainDialog.dismiss();

                        // Disables the MainApp component; DONT_KILL_APP keeps the process running,
                        // so the toast and the logging below still run.
                        ComponentName cn = new ComponentName(context, MainApp.class);
                        PackageManager packageManager = getApplicationContext().getPackageManager();
                        packageManager.setComponentEnabledSetting(cn,
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        Toast.makeText(context, appName + " hidden..", Toast.LENGTH_LONG).show();
                        FlurryUtils.logAction("HIDE_APP_CONFIRM");
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

        builder.setNegativeButton("Cancel", null);
        // Tapping outside the dialog does not dismiss it.
        builder.setCanceledOnTouchOutside(false);
        builder.show();

        // Logged as soon as the first dialog is shown, whether or not the user goes on to hide the
        // app.
        FlurryUtils.logAction("HIDE_APP");
    }
	
	/**
	 * Static, so both the first-run path and the Help tile can call it with any Context. If the
	 * version lookup fails, the title is the name followed by a space.
	 */
	public static void showHelpDialog(Context context) {
		String appVersion = "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;			
		} catch (PackageManager.NameNotFoundException e) {}
		
		String appName = context.getString(R.string.theme_title);
		
		// HTML text passed through Html.fromHtml below; the app name is inserted in the intro and
		// in each set of steps.
		String msg = 
			"Thank you for downloading <b>" + appName + "</b>." + 
			"<br /><br />" +
			appName + " is compatible with Launch-X, ADW Launcher, GO Launcher and LauncherPro." + 
			"<br /><br />" +
			"You can use it as an icons pack to change the icons of the available apps, or you can set a single custom icon to an app/shortcut." + 
			"<br /><br />" +
			"To request new icons for specific apps simply contact us." + 
			"<br /><br />" +
			"<h4>HOW TO USE WITH:</h4>" + 
			"<h4>LAUNCH-X</h4>" + 
			"<b><i>Apply icons pack</i></b><br />" + 
			"- Open Launch-X<br />" + 
			"- Select an existing widget (or create a new one)<br />" + 
			"- Select 'Appearance Options'<br />" + 
			"- Scroll to the bottom<br />" + 
			"- Click on 'Icons Pack'<br />" + 
			"- Select <b>" + appName + "</b>" + 
			"<br /><br />" +
			"<b><i>Apply single icon</i></b><br />" + 
			"- Open Launch-X<br />" + 
			"- Select an existing widget<br />" + 
			"- Click on 'Select widget items'<br />" + 
			"- Click on the item you'd like to change the icon<br />" + 
			"- Select 'Custom icon'<br />" + 
			"- Select 'Theme Icons Packs'<br />" +
			"- Select <b>" + appName + "</b><br />" + 
			"- Choose your custom icon" + 
			"<br /><br />" +
			"<h4>ADW LAUNCHER</h4>" + 
			"<b><i>Apply icons pack</i></b><br />" + 
			"- Go to your homescreen<br />" + 
			"- Press menu and select 'ADWSettings'<br />" + 
			"- Select 'Themes Preferences'<br />" + 
			"- Under 'Icons' press 'Choose...'<br />" + 
			"- Select <b>" + appName + "</b>" + 
			"<br /><br />" +
			"<b><i>Apply single icon</i></b><br />" + 
			"- Long-press an item (app/shortcut)<br />" + 
			"- Select 'Edit'<br />" + 
			"- Press the icon button<br />" + 
			"- Choose 'ADWTheme IconPacks'<br />" +
			"- Select <b>" + appName + "</b><br />" + 
			"- Choose your custom icon" + 
			"<br /><br />" +
			"<h4>GO LAUNCHER</h4>" + 
			"<b><i>Apply icons pack</i></b><br />" + 
			"- Go to your homescreen<br />" + 
			"- Press menu and select 'Themes'<br />" + 
			"- Press the 'Setting' button<br />" + 
			"- Select 'Icons'<br />" + 
			"- Select 'Theme icon'<br />" + 
			"- Select <b>" + appName + "</b>" + 
			"<br /><br />" +
			"<b><i>Apply single icon</i></b><br />" + 
			"- Long-press an item (app/shortcut)<br />" + 
			"- Click on 'Replace'<br />" + 
			"- Select 'Theme's icon'<br />" + 
			"- Change the 'Selected theme'<br />" +
			"- Select <b>" + appName + "</b><br />" + 
			"- Choose your custom icon" + 
			"<br /><br />" +
			"<h4>LAUNCHERPRO</h4>" +
			"<b><i>Apply icons pack</i></b><br />" + 
			"- Go to your homescreen<br />" + 
			"- Press menu and select 'Preferences'<br />" + 
			"- Select 'Theme Settings'<br />" + 
			"- Click on 'Icon Pack'<br />" + 
			"- Select <b>" + appName + "</b>" + 
			"<br /><br />" +
			"If you need more help feel free to contact us.";
			
		// Show dialog
		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
		builder.setTitle(appName + " " + appVersion);
		builder.setIcon(R.drawable.theme_icon);
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton("Contact us", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands off to EmailUtils, which opens a mail chooser or a fallback dialog.
				EmailUtils.sendContactEmail(context);
			}
		});
		builder.setNeutralButton("Website", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://www.iconspack.example");
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
		builder.setNegativeButton("Close", null);
		builder.setCanceledOnTouchOutside(false);
		builder.show();
	}
	
	/**
	 * Reapplies the column layout when the activity receives the new configuration itself, instead
	 * of being recreated.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Call the super since we're overriding it
		super.onConfigurationChanged(newConfig);

		updateHomeGridViewNumColumns(newConfig.orientation);
	}
	
	private void updateHomeGridViewNumColumns(int orientation) {
		int numColumns = 2, verticalSpacing;
		
		// Landscape gets 3 columns and 10dp spacing; portrait and any other value keep 2 columns
		// and 20dp. At density 2.0 that is 20 px versus 40 px.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			numColumns = 3;
			verticalSpacing = dpToPx(this, 10);
		} else {
			verticalSpacing = dpToPx(this, 20);
		}
		
		mHomeGridView.setNumColumns(numColumns);
		mHomeGridView.setVerticalSpacing(verticalSpacing);
	}
	
	/**
	 * Cached display density, with -1 meaning not yet read. It is static, so the first value read
	 * is kept for the rest of the process.
	 */
	private static float densityScale = -1;
	private static final float getDensityScale(Context context) {
		if (densityScale == -1) {
			DisplayMetrics dm = new DisplayMetrics();
			
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			// Fills dm from the default display; density is the dp-to-px scale, such as 1.5 on a
			// 240 dpi screen.
			wm.getDefaultDisplay().getMetrics(dm);
			
			densityScale = dm.density;
		}
		
		return densityScale;
	}

	/**
	 * Rounds to the nearest pixel: 0.5 is added before truncating, so 15.0 and 15.4 give 15.
	 */
	public static final int dpToPx(Context context, int dp) {
		// With density 1.5 and 10 dp, 15.0 + 0.5 = 15.5 is cast to 15. With density 0.75 and 10
		// dp, 7.5 + 0.5 = 8.0 gives 8, so halves round up.
		return (int) ((dp * getDensityScale(context)) + 0.5f);
	}

	/*****************************************************************************/
	
	/**
	 * Handles the home grid items
	 */
	static class HomeGridItem {
		/**
		 * Public fields that HomeGridAdapter reads directly when it binds a cell.
		 */
		public String name;
		public int drawableResId;
		public OnClickListener onClickListener;
		
		public HomeGridItem(String name, int drawableResId, OnClickListener onClickListener) {
			this.name = name;
			this.drawableResId = drawableResId;
			this.onClickListener = onClickListener;
		}
		
		/**
		 * Takes no arguments, unlike View.OnClickListener, so a tile's action does not depend on
		 * any view.
		 */
		public static interface OnClickListener {
			public void onClick();
		}
	}
	
	/*****************************************************************************/

	/**
	 * The home grid view items adapter
	 */
	static class HomeGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private List<HomeGridItem> mGridItems;
		
		public HomeGridAdapter(Context context, List<HomeGridItem> gridItems) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			
			// The list is kept, not copied, and the adapter never notifies the grid, so later
			// edits to the list show up only when cells are rebound.
			mGridItems = gridItems;
		}
		
		@Override
		public int getCount() {
			return mGridItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mGridItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids hold only while the list is unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Reuses a recycled cell when the grid supplies one. The image, the text and the
			// listener are all rebound below, so nothing from the cell's previous tile remains.
			if (view == null) {
				view = mInflater.inflate(R.layout.home_grid_item, parent, false);
			}
			
			HomeGridItem gridItem = mGridItems.get(position);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			TextView textView = (TextView) view.findViewById(R.id.text);
			
			imageView.setImageResource(gridItem.drawableResId);
			textView.setText(gridItem.name);
			
			// Bind the click listener
			final HomeGridItem.OnClickListener onClickListener = gridItem.onClickListener;
			// A new listener is set on every bind, replacing the one from the cell's previous
			// position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tile built with a null listener gives a cell that ignores clicks.
					if (onClickListener != null) {
						onClickListener.onClick();
					}
				}
			});
			
			return view;
		}
		
	}
	
}

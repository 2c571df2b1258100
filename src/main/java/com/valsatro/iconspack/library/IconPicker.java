/*
 * Shows every drawable listed in the icon_pack string array in a grid, and when started with
 * ACTION_PICK_ICON hands the tapped icon back to the caller. onCreate resolves each listed name to
 * a drawable id once and gives that id array to IconAdapter, which draws grid cell i from entry i.
 * So grid positions, adapter items and the click handler's index all point to the same icon. Any
 * other start leaves taps without effect.
 */
package com.valsatro.iconspack.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Shows the icons of the pack. Started by a launcher to pick one icon, it returns the tapped icon.
 */
public class IconPicker extends Activity {
	/**
	 * Compared with the starting intent's action; only a start carrying exactly this action turns
	 * grid taps into a picked result.
	 */
	public static final String ACTION_PICK_ICON = "org.adw.launcher.icons.ACTION_PICK_ICON";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icon_picker_layout);
		
		// The icons are listed by drawable name
		String[] iconNames = getResources().getStringArray(R.array.icon_pack);
		// Kept index-aligned with iconNames, and final so the click listener below can read it by
		// grid position.
		final int[] iconResIds = new int[iconNames.length];
		for (int i = 0; i < iconNames.length; i++) {
			iconResIds[i] = getResources().getIdentifier(iconNames[i], "drawable", getPackageName());
		}
		
		GridView iconGridView = (GridView) findViewById(R.id.icon_grid);
		iconGridView.setAdapter(new IconAdapter(iconResIds));
		
		if (ACTION_PICK_ICON.equals(getIntent().getAction())) {
			iconGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Give the launcher the tapped icon
					Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResIds[position]);
					// The decoded bitmap travels as the Parcelable extra "icon", and the finish()
					// right after delivers the result to the caller.
					setResult(RESULT_OK, new Intent().putExtra("icon", icon));
					finish();
				}
			});
		}
	}
	
	/*****************************************************************************/

	/**
	 * The icons grid adapter
	 */
	class IconAdapter extends BaseAdapter {
		private int[] mIconResIds;
		
		public IconAdapter(int[] iconResIds) {
			mIconResIds = iconResIds;
		}
		
		@Override
		public int getCount() {
			return mIconResIds.length;
		}

		@Override
		public Object getItem(int position) {
			return mIconResIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			
			// Only a new view gets its padding; a recycled convertView already has it and just
			// swaps its image.
			if (imageView == null) {
				imageView = new ImageView(IconPicker.this);
				int padding = getResources().getDimensionPixelSize(R.dimen.icon_view_padding);
				imageView.setPadding(padding, padding, padding, padding);
			}
			
			imageView.setImageResource(mIconResIds[position]);
			return imageView;
		}
	}
}

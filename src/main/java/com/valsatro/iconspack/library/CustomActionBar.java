/*
 * Wraps a title bar that already sits in an activity's content view. The constructor looks up the
 * bar, its title text and its button row by id, so it must run after setContentView, or the later
 * calls fail on null views. setTitle, show and hide act on those views. Each addActionItem call
 * inflates one item and appends it to the row, so items appear in call order.
 */
package com.valsatro.iconspack.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Custom Actionbar class. 
 */
public class CustomActionBar {
	
	// Used by the custom action bar. 
	private Activity mActivity;
	private LayoutInflater mInflater;
	private ViewGroup mTitleBarLayout, mActionItemsLayout;
	private TextView mTitleTextView;
	
	/**
	 * @param activity Reference to the activity
	 */
	public CustomActionBar(Activity activity) {
		// Initialize some general stuff
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();
		
		// Initialize some views
		mTitleBarLayout = (ViewGroup) mActivity.findViewById(R.id.custom_actionbar_layout);
		mActionItemsLayout = (ViewGroup) mActivity.findViewById(R.id.custom_actionbar_buttons_layout);
		mTitleTextView = (TextView) mActivity.findViewById(R.id.custom_actionbar_title);
	}

	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}
	
	public void addActionItem(int iconResource, CharSequence text, View.OnClickListener onClickListener) {
		// Inflated against the row so its layout params suit that parent, but not attached yet;
		// addView below attaches it at the end of the row.
		View actionMenuLayout = mInflater.inflate(R.layout.custom_actionbar_menu_item, mActionItemsLayout, false);
		
		ImageButton actionMenuImageBtn = (ImageButton) actionMenuLayout.findViewById(R.id.custom_actionbar_menu_item_icon);
		// -1 means no icon: the image button is set to GONE so it takes no space, which is what
		// the text-only overload relies on.
		if (iconResource != -1) {
			actionMenuImageBtn.setImageResource(iconResource);
		} else {
			actionMenuImageBtn.setVisibility(View.GONE);
		}
		
		// A null text leaves the text button as the item layout defines it; only a given text
		// forces it visible.
		if (text != null) {
			Button actionMenuTextButton = (Button) actionMenuLayout.findViewById(R.id.custom_actionbar_menu_item_text);
			actionMenuTextButton.setText(text);
			actionMenuTextButton.setVisibility(View.VISIBLE);
		}
		
		// The listener goes on the whole item view, not on either button, so a single handler
		// serves the item.
		actionMenuLayout.setOnClickListener(onClickListener);
		mActionItemsLayout.addView(actionMenuLayout);
	}
	
	public void addActionItem(int iconResource, View.OnClickListener onClickListener) {
		addActionItem(iconResource, null, onClickListener);
	}
	
	public void addActionItem(CharSequence text, View.OnClickListener onClickListener) {
		addActionItem(-1, text, onClickListener);
	}
	
	public void show() {
		mTitleBarLayout.setVisibility(View.VISIBLE);
	}

	public void hide() {
		mTitleBarLayout.setVisibility(View.GONE);
	}
	
}

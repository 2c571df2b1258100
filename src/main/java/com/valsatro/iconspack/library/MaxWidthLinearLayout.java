package com.valsatro.iconspack.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {

	/**
	 * Stays unlimited only until setup reads the dimension in the constructor.
	 */
	private int mMaxWidth = Integer.MAX_VALUE;
	
	public MaxWidthLinearLayout(Context context) {
		this(context, null);
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Determine the max width of the layout.
		setup(context, attrs);
	}
	
	private void setup(Context context, AttributeSet attrs) {
		// Get max width
		mMaxWidth = context.getResources().getDimensionPixelSize(R.dimen.home_grid_item_max_width);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure first, then cap; a layout wider than the max is measured again at the max
		// width, so its children and its height fit the capped width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (getMeasuredWidth() > mMaxWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

}

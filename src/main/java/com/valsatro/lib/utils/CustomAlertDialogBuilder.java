package com.valsatro.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * An AlertDialog.Builder that can also set whether a touch outside the dialog cancels it.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
	
	/**
	 * Null until set: the dialog then keeps its theme's default.
	 */
	private Boolean mCanceledOnTouchOutside;
	
	public CustomAlertDialogBuilder(Context context) {
		super(context);
	}
	
	/**
	 * Kept here and applied in show(), after the dialog exists.
	 */
	public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
		mCanceledOnTouchOutside = cancel;
		return this;
	}
	
	@Override
	public AlertDialog show() {
		// Only show() applies the setting. A dialog taken from create() alone keeps its default.
		AlertDialog dialog = create();
		if (mCanceledOnTouchOutside != null) {
			dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
		}
		dialog.show();
		return dialog;
	}
}

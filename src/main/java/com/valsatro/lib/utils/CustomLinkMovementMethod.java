package com.valsatro.lib.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that survives a link no app can open, and tells a listener of each link
 * tapped.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
	
	public interface OnLinkClickedListener {
		void onLinkClicked(TextView textView, ClickableSpan clickableSpan, boolean errorOccured);
	}
	
	/**
	 * One instance and one listener are shared by every TextView using this method. Setting a
	 * listener replaces it for all of them.
	 */
	private static CustomLinkMovementMethod sInstance;
	private static OnLinkClickedListener sOnLinkClickedListener;
	
	public static MovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new CustomLinkMovementMethod();
		}
		return sInstance;
	}
	
	public static void setOnLinkClickedListener(OnLinkClickedListener onLinkClickedListener) {
		sOnLinkClickedListener = onLinkClickedListener;
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Only an ACTION_UP over a link is handled here. DOWN, MOVE and touches off a link go to
		// LinkMovementMethod.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Find the link under the touch, as LinkMovementMethod does
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			// An empty range at off returns every ClickableSpan covering that character. Only the
			// first one is acted on.
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			
			if (links.length != 0) {
				boolean errorOccured = false;
				try {
					if (links[0] instanceof URLSpan) {
						// URLSpan.onClick swallows a missing activity on newer platforms, so the
						// link's URL is opened here, where that failure can be seen.
						Uri uri = Uri.parse(((URLSpan) links[0]).getURL());
						widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
					} else {
						links[0].onClick(widget);
					}
				} catch (Exception e) {
					// e.g. no activity found for the link's URL
					errorOccured = true;
				}
				
				// The listener hears of every tapped link, with errorOccured set when opening it
				// threw.
				if (sOnLinkClickedListener != null) {
					sOnLinkClickedListener.onLinkClicked(widget, links[0], errorOccured);
				}
				// The touch is consumed even on failure, so the base class never opens the same
				// link a second time.
				return true;
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}

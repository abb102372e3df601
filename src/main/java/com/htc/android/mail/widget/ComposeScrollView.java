/*
 * Vertical scroll view for the compose screen that also passes horizontal drags to the editable
 * and quoted web views it was given. onInterceptTouchEvent records the down point and takes over a
 * gesture once it turns mostly horizontal beyond the system touch slop over one of those web
 * views. After that, onTouchEvent scrolls the web view under the finger horizontally and itself
 * vertically by each move's delta. Without interception, horizontal moves still scroll the web
 * views before the default handling runs, and scroll changes are forwarded to both web views and
 * an optional callback.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.htc.android.mail.ComposeWebView;
import com.htc.android.mail.compose.ComposeUtil;

public class ComposeScrollView extends ScrollView {

	/**
	 * Once onInterceptTouchEvent returns true, Android sends the rest of the gesture to
	 * onTouchEvent without calling it again, so this stays set until the next gesture's first
	 * intercept call.
	 */
	private boolean intercepting;
	
	/**
	 * lastX/lastY hold the previous event's position for per-move deltas; downX/downY hold the
	 * gesture's start for slop tests.
	 */
	private float lastX, lastY;
	private float downX, downY;
	private int touchSlop;
	private ComposeWebView quotedWebView;
	private ComposeWebView editableWebView;
	private ComposeUtil.ComposeCallback scrollCallback;

	public Context context;
	
	public ComposeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroll(context);
	}

	public ComposeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroll(context);
	}

	public ComposeScrollView(Context context) {
		super(context);
		initScroll(context);
	}
	
	private void initScroll(Context context) {
		this.context = context; 
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}

	/**
	 * scrollX = lastX - x, so a finger moving left scrolls content forward: lastX 300, x 280 gives
	 * +20. Each web view scrolls only if the raw touch lies inside it, and clampScrollX bounds the
	 * new offset.
	 */
	private void scrollWebViews(MotionEvent event, float lastX) {
		float newX = lastX;
		float x = event.getX();
		float scrollX = newX - x;

		if (editableWebView != null && isTouchInside(editableWebView, event)) {
			int offset = editableWebView.clampScrollX(editableWebView.getScrollX() + (int) scrollX);
			editableWebView.scrollTo(offset, 0);
		}
		if (quotedWebView != null && isTouchInside(quotedWebView, event)) {
			int offset = quotedWebView.clampScrollX((int) scrollX + quotedWebView.getScrollX());
			quotedWebView.scrollTo(offset, 0);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (!intercepting) {
			
			switch (action) {
			case MotionEvent.ACTION_MOVE: {
				float newX = event.getX();
				float newY = event.getY();
				float dx = Math.abs(downX - newX);
				float dy = Math.abs(downY - newY);
				// Only mostly horizontal drags past the slop move the web views here; super still
				// gets the event for vertical scrolling.
				if (dx > dy && dx > touchSlop) {
					scrollWebViews(event, lastX);
				}
				
				lastX = event.getX();
				lastY = event.getY();
				break;
			}
			default:
				break;
			}
			return super.onTouchEvent(event);
		} else {
			// While intercepting, both axes are handled here and the event is consumed, so the
			// default scrolling is skipped.
			switch (action) {
			case MotionEvent.ACTION_MOVE: {
				scrollWebViews(event, lastX);
				float scrollY = lastY - event.getY();
				scrollBy(0, (int) scrollY);
				lastX = event.getX();
				lastY = event.getY();
				break;
			}
			}
			return true;
		}
	}

	/**
	 * Compares raw screen coordinates with the child's on-screen bounds, edges included; false
	 * when either argument is null.
	 */
	private boolean isTouchInside(View child, MotionEvent event) {
		boolean result = false;
		if (child != null && event != null) {
			float touchRawX = event.getRawX();
			float touchRawY = event.getRawY();
			
			int[] location = new int[2];
			child.getLocationOnScreen(location);
			int screenLeft = location[0];
			int screenTop = location[1]; 
			int w = child.getWidth();
			int h = child.getHeight();
			if (touchRawX < screenLeft || touchRawX > screenLeft + w || touchRawY < screenTop || touchRawY > screenTop + h) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		float curX = event.getX();
		float curY = event.getY();
		float dx = 0, dy = 0;

		// Reset on every event, so intercepting lasts only as long as the drag is still
		// horizontal and over a web view.
		intercepting = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE: {
			dx = Math.abs(curX - downX);
			dy = Math.abs(curY - downY);
			if (dx > dy && dx > touchSlop) {
				if ((editableWebView != null && isTouchInside(editableWebView, event))|| (quotedWebView != null && isTouchInside(quotedWebView, event))) {
					intercepting = true;
				}
			}
			lastX = curX;
			lastY = curY;
			break;
		}
		// Down sets both the start and the last point, so the first move's delta is measured from
		// it.
		case MotionEvent.ACTION_DOWN:
			lastX = curX;
			lastY = curY;
			downX = curX;
			downY = curY;
			break;
		}
		
		return intercepting ? true : super.onInterceptTouchEvent(event);
	}
	
	public void setScrollViewCallBack(ComposeUtil.ComposeCallback callback) {
	    scrollCallback = callback;
	}

	public void setQuotedWebView(ComposeWebView wv) {
		quotedWebView = wv;
	}

	public void setEditableWebView(ComposeWebView wv) {
		editableWebView = wv;
	}
	
    @Override
    protected void onScrollChanged(int curScrollX, int curScrollY, int prevScrollX, int prevScrollY) {
        if (quotedWebView != null) {
        	quotedWebView.onScrollChanged(curScrollX, curScrollY, prevScrollX, prevScrollY);
        }
        if (editableWebView != null) {
        	editableWebView.onScrollChanged(curScrollX, curScrollY, prevScrollX, prevScrollY);
        }
        if (scrollCallback != null) {
        	scrollCallback.onComplete();
        }
        super.onScrollChanged(curScrollX, curScrollY, prevScrollX, prevScrollY);
    }
	
}

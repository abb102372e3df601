/*
 * Base for list-backed popup bubbles: show() either resizes an already displayed popup through
 * update() or sets its size and window layout modes and shows it as a drop-down under the anchor
 * view. The drop-down path also installs TouchListener as the window's touch interceptor. A 250 ms
 * press inside the popup runs ShowTask, as does a touch scroll handled by ScrollListener; either
 * one sets mode 2 and calls show() again, and only then does isShowing() return true.
 * AdapterDataObserver re-measures the width and re-shows the popup when the adapter data changes.
 * Subclasses supply the list view, item counts, measurements, layout() and dismissDropDown().
 */
package com.htc.lib1.popup.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.htc.lib1.cc.CcResources;

public abstract class AbsListPopupBubble extends BasePopupWindow {

	protected String logTag = "AbsListPopupBubbleWindow";
	
	protected Context context;
	protected View bubbleContainer;

	private View.OnTouchListener userTouchListener;

	protected View anchorView;

	protected AdapterView.OnItemClickListener itemClickListener;

	protected AdapterView.OnItemSelectedListener itemSelectedListener;

	protected DataSetObserver dataObserver;

	protected int cachedWidth = 0;
	protected int contentWidth = 0;
	protected boolean wrapContent = false;
	protected int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected int height = ViewGroup.LayoutParams.WRAP_CONTENT;
	protected boolean dropDownAlwaysVisible = false;
	protected boolean forceIgnoreOutsideTouch = false;
	/**
	 * ShowTask moves the popup to mode 2 only when the visible item count is at most this; the
	 * default puts no limit on it.
	 */
	int maxItemCount = Integer.MAX_VALUE;

	protected int offset = 0;
	protected int margin;
	protected int minWidth;
	protected int maxWidth;

	protected boolean forceLayout;

	protected final ShowTask showTask = new ShowTask();
	protected final TouchListener dropTouchListener = new TouchListener();
	protected final ScrollListener scrollListener = new ScrollListener();
	protected Runnable pendingAction;

	protected final LayoutTask layoutTask = new LayoutTask();

	protected int horizontalOffset;
	protected int verticalOffset;

	protected Handler handler = new Handler();

	protected Drawable background;

	protected Rect paddingRect = new Rect();

	/**
	 * Hash of the thread that built the popup; AdapterDataObserver.onChanged logs when it runs on
	 * a thread with a different hash.
	 */
	protected int threadId = -1;

	public AbsListPopupBubble(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
		Resources resources = context.getResources();
		setPopupMode(1);
		margin = resources
				.getDimensionPixelOffset(CcResources.DimenRes.margin_m);
		final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		
		// Width bounds are based on the smaller screen dimension
		final int smallestScreenWidth;
		if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
			smallestScreenWidth = displayMetrics.widthPixels;
		} else {
			smallestScreenWidth = displayMetrics.heightPixels;
		}
		// For a 1080-pixel smaller side and a 32-pixel margin, minWidth = 756 - 32 = 724 and
		// maxWidth = 1080 - 64 = 1016.
		minWidth = (int) (smallestScreenWidth * 0.7f - margin);
		maxWidth = smallestScreenWidth - margin * 2;
		threadId = Thread.currentThread().hashCode();
	}

	public void show() {
		int heightSpec = getDefaultHeight();
		View v = getListView();
		boolean showing = isShowing();

		// The anchor's parent may only scroll while the popup is not yet in mode 2.
		setAllowScrollingAnchorParent(!showing);

		if (isPopupShowing()) {
			// Already on screen: resize in place
			int widthSpec;
			// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values.
			if (width == -1)
				widthSpec = -1;
			else if (width == -2)
				widthSpec = computeWidth();
			else
				widthSpec = width;

			// A MATCH_PARENT height uses height mode -1 only before mode 2; in mode 2 the height
			// from getDefaultHeight() is kept with mode 0.
			if (height == -1) {
				if (!showing)
					heightSpec = -1;
				if (showing) {
					setWindowLayoutMode(width != -1 ? 0 : -1, 0);
				} else {
					setWindowLayoutMode(width == -1 ? -1 : 0, -1);
				}
			} else if (height != -2) {
				heightSpec = height;
			}

			setOutsideTouchable(!(forceIgnoreOutsideTouch || dropDownAlwaysVisible));
			update(getAnchorView(), horizontalOffset, verticalOffset, widthSpec, heightSpec);
		} else {
			// Explicit sizes go to the base window through super.setWidth/setHeight, because this
			// class's overrides only record the requested value; mode 0 tells the window to use
			// them.
			int widthSpec;
			if (width == -1) {
				widthSpec = -1;
			} else if (width == -2) {
				super.setWidth(computeWidth());
				widthSpec = 0;
			} else {
				super.setWidth(width);
				widthSpec = 0;
			}

			int heightMode;
			if (height == -1) {
				heightMode = -1;
			} else if (height == -2) {
				super.setHeight(heightSpec);
				heightMode = 0;
			} else {
				super.setHeight(height);
				heightMode = 0;
			}

			setWindowLayoutMode(widthSpec, heightMode);
			setClipToScreenEnabled(true);
			setOutsideTouchable(!(forceIgnoreOutsideTouch || dropDownAlwaysVisible));
			showAsDropDown(getAnchorView(), horizontalOffset, verticalOffset);
			// Installed through super because this class's setTouchInterceptor only stores the
			// user's listener, which TouchListener forwards to.
			super.setTouchInterceptor(dropTouchListener);
			if (v != null) {
				setMode(-1);
			}
		}

		// With forceLayout, layout runs only in touch mode; otherwise it runs now and once more
		// after the posted LayoutTask, once queued work has run.
		if (forceLayout) {
			 if (v != null && v.isInTouchMode()) {
			 layout();
			 }
		} else {
			layout();
			handler.post(layoutTask);
		}
	}

	/**
	 * Clamps the anchor width to [minWidth, maxWidth]; for example, anchor 300 with bounds
	 * 724..1016 gives 724. Requires a non-null anchor.
	 */
	private int computeWidth() {
		return Math.min(Math.max(getAnchorView().getWidth(), minWidth),
				maxWidth);
	}

	@Override
	public void onDismiss() {
		super.onDismiss();

		removeBubbleView();
		setContentView(null);
	}

	/**
	 * Also cancels any pending ShowTask so that it cannot re-show the popup after detach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		removeBubbleView();
		setContentView(null);

		dismissDropDown();
		handler.removeCallbacks(showTask);
	}

	protected abstract void dismissDropDown();

	public View getAnchorView() {
		return anchorView;
	}

	public boolean isShowing() {
		return getPopupMode() == 2;
	}

	public void setAnchorView(View anchor) {
		anchorView = anchor;
	}

	/**
	 * Returns the requested width, which may be -1 or -2; getBaseWidth() returns the base window's
	 * value.
	 */
	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setWidth(int width) {
		Drawable bg = getBackground();
		if (bg != null) {
			bg.getPadding(paddingRect);
			applyContentWidth(width - paddingRect.left - paddingRect.right);
		}
		this.width = resolveWidth(width);
	}

	/**
	 * Inverse of setWidth: the bubble width is the measured width plus background padding; without
	 * a background, width stays unchanged.
	 */
	public void setContentWidth(int width) {
		applyContentWidth(width);
		int bubbleWidth = measureWidth(width);

		Drawable bg = getBackground();
		if (bg != null) {
			bg.getPadding(paddingRect);
			this.width = bubbleWidth + (paddingRect.left + paddingRect.right);
		}
	}

	@Override
	public int getHeight() {
		return height;
	}

	public int getBaseHeight() {
		return super.getHeight();
	}

	public int getBaseWidth() {
		return super.getWidth();
	}

	/**
	 * Only recorded; it takes effect on the next show().
	 */
	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void setOnDismissListener(OnDismissListener ondismiss) {
		super.setOnDismissListener(ondismiss);
	}

	protected void removeBubbleView() {
		if (bubbleContainer != null) {
			ViewParent pr = bubbleContainer.getParent();
			if (pr instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) pr;
				vg.removeView(bubbleContainer);
			}
		}
	}

	/**
	 * A press starting inside the displayed window schedules ShowTask after 250 ms and ACTION_UP
	 * cancels it, so only a hold lasting that long moves the popup to mode 2. Returns true only
	 * when the user's listener consumes the event.
	 */
	protected class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			int action = event.getAction();
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (action == MotionEvent.ACTION_DOWN && isPopupShowing() && x >= 0
					&& x < getBaseWidth() && y >= 0 && y < getBaseHeight()) {
				handler.postDelayed(showTask, 250);
			} else if (action == MotionEvent.ACTION_UP) {
				handler.removeCallbacks(showTask);
			}

			// Forward to user set OnTouchListener
			if (userTouchListener != null) {
				if (userTouchListener.onTouch(v, event)) {
					result = true;
				}
			}

			return result;
		}
	}

	protected class ShowTask implements Runnable {
		@Override
		public void run() {

			// Requires a list, at least as many items as are visible, a visible count within
			// maxItemCount, and a displayed popup; the second show() then takes the resize branch.
			if (getListView() != null && getItemCount() >= getVisibleItemCount()
					&& getVisibleItemCount() <= maxItemCount
					&& AbsListPopupBubble.this.isPopupShowing()) {
				setPopupMode(2);

				show();
			}
		}
	}

	protected class ScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A touch scroll before mode 2 cancels the delayed ShowTask and runs it at once.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL
					&& !isShowing() && getContentView() != null) {
				handler.removeCallbacks(showTask);
				if (showTask != null) {
					showTask.run();
				}
			}
		}
	}

	protected class LayoutTask implements Runnable {
		@Override
		public void run() {
			layout();
		}
	}

	abstract void layout();

	abstract void setMode(int mode);

	protected abstract int getDefaultHeight();

	protected abstract View getListView();

	protected abstract int getItemCount();

	protected abstract int getVisibleItemCount();

	protected abstract boolean isEmpty();

	protected class AdapterDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {

			int currentThreadId = Thread.currentThread().hashCode();
			// Compares thread hashes only to log the change; processing continues either way.
			if (currentThreadId != threadId) {
				Log.i(logTag,
						"thread changed:" + threadId + "-" + currentThreadId);
			}
			View v = getListView();
			if (isPopupShowing() && v == null) {
				System.out
						.println("jdoe Strange! mDropDownList is null when showing");
			} else if (isPopupShowing()) {
				if(!isEmpty())
				{
				// With wrapContent and a positive width, only contentWidth is refreshed. Otherwise
				// the bubble grows through setContentWidth when the measured width plus padding
				// exceeds the current width; it never shrinks here.
				if (wrapContent && width > 0) {
					contentWidth = getContentWidth();
				} else {
					int newWidth = getMeasuredWidth();
					Drawable bg = getBackground();
					if (bg != null) {
						bg.getPadding(paddingRect);
						if (newWidth + paddingRect.left + paddingRect.right > width) {
							setContentWidth(newWidth);
						}
					}
				}
				}
				// Re-shows the popup even when the adapter is empty.
				show();
			}
		}

		@Override
		public void onInvalidated() {
			 onDismiss();
		}
	}

	protected abstract int getMeasuredWidth();

	protected abstract int getContentWidth();

	@Override
	public void setTouchInterceptor(View.OnTouchListener l) {
		userTouchListener = l;
	}

}

/*
 * A view pager that declines to intercept multi-finger move events and otherwise defers to the
 * base pager. Its SwipeHelper reports active only for the span of each onInterceptTouchEvent call
 * and keeps the last event readable afterwards. It also lazily builds a controller bound to the
 * hosting ReadThreadActivity.
 */
package com.htc.android.mail.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.htc.android.mail.activity.ReadThreadActivity;
import com.htc.android.mail.autotest.DetailViewSRController;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.ISREntry;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;

import java.lang.ref.WeakReference;

public class MailThreadViewPager extends HtcViewPager implements ISREntry{
	public static class SwipeHelper {
		private boolean swiping = false;
		/**
		 * Holds the last intercepted event even after end() is called; it is not cleared.
		 */
		private MotionEvent lastEvent;
		
		public void start(MotionEvent event) {
			swiping = true;
			lastEvent = event;
		}
		
		public void end() {
			swiping = false;
		}
		
		public boolean isActive() {
			return swiping;
		}
		
		public MotionEvent getEvent() {
			return lastEvent;
		}		
	}
	
	private SwipeHelper pagerSwipeHelper = new SwipeHelper();
    private CSRController srController;

	public MailThreadViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	

	public MailThreadViewPager(Context context) {
		super(context);
	}

	public SwipeHelper getPagerSwipeHelper() {
		return pagerSwipeHelper;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean retval = false;
		pagerSwipeHelper.start(event);
		// A two-finger move returns false without calling the base class, so the pager does not
		// start paging on it.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE
				&& event.getPointerCount() > 1) {
			retval = false;				
		} else {
			retval = super.onInterceptTouchEvent(event);
		}
		pagerSwipeHelper.end();
		return retval;
	}

	@Override
	public CSRController getSRController() {
		if (srController == null) {
			// The cast requires this view to have a ReadThreadActivity as its context; the
			// activity is passed on only through a WeakReference.
			ReadThreadActivity activity = (ReadThreadActivity) getContext();
			ReadThreadActivity.ActivityReference reference = new ReadThreadActivity.ActivityReference(new WeakReference<ReadThreadActivity>(activity));
			srController = new DetailViewSRController(reference, new Handler(Looper.getMainLooper()));
		}
		return srController;
	}
}

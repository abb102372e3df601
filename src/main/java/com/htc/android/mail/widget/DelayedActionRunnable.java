/*
 * Runs the delayed half of a header click: it marks a collapse-item header so it is not recycled
 * at once, then asks the header's callback to expand the given message id.
 */
package com.htc.android.mail.widget;

class DelayedActionRunnable implements Runnable {
	final HeaderDelayedClickListener owner;
	final long id;

	DelayedActionRunnable(HeaderDelayedClickListener context, long id) {
		owner = context;
		this.id = id;
	}

	@Override
	public void run() {
		if(owner.header instanceof ReadScreenCollapseItem)
			((ReadScreenCollapseItem) owner.header).setPreventRecycleImmediately(true);

		if (owner.header.mCallback != null) {
			owner.header.mCallback.onReadItemHeaderExpand(id);
		}
	}

}

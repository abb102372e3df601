/*
 * Defers a header click: it posts a DelayedActionRunnable to the header's message queue, to run
 * 200 ms later.
 */
package com.htc.android.mail.widget;

import android.view.View;

class HeaderDelayedClickListener implements View.OnClickListener {

	final ReadItemHeader header;

	HeaderDelayedClickListener(ReadItemHeader context) {
		header = context;
	}

	@Override
	public void onClick(View v) {
		if (header.mCallback != null) {
            // The id is taken now, at click time, so a rebind during the delay does not change
            // which message expands.
            long m_id = header.mItem == null ? -1 : header.mItem.messageId;
            header.postDelayed(new DelayedActionRunnable(this, m_id), 200);
        }
	}
}

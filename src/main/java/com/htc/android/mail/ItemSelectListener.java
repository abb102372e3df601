/*
 * For a tapped attachment view, stores its Attachment tag and that attachment's indicator view on
 * the activity, then calls showAttachOption.
 */
package com.htc.android.mail;

import android.view.View;

class ItemSelectListener implements View.OnClickListener {

	final ComposeActivity activity;

	ItemSelectListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View v) {
		activity.attachment = (Attachment) v.getTag();
		activity.anchorView = activity.attachment.indicatorView;
		activity.showAttachOption();
	}
}

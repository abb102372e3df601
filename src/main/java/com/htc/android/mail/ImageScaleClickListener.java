/*
 * Starts loading the pending attachments with a scale chosen from the compression menu. Item 0
 * uses the constructor without a factor, and items 1 to 3 pass 0.75, 0.5 and 0.25. Each choice
 * stores a new AddAttachmentsTask in attachmentLoadTask and then executes it on mSendState's
 * attachment URIs, using the adapter, result intent and dirty flag from that same state.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class ImageScaleClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	ImageScaleClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
		case 0:
			activity.attachmentLoadTask = activity.new AddAttachmentsTask(activity, activity.attachmentAdapter, activity.mSendState.resultIntent, activity.mSendState.dirty);
			activity.attachmentLoadTask.execute(activity.mSendState.attachmentUris);
			break;
		case 1:
			activity.attachmentLoadTask = activity.new AddAttachmentsTask(activity, activity.attachmentAdapter, activity.mSendState.resultIntent, activity.mSendState.dirty, 0.75f);
			activity.attachmentLoadTask.execute(activity.mSendState.attachmentUris);
			break;
		case 2:
			activity.attachmentLoadTask = activity.new AddAttachmentsTask(activity, activity.attachmentAdapter, activity.mSendState.resultIntent, activity.mSendState.dirty, 0.5f);
			activity.attachmentLoadTask.execute(activity.mSendState.attachmentUris);
			break;
		case 3:
			activity.attachmentLoadTask = activity.new AddAttachmentsTask(activity, activity.attachmentAdapter, activity.mSendState.resultIntent, activity.mSendState.dirty, 0.25f);
			activity.attachmentLoadTask.execute(activity.mSendState.attachmentUris);
			break;
		// Other indexes start no task, so attachmentLoadTask keeps its earlier value.
		default:
			break;
		}

	}

}

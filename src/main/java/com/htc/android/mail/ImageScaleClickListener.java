package com.htc.android.mail;

import android.content.DialogInterface;

class ImageScaleClickListener implements DialogInterface.OnClickListener {
	final ComposeActivity activity;
	ImageScaleClickListener(ComposeActivity act){
		this.activity=act;
	}
	public void onClick(final DialogInterface dialog, final int which) {
		// Position picks the image scale: 0 keeps the original size, 1 to 3 pass 0.75, 0.5 and
		// 0.25.
		switch (which) {
		case 0:
			// Each choice replaces attachTask2 with a fresh task run on the pending send state
			// items.
			activity.attachTask2 = activity.new AttachImageTask(activity, activity.attachmentAdapter, activity.mSendState.target, activity.mSendState.option);
			activity.attachTask2.execute(activity.mSendState.items);
			break;
		case 1:
			activity.attachTask2 = activity.new AttachImageTask(activity, activity.attachmentAdapter, activity.mSendState.target, activity.mSendState.option, 0.75f);
			activity.attachTask2.execute(activity.mSendState.items);
			break;
		case 2:
			activity.attachTask2 = activity.new AttachImageTask(activity, activity.attachmentAdapter, activity.mSendState.target, activity.mSendState.option, 0.5f);
			activity.attachTask2.execute(activity.mSendState.items);
			break;
		case 3:
			activity.attachTask2 = activity.new AttachImageTask(activity, activity.attachmentAdapter, activity.mSendState.target, activity.mSendState.option, 0.25f);
			activity.attachTask2.execute(activity.mSendState.items);
			break;
		default:
			break;
		}

	}

}

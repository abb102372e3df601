/*
 * On the dialog button, marks the activity as sending and runs finishSendMail on a new
 * minimum-priority thread, keeping it off the UI thread that calls onClick.
 */
package com.htc.android.mail;

import android.content.DialogInterface;

class SmtpFinishSendListener implements DialogInterface.OnClickListener{

	final ComposeActivity activity;

	SmtpFinishSendListener(ComposeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (MailSettings.debugLog) Logger.log("ComposeActivity","mSmtpFinishSendMail>");
		activity.setSendingState(true);
		Thread mSmtpFinishSendMailThread = new Thread(new SmtpFinishSendRunnable(this), "SmtpFinishSendMailThread");
		mSmtpFinishSendMailThread.setPriority(Thread.MIN_PRIORITY);
		mSmtpFinishSendMailThread.start();
	}
}

/*
 * Runs on the SMTP finish-send thread: calls finishSendMail with null and prints any exception.
 * The finally block clears the sending state, so it is reset even when sending throws.
 */
package com.htc.android.mail;

class SmtpFinishSendRunnable implements Runnable {

	final SmtpFinishSendListener listener;

	SmtpFinishSendRunnable(SmtpFinishSendListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			listener.activity.finishSendMail(null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			listener.activity.setSendingState(false);
		}
		if (MailSettings.debugLog) Logger.log("ComposeActivity","finish mSmtpFinishSendMail>");
	}
}

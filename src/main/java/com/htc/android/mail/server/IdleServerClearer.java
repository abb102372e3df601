/*
 * Starts MailIntentService with the CLEAR_IDLE_SERVER action through an explicit component name;
 * ServerPool.getInstance registers one of these as a ScreenUtil listener.
 */
package com.htc.android.mail.server;

import android.content.Context;
import android.content.Intent;

final class IdleServerClearer implements Runnable {
	final Context context;

	IdleServerClearer(Context context) {
		this.context = context;
	}

	public void run() {
		Intent intent = new Intent("com.htc.android.mail.mailservice.MailIntentService.CLEAR_IDLE_SERVER");
		intent.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailIntentService");
		context.startService(intent);
	}
}

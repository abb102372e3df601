/*
 * Process-wide singleton that posts toasts through a Handler, so showToast can be called from any
 * thread and the toast appears on the Handler's thread.
 */
package com.htc.android.mail.util;

import android.content.Context;
import android.os.Handler;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

public class ToastUtil {
	Context context;
	private Handler handler;
	static boolean debugEnabled = MailSettings.debugLog;
	private static ToastUtil instance;

	private ToastUtil(Context context) {
		this.context = context.getApplicationContext();
		// Handler() binds to the Looper of the thread that first calls getInstance, which must
		// have one.
		handler = new Handler();
	}
	
	public static ToastUtil getInstance(Context context) {
		if(context == null) {
			if(debugEnabled)
				Logger.log("ToastUtil", "context is null");
			return null;
		}
		// The first non-null Context creates the instance; later Contexts are ignored.
		if(instance == null) {
			instance = new ToastUtil(context);
		}
		return instance;
	}

	public void showToast(CharSequence message, int duration) {
		if(context == null) {
			if(debugEnabled)
				Logger.log("ToastUtil", "context is null");
			return;
		}
		handler.post(new ToastRunnable(this, message, duration));
	}

}

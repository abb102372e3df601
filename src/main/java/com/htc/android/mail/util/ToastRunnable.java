/*
 * Shows one toast with the ToastUtil's context; ToastUtil.showToast posts it.
 */
package com.htc.android.mail.util;

import android.widget.Toast;

import com.htc.android.mail.Logger;

class ToastRunnable implements Runnable {
	final ToastUtil toastUtil;
	final CharSequence message;
	final int duration;

	ToastRunnable(ToastUtil toastUtil, CharSequence message, int duration) {
		this.toastUtil = toastUtil;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public void run() {
		// Any exception from building or showing the toast is swallowed, and logged only when
		// debugging.
		try {
			Toast.makeText(toastUtil.context, message, duration).show();
		} catch (Exception e) {
			if (ToastUtil.debugEnabled)
				Logger.log("ToastUtil", "toast exception: " + e);
		}
	}
}

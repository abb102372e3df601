/*
 * Forces a file's data to storage: it opens the file read-only, calls sync on its descriptor, then
 * closes it. On any exception it logs and returns early, skipping the finish log.
 */
package com.htc.android.mail;

import android.os.ParcelFileDescriptor;

import java.io.File;

class ForceSyncRunnable implements Runnable {

	final ComposeActivity activity;
	final File file;

	ForceSyncRunnable(ComposeActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void run() {
		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_ONLY);
			pfd.getFileDescriptor().sync();
			pfd.close();
		} catch (Exception e) {
			Logger.log("ComposeActivity", "write file excetion>" + e);
			return;
		}
		if (MailSettings.debugLog) Logger.log("ComposeActivity", "finish ForceSyncThread>");
	}
}

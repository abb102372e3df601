/*
 * Content observer that, on every change notification, sets the compose activity's
 * isAttachmentChanged flag. When a draft has been saved and no dialog is showing, it also has the
 * activity revalidate its recipients.
 */
package com.htc.android.mail;

import android.database.ContentObserver;
import android.os.Handler;

class ContactsObserver extends ContentObserver {
    final ComposeActivity activity;

	ContactsObserver(final ComposeActivity activity, Handler h)
	{
		super(h);
		this.activity=activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		if(MailSettings.debugLog)
			Logger.info("ComposeActivity", "contacts changed");
		activity.isAttachmentChanged = true;

		if (activity.isDraftSaved && !activity.isDialogShown) {

			activity.revalidateRecipients();
		}
	}
}

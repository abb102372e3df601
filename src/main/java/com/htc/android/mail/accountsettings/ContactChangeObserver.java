/*
 * Marks ContactListFragment's cached contacts stale whenever the contacts provider reports a
 * change, and refreshes at once only if the fragment is resumed and has not refreshed since its
 * last pause.
 */
package com.htc.android.mail.accountsettings;

import android.database.ContentObserver;
import android.os.Handler;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

class ContactChangeObserver extends ContentObserver
{
	final ContactListFragment owner;

	ContactChangeObserver(ContactListFragment owner, Handler handler) {
		super(handler);
		this.owner = owner;
	}

	@Override
	public void onChange(boolean selfChange) {//handle change
		if(MailSettings.debugLog){
			Logger.info("ContactListFragment", "contacts changed");
		}
		owner.contactsChanged = true;
		// Otherwise the flag alone is kept, and onResume refreshes later.
		if (owner.resumed && !owner.queried) {
			owner.refreshContacts();
		}
	}
}

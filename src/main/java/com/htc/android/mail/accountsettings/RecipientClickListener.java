/*
 * Acts on the item picked from dialog 1002 for the address DialogCallbacks last copied in: compose
 * a mail, create a contact, add to an existing contact, or open account settings.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

import com.htc.android.mail.MailUtils;

import java.lang.ref.WeakReference;

class RecipientClickListener extends ContactListFragment.ReceiverDialogClickListener
{
	final ContactListFragment fragment;
	
	RecipientClickListener(ContactListFragment f)
	{
		f.super();
		this.fragment = f;
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case 0:
				MailUtils.composeMail(fragment.getActivity(), fragment.account.getAccountId(), email, displayName);
				break;
				
			case 1:
				// After a contacts change, ReceiverExistsTask first checks in the background
				// whether the address already exists and asks before adding; otherwise the contact
				// is added directly.
				if (fragment.contactsChanged) {
					WeakReference<ContactListFragment> sender = new WeakReference<ContactListFragment>(fragment);
					ContactListFragment.ReceiverExistsTask getAllContactsTask = new ContactListFragment.ReceiverExistsTask(fragment.context, displayName, email, sender);
					getAllContactsTask.execute();
				} else {
					MailUtils.addContactWithEmail(fragment.getActivity(), fragment.account, displayName, email);
				}
				break;
				
			case 2:
				MailUtils.addToExistingContact(fragment.getActivity(), email);
				break;
				
			
			case 3:
				MailUtils.openAccountSettings(fragment, fragment.account.toSyncAccount(fragment.context));
				
				break;
				
		}
    }
}

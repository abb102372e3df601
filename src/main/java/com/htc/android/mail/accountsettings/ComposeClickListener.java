/*
 * Handles any button of dialog 2011, whichever was pressed, by starting contact creation for the
 * account with the name and address that DialogCallbacks.customizeDialog stored in this listener.
 */
package com.htc.android.mail.accountsettings;

import android.content.DialogInterface;

import com.htc.android.mail.MailUtils;

class ComposeClickListener extends ContactListFragment.ReceiverDialogClickListener
{
	final ContactListFragment fragment;
	
	ComposeClickListener(ContactListFragment f)
	{
		f.super();
		this.fragment = f;
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		MailUtils.addContactWithEmail(fragment.getActivity(), fragment.account, displayName, email);
    }
}

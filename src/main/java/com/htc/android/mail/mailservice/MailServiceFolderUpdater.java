package com.htc.android.mail.mailservice;

import android.content.Context;

import com.htc.android.mail.eassvc.pim.PimFolderUpdater;

/**
 * Hands the folders chosen for sync to the Exchange service, which keeps them as the account's
 * default sync mailboxes.
 */
public class MailServiceFolderUpdater extends ExchangeServiceProxy implements PimFolderUpdater {
	public MailServiceFolderUpdater(Context ctx) {
		super(ctx);
	}

	@Override
	public void updateSyncFolders(long accountId, String[] serverIds) {
		// The account id and server id array are passed on unchanged, with no null or empty check
		// here.
		setDefaultSyncMailbox(accountId, serverIds);
	}
}

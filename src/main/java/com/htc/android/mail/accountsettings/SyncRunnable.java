/*
 * Runs account.cancelSync() for the folder-sync dialog's account on the thread started by
 * DialogOkListener, away from the UI thread.
 */
package com.htc.android.mail.accountsettings;

class SyncRunnable implements Runnable 
{
	final DialogOkListener mOwner;
	
	SyncRunnable(DialogOkListener owner)
	{
		mOwner = owner;
	}
	
	@Override
	public void run() 
	{
		mOwner.mOwner.mOwner.account.cancelSync();
	}
}

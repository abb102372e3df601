/*
 * Runnable that refreshes the fragment's list loader, but only while the fragment reports that it
 * can refresh.
 */
package com.htc.android.mail;

class RefreshCheckTask implements Runnable{
	
	MailListFragment.MailQueryHandler owner = null;
	
	RefreshCheckTask(MailListFragment.MailQueryHandler handler){
		owner = handler;
	}
	
	@Override
	public void run(){
		if (owner.fragment.canRefresh())
			owner.fragment.listLoader.refresh();
	}
}

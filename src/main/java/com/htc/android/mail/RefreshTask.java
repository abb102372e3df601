/*
 * Runnable that, when run, starts a sync of the fragment's current account on whatever thread runs
 * it.
 */
package com.htc.android.mail;

class RefreshTask  implements Runnable{
	
	MailListFragment.MailListHandler owner2 = null;
	MailListFragment owner = null;
	
	RefreshTask(MailListFragment.MailListHandler h,MailListFragment fragment){
		owner2 = h;
		owner = fragment;
	}
	
	@Override
	public void run(){
		owner.account.sync();	
	}
}

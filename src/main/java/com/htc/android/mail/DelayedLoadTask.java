/*
 * Runnable that, when run, starts the message query on the handler's fragment with a null first
 * argument, 20 and the stored list state.
 */
package com.htc.android.mail;

class DelayedLoadTask implements Runnable{
	
	MailListFragment.MailQueryHandler owner = null;
	private MailListFragment.ListState item = null;
	
	DelayedLoadTask(MailListFragment.MailQueryHandler h,MailListFragment.ListState item){
		owner = h;
		this.item = item;
	}
	
	@Override
	public void run(){
		owner.fragment.startMessageQuery(null, 20, item);
	}
}

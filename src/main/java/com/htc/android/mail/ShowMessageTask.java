/*
 * Runnable that asks the list handler to show the mailbox-not-found dialog for the fragment's
 * activity, passing the stored message text.
 */
package com.htc.android.mail;

class ShowMessageTask implements Runnable{
	
	MailListFragment.MailListHandler owner2 = null;
	MailListFragment owner = null;
	String msg = null;
	
	ShowMessageTask(MailListFragment.MailListHandler h,MailListFragment fragment,String m){
		owner2 = h;
		owner = fragment;
		msg = m;
	}
	
	@Override
	public void run(){
		owner2.showMailboxNotFoundDialog(owner.getActivity(), msg);
	}
}

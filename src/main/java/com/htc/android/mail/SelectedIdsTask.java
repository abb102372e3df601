/*
 * Runnable that copies the fragment's selectedPositions into a new list of Long and passes it,
 * with the app context and the account's contact group, to a static call. An exception is only
 * logged. Either way, the finally block clears selectedPositions and dismisses the fragment's
 * dialogs.
 */
package com.htc.android.mail;

import com.htc.android.mail.util.DialogUtil;

import java.util.ArrayList;

class SelectedIdsTask implements Runnable{
	
	MailListFragment owner = null;
	
	SelectedIdsTask(MailListFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void run(){
		try{
			// Copy the selected ids into a new list
			ArrayList<Long> listOfLong = new ArrayList<Long>();
			for(int i=0; i<owner.selectedPositions.size(); i++){
				Long lv = new Long(owner.selectedPositions.get(i).longValue());
				listOfLong.add(lv);
			}
			
			com.htc.lib1.d.a.a_2.a(owner.appContext, owner.account.getContactGroup(), listOfLong );
			
		}catch (Exception e) {
			Logger.info("MailList","catch excetion",e);
		}finally {
			owner.selectedPositions = null;
			DialogUtil.dismissDialogs(owner.getFragmentManager());
		}
	}
}

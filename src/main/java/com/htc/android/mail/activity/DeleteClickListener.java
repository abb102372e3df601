/*
 * Deletes the message currently expanded in the thread reader when the delete control is tapped.
 * It resolves the expanded item through the reader's current adapter. When the owning account asks
 * before deleting, it shows a confirmation dialog fragment carrying the account, mailbox and
 * message ids; otherwise it deletes at once through MailOperation.
 */
package com.htc.android.mail.activity;

import android.os.Bundle;
import android.view.View;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.DialogUtil;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;

class DeleteClickListener implements View.OnClickListener{
	final ReadThreadActivity activity;
	DeleteClickListener(ReadThreadActivity activity){
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		if (DebugFlags.debugLog) Logger.debug("ReadThreadActivity", "click delete");
		MailThreadAdapter mAdapter = activity.getCurrentAdapter();
    	if(mAdapter == null) {
    		Logger.debug("ReadThreadActivity", "listAdapter == null");
    	}else {
    		long itemId =mAdapter.getExpandedItemId();
    		// Long.MIN_VALUE is treated as "no expanded message", and the tap is then ignored.
    		if(itemId == Long.MIN_VALUE){
    			return;
    		}
    		
    		ReadScreenUtil.MessageData data = mAdapter.getItemByItemId(itemId);
    		if(data != null) {
    			Account account=AccountPool.AccountLookup.getAccountById(activity.appContext, data.accountRef);
	    		// A null account from the lookup skips the confirmation and takes the direct
	    		// delete branch.
	    		if(account!=null && account.isAskBeforeDeleteEnabled(activity.appContext)) {
					Bundle dialogArgs = new Bundle();
					dialogArgs.putLong("accountID", data.accountRef);
					dialogArgs.putLong("mailboxId", data.mailboxId);
					dialogArgs.putLongArray("messageId", new long[]{data.messageId});
					// The reader's dialogCallback and dismissListener are handed to the dialog; on
					// this branch nothing is deleted here.
					DialogUtil.showDialogFragment(activity.getFragmentManager(),
									2012, dialogArgs, 
									activity.dialogCallback, null, null, null, activity.dismissListener);
					
	    		}else{
	    			MailOperation.deleteMail(activity.appContext, data.accountRef, data.mailboxId, data.messageId, activity.group, data.isRead);
	    		}
    		}
    	}
	}
}

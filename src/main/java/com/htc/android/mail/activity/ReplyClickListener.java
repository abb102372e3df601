/*
 * Starts a reply to the message expanded in the thread reader. It uses the same adapter lookup as
 * the reply-all and forward listeners and passes the message's account, id, MIME body and read
 * state to MailOperation.replyMail.
 */
package com.htc.android.mail.activity;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;

class ReplyClickListener implements View.OnClickListener{
    final ReadThreadActivity activity;
    ReplyClickListener(ReadThreadActivity activity){
        this.activity=activity;
    }
		@Override
		public void onClick(View v) {
			if (DebugFlags.debugLog) Logger.debug("ReadThreadActivity", "click reply");
			MailThreadAdapter mAdapter = activity.getCurrentAdapter();
			if(mAdapter == null) {
				Logger.debug("ReadThreadActivity", "listAdapter == null");
			}else {
				long itemId =mAdapter.getExpandedItemId();
				// Long.MIN_VALUE means no message is expanded, so the tap is ignored; a null data
				// lookup below is skipped the same way.
				if(itemId == Long.MIN_VALUE){
					return;
				}
				
				ReadScreenUtil.MessageData data = mAdapter.getItemByItemId(itemId);
				if(data != null) {
					// Compared with the replyAllMail call, this one adds the literal arguments 1
					// and false around the reader's callingFrom check and flags.
					MailOperation.replyMail(activity, data.accountRef, data.messageId, data.bodyMime, 1, 
					        activity.callingFrom == 107, data.isRead, false, activity.isNewTask, activity.weakHandler);
				}
			}
		}
    }

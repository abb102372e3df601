/*
 * Starts a reply-to-all for the message expanded in the thread reader. The message is found
 * through the current adapter and passed, with the reader's callingFrom check, new-task flag and
 * handler, to MailOperation.replyAllMail.
 */
package com.htc.android.mail.activity;

import android.view.View;

import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.read.MailThreadAdapter;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.util.ReadScreenUtil;

class ReplyAllClickListener implements View.OnClickListener{
    final ReadThreadActivity activity;
    ReplyAllClickListener(ReadThreadActivity activity){
        this.activity=activity;
    }
		@Override
		public void onClick(View v) {
			if (DebugFlags.debugLog) Logger.debug("ReadThreadActivity", "click replyALL");
			MailThreadAdapter mAdapter = activity.getCurrentAdapter();
			if(mAdapter == null) {
				Logger.debug("ReadThreadActivity", "listAdapter == null");
			}else {
				long itemId =mAdapter.getExpandedItemId();
				// When no item is expanded (Long.MIN_VALUE) or the adapter has no data for it, the
				// tap does nothing.
				if(itemId == Long.MIN_VALUE){
					return;
				}
				
				ReadScreenUtil.MessageData data = mAdapter.getItemByItemId(itemId);
				if(data != null) {
					// The sixth argument is true only when the reader's callingFrom equals 107,
					// the same test the forward and reply listeners use.
					MailOperation.replyAllMail(activity, data.accountRef, data.messageId, data.bodyMime, 
					        activity.callingFrom == 107, data.isRead, activity.isNewTask, activity.weakHandler);
				}
			}
		}
    }

/*
 * Handles the action-bar back tap in the thread reader. When the reader was opened from outside
 * the app and has a known account, it launches that account's mail list with the task stack
 * cleared above it, then finishes. In every other case it only finishes.
 */
package com.htc.android.mail.activity;

import android.content.Intent;
import android.view.View;

import com.htc.android.mail.DeviceUtils;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;

class BackClickListener implements View.OnClickListener{
	final ReadThreadActivity activity;
	BackClickListener(ReadThreadActivity activity){
		this.activity=activity;
	}
		
		@Override
		public void onClick(View v) {
			if(DebugFlags.debugLog) Logger.debug("ReadThreadActivity", "tag BackUp in ActionBar");
			if(activity.fromExternal) {
				// Long.MAX_VALUE goes in place of the account id whenever fromAllAccount is set;
				// otherwise the reader's own accountId is used.
				long targetAccountId = activity.fromAllAccount ? Long.MAX_VALUE : activity.accountId;
				// An unknown account id (-1) or a missing Account object leaves nothing to
				// navigate to, so the reader just closes.
				if (activity.accountId == -1 || activity.account == null) {
					activity.finish();
				} else {
					// Go back to the inbox of the account's mail list
					Intent intent = DeviceUtils.createMailIntent(activity, targetAccountId);
					intent.putExtra("provider", activity.account.getProvider());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The mailbox id is forwarded only if the account still resolves it, so a
					// stale id is not passed on to the list.
					if (activity.account.getMailboxById(activity.mailboxId) != null) {
						intent.putExtra("mailboxId", activity.mailboxId);
					}
					intent.putExtra("GO_TO_TAB", "tab_inbox");
					activity.startActivity(intent);
					activity.finish();
				}
			}else{
				activity.finish();
			}
		}
	}

/*
 * Sends a meeting response in the background. It reads the account id and response from the
 * intent, finds the account and builds the meeting request. It then sends the response and queues
 * a sync for that account.
 */
package com.htc.android.mail.eassvc;

import android.content.Context;
import android.content.Intent;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.eassvc.account.ExchangeSyncSources;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.meeting.MeetingItem;
import com.htc.android.mail.meeting.MeetingRequest;
import com.htc.android.mail.meeting.MeetingResponseBuilder;

class MeetingResponseRunnable implements Runnable {
    final EASAppSvc service;
    final Intent intent;
    final Context context;
    MeetingResponseRunnable(EASAppSvc service, Intent i, Context context) {
        this.service = service;
        this.intent = i;
        this.context = context;
    }

    @Override
    public void run() {
        // A missing extra yields -1, which is passed to the lookup as it is.
        final long accountId = this.intent.getLongExtra("accountID", -1);
        final Account account = AccountPool.AccountLookup.lookupAccount(this.context, accountId);
        if (account == null) {
            EasLog.warn("EASAppSvc", accountId, "sendResponseMeetingMail: account is null");
        } else {
            MeetingItem mt = MeetingItem.getMeetingItemFromIntent(this.context, this.intent, account);
            if (mt == null) {
                EasLog.error("EASAppSvc", "sendResponseMeetingMail: meeting item is null");
            } else {
                // Any exception from building, sending or submitting is caught and logged, so
                // run() does not throw to its executor.
                try {
                    MeetingRequest mr = MeetingRequest.fromItemWithFlag(mt, false);
                    // A missing response extra defaults to 0. The same value sets the subject
                    // prefix and the response sent.
                    final int response = this.intent.getIntExtra("response", 0);
                    MeetingRequest.setResponseSubjectPrefix(this.context, mr, response);
                    new MeetingResponseBuilder(this.context).sendResponse(response, mr, -2147483648L, account, true);
                    final ExchangeSyncSources syncSources = EASAppSvc.accountList.getAccountById(accountId);
                    // The response is already sent at this point. If the sync manager or the
                    // account's sources are missing, only the follow-up sync is skipped and an
                    // error is logged.
                    if (this.service.syncManager != null && syncSources != null) {
                        this.service.syncManager.submit(syncSources);
                    } else {
                        EasLog.error("EASAppSvc", accountId, "sendResponseMeetingMail(): Error, mEasReqController is " + this.service.syncManager);
                    }
                } catch (Exception ex) {
                    EasLog.exception("EASAppSvc", "Exception in sendResponseMeetingMail : ", ex);
                }
            }
        }

    }
}

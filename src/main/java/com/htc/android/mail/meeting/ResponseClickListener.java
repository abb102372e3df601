/*
 * Handles the OK button of the meeting response dialog. It reads the row chosen through
 * ChoiceClickListener and either opens the reply editor on the calling thread or starts
 * SendResponseRunnable or DeclineResponseRunnable on a new thread; those runnables read this
 * listener's fields. All fields are set once in the constructor and never change.
 */
package com.htc.android.mail.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.htc.android.mail.MailServiceBase;
import com.htc.android.mail.eassvc.util.EasLog;
import com.htc.android.mail.util.MailOperation;
import com.htc.android.mail.widget.SingleChoiceDialog;

import java.lang.ref.WeakReference;

final class ResponseClickListener implements DialogInterface.OnClickListener {
    /**
     * Raw weak references; the activity one is cast to Activity in onClick, and the handler one is
     * passed on unchanged to replyMail.
     */
    final WeakReference activityRef ;
    final long accountId;
    final long messageId;
    final String meetingUid;
    final int responseType;
    final boolean allDay;
    final boolean recurring;
    final boolean isOrganizer;
    /**
     * Receives the isResponsePossible argument of showResponseDialog.
     */
    final boolean hasAttendees;
    final WeakReference handlerRef;
    final long mailboxId;
    final Context context;
    final MailServiceBase controller;
    final boolean finishOnSend;

    ResponseClickListener(WeakReference activityRef, long accountId, long messageId, String meetingUid, int responseType, boolean allDay, boolean recurring, boolean isOrganizer, boolean hasAttendees, WeakReference handlerRef, long mailboxId, Context context, MailServiceBase controller, boolean finishOnSend) {
        this.activityRef = activityRef;
        this.accountId = accountId;
        this.messageId = messageId;
        this.meetingUid = meetingUid;
        this.responseType = responseType;
        this.allDay = allDay;
        this.recurring = recurring;
        this.isOrganizer = isOrganizer;
        this.hasAttendees = hasAttendees;
        this.handlerRef = handlerRef;
        this.mailboxId = mailboxId;
        this.context = context;
        this.controller = controller;
        this.finishOnSend = finishOnSend;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The activity may have been collected or be finishing while the dialog stayed open, so
        // nothing is done in that case.
        if (this.activityRef == null || this.activityRef.get() == null) {
            EasLog.error(MeetingUtil.LOG_TAG, this.accountId, "meetingResponse: weakActivity null#3");
            return;
        }
        Activity activity = (Activity)this.activityRef.get();
        if (activity == null || activity.isFinishing()) {
            EasLog.error(MeetingUtil.LOG_TAG, this.accountId, "meetingResponse: activity finish#4");
            return;
        }
        // Indices follow the item order built in showResponseDialog: 0 edit, 1 send without
        // comments, 2 record only.
        int responseToChoose = ((SingleChoiceDialog)dialog).getSelectIndex();
        switch (responseToChoose) {
            case 0:
                MailOperation.replyMail(activity, this.accountId, this.messageId, this.meetingUid, this.responseType, this.allDay, this.recurring, this.isOrganizer, this.hasAttendees, this.handlerRef);
                return;
            case 1:
                // The work runs on its own thread, and when finishOnSend is set the activity
                // finishes at once without waiting; the runnables use the stored context and
                // controller, not the activity.
                new Thread(new SendResponseRunnable(this)).start();
                if (this.finishOnSend) {
                    activity.finish();
                    return;
                }
                return;
            case 2:
                new Thread(new DeclineResponseRunnable(this)).start();
                if (this.finishOnSend) {
                    activity.finish();
                    return;
                }
                return;
            // Any other index is logged and otherwise ignored.
            default:
                EasLog.error(MeetingUtil.LOG_TAG, this.accountId, "meetingResponse, invalid choose item");
                return;
        }
    }
}

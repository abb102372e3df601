/*
 * Click handler that previews a calendar event built from the subject, location, start and end
 * times, attendees, account id and all-day flag.
 */
package com.htc.android.mail;

import android.view.View;

import com.htc.android.mail.meeting.MeetingUtil;

class SendClickListener implements View.OnClickListener {
    final ComposeActivity activity;

    SendClickListener(ComposeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        String attendees = "";
        boolean mIsAllDayEvent = false;
        // Without a meetingItem, the preview gets empty attendees and a non-all-day event.
        if (activity.meetingItem != null) {
            mIsAllDayEvent = activity.meetingItem.isAllDay();
            attendees = activity.meetingItem.getAttendees();
        }
        // A null subject or location view is passed as an empty string instead of causing a
        // failure.
        MeetingUtil.previewCalendarEvent(activity,
                (activity.subjectText == null ) ? "" : activity.subjectText.getText().toString(),
                (activity.mMeetingLocation == null) ? "" : activity.mMeetingLocation.getText().toString(),
                        activity.mStartTime, activity.mTime, attendees,
                        activity.accountId, mIsAllDayEvent);
    }

}

/*
 * Opens a calendar preview for a meeting item when clicked, passing the meeting's start and end
 * times, location, global id, account and all-day flag.
 */
package com.htc.android.mail.widget;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;

import com.htc.android.mail.meeting.MeetingUtil;

class CalendarEventClickListener implements View.OnClickListener {
    final ReadScreenExpandItem owner;

    CalendarEventClickListener(ReadScreenExpandItem owner) {
        this.owner = owner;
    }

    public void onClick(View v) {
        // The activity is held weakly; a null reference, a collected activity or one that is
        // finishing makes the click do nothing.
        if (owner.mActivityRef != null) {
            Activity ac = owner.mActivityRef.get();
            if (ac != null && !ac.isFinishing()) {
                Time startTime = new Time();
                Time endTime = new Time();
                startTime.set(owner.mItemData.meetingInfo.startTime);
                endTime.set(owner.mItemData.meetingInfo.endTime);
                // The recipient's secondary text goes in as the first detail, ahead of the
                // location.
                MeetingUtil.previewCalendarEvent(ac, owner.mItemData.recipientData.secondaryText, owner.mItemData.meetingInfo.location, startTime,
                        endTime, owner.mItemData.meetingInfo.globalObjId, owner.mItemData.accountRef, owner.mItemData.meetingInfo.allDay);
            }
        }
    }
}

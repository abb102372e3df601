// Stand-in for the device maker's event instance (com.htc.lib1.HtcCalendarFramework.util.calendar.EventInstance): one
// occurrence of a calendar event, Parcelable (EventInstanceCreator reads it).
package com.htc.lib1.HtcCalendarFramework.util.calendar;

import android.os.Parcel;
import android.os.Parcelable;

public class EventInstance implements Parcelable {

    public long eventId;
    public long begin;
    public long end;
    public String title;

    public EventInstance() {
    }

    EventInstance(Parcel in) {
        eventId = in.readLong();
        begin = in.readLong();
        end = in.readLong();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(eventId);
        out.writeLong(begin);
        out.writeLong(end);
        out.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

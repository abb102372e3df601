/*
 * Rebuilds EventInstance objects from a Parcel for Android's Parcelable machinery. The untyped
 * interface methods delegate to typed helpers.
 */
package com.htc.lib1.HtcCalendarFramework.util.calendar;

import android.os.Parcel;
import android.os.Parcelable;

/* 
 * EventInstanceCreator
 * 
 * Parcelable.Creator implementation that reads EventInstance objects from a Parcel.
 */
final class EventInstanceCreator implements Parcelable.Creator {
    public EventInstance[] newInstanceArray(int size) {
        return new EventInstance[size];
    }
	@Override
    public Object createFromParcel(Parcel in) {
        return readInstance(in);
    }

    /**
     * Field reading is left to the EventInstance(Parcel) constructor, which must read fields in
     * their written order.
     */
    public EventInstance readInstance(Parcel in) {
        return new EventInstance(in);
    }

	@Override
    public Object[] newArray(int size) {
        return newInstanceArray(size);
    }
}

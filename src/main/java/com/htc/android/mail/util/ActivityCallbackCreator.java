package com.htc.android.mail.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an ActivityCallback from the binder written into a parcel.
 */
final class ActivityCallbackCreator implements Parcelable.Creator<ActivityCallback> {

    @Override
    public ActivityCallback createFromParcel(Parcel source) {
        // The ActivityCallback constructor does all the reading, from the parcel as it is handed
        // in.
        return new ActivityCallback(source);
    }

    @Override
    public ActivityCallback[] newArray(int size) {
        // The elements start out null; the framework fills them in as it reads.
        return new ActivityCallback[size];
    }
}

/*
 * Rebuilds a Request through its Parcel constructor, and makes Request arrays of the size asked.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator of Request. */
final class RequestCreator implements Parcelable.Creator<Request> {
    @Override
    public Request createFromParcel(Parcel in) {
        return new Request(in);
    }

    @Override
    public Request[] newArray(int size) {
        return new Request[size];
    }
}

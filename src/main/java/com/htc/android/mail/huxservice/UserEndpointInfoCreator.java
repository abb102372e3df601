/*
 * Parcelable.Creator that recreates HUXUTIL.userEndpointInfo objects from a Parcel by way of their
 * Parcel constructor and allocates typed arrays for unmarshalling lists of them.
 */
package com.htc.android.mail.huxservice;

import android.os.Parcel;
import android.os.Parcelable;

final class UserEndpointInfoCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in)
    {
        return createuserEndpointInfo(in);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newuserEndpointInfoArray(size);
    }

    public HUXUTIL.userEndpointInfo createuserEndpointInfo(Parcel in)
    {
        // The userEndpointInfo Parcel constructor must read fields in the order they were written.
        return new HUXUTIL.userEndpointInfo(in);
    }

    public HUXUTIL.userEndpointInfo[] newuserEndpointInfoArray(int size)
    {
        return new HUXUTIL.userEndpointInfo[size];
    }
}

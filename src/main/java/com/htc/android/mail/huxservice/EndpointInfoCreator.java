/*
 * Parcelable.Creator that rebuilds HUXUTIL.endpointInfo objects through their Parcel constructor
 * and allocates typed arrays for unmarshalling lists of them.
 */
package com.htc.android.mail.huxservice;

import android.os.Parcel;
import android.os.Parcelable;

final class EndpointInfoCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in)
    {
        return createendpointInfo(in);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newendpointInfoArray(size);
    }

    public HUXUTIL.endpointInfo createendpointInfo(Parcel in)
    {
        // The endpointInfo Parcel constructor must read fields in the order they were written.
        return new HUXUTIL.endpointInfo(in);
    }

    public HUXUTIL.endpointInfo[] newendpointInfoArray(int size)
    {
        return new HUXUTIL.endpointInfo[size];
    }
}

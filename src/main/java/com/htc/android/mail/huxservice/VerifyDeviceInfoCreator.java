/*
 * Parcelable.Creator that recreates HUXUTIL.VerifyDeviceInfo objects from a Parcel by way of their
 * Parcel constructor and allocates typed arrays for unmarshalling lists of them.
 */
package com.htc.android.mail.huxservice;

import android.os.Parcel;
import android.os.Parcelable;

final class VerifyDeviceInfoCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in)
    {
        return createVerifyDeviceInfo(in);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newVerifyDeviceInfoArray(size);
    }

    public HUXUTIL.VerifyDeviceInfo createVerifyDeviceInfo(Parcel in)
    {
        // The VerifyDeviceInfo Parcel constructor must read fields in the order they were written.
        return new HUXUTIL.VerifyDeviceInfo(in);
    }

    public HUXUTIL.VerifyDeviceInfo[] newVerifyDeviceInfoArray(int size)
    {
        return new HUXUTIL.VerifyDeviceInfo[size];
    }
}

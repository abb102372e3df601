/*
 * Parcelable.Creator that rebuilds HUXUTIL.TermsInfo objects through their Parcel constructor and
 * allocates typed arrays when a list of them is unmarshalled.
 */
package com.htc.android.mail.huxservice;

import android.os.Parcel;
import android.os.Parcelable;

final class TermsInfoCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in)
    {
        return createTermsInfo(in);
    }

    @Override
    public Object[] newArray(int size)
    {
        return newTermsInfoArray(size);
    }

    public HUXUTIL.TermsInfo createTermsInfo(Parcel in)
    {
        // The TermsInfo Parcel constructor must read fields in their written order.
        return new HUXUTIL.TermsInfo(in);
    }

    public HUXUTIL.TermsInfo[] newTermsInfoArray(int size)
    {
        return new HUXUTIL.TermsInfo[size];
    }
}

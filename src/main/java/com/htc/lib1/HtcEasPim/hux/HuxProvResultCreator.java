/*
 * Parcelable creator for HuxProvResult: createFromParcel passes the parcel to the
 * HuxProvResult(Parcel) constructor and newArray allocates a HuxProvResult array of the given
 * size, both reached through the raw interface.
 */
package com.htc.lib1.HtcEasPim.hux;

import android.os.Parcel;
import android.os.Parcelable;

final class HuxProvResultCreator implements Parcelable.Creator
{

    HuxProvResultCreator()
    {
    }

    public HuxProvResult createHuxProvResult(Parcel parcel)
    {
        return new HuxProvResult(parcel);
    }

    public HuxProvResult[] newHuxProvResultArray(int i)
    {
        return new HuxProvResult[i];
    }

    public Object createFromParcel(Parcel parcel)
    {
        return createHuxProvResult(parcel);
    }

    public Object[] newArray(int i)
    {
        return newHuxProvResultArray(i);
    }
}

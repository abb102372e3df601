/*
 * Parcelable creator for RelatedInfo: createFromParcel builds one through RelatedInfo's Parcel
 * constructor, and newArray returns an array of the requested size with every slot null.
 */
package com.htc.android.mail;

import android.os.Parcel;

final class RelatedInfoCreator
    implements android.os.Parcelable.Creator
{

    RelatedInfoCreator()
    {
    }

    public Object createFromParcel(Parcel parcel)
    {
        return createRelatedInfo(parcel);
    }

    public RelatedInfo createRelatedInfo(Parcel parcel)
    {
        return new RelatedInfo(parcel);
    }

    public Object[] newArray(int i)
    {
        return newRelatedInfoArray(i);
    }

    public RelatedInfo[] newRelatedInfoArray(int i)
    {
        return new RelatedInfo[i];
    }
}

/*
 * Parcelable creator for ReceiverList: createFromParcel builds one through ReceiverList's Parcel
 * constructor, and newArray returns an array of the requested size with every slot null.
 */
package com.htc.android.mail;

import android.os.Parcel;

final class ReceiverListCreator
    implements android.os.Parcelable.Creator
{

    ReceiverListCreator()
    {
    }

    public Object createFromParcel(Parcel parcel)
    {
        return createReceiver(parcel);
    }

    public ReceiverList createReceiver(Parcel parcel)
    {
        return new ReceiverList(parcel);
    }

    public Object[] newArray(int i)
    {
        return newReceiverArray(i);
    }

    public ReceiverList[] newReceiverArray(int i)
    {
        return new ReceiverList[i];
    }
}

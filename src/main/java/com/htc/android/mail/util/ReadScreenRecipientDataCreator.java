/*
 * A Parcelable.Creator for ReadScreenUtil.ReadScreenRecipientData: createFromParcel passes the
 * parcel to its constructor, and newArray returns a typed array of the given size with every slot
 * null.
 */
package com.htc.android.mail.util;

import android.os.Parcel;
import android.os.Parcelable;

final class ReadScreenRecipientDataCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel pcl) {
        return createRecipientData(pcl);
    }

    @Override
    public Object[] newArray(int size) {
        return createRecipientDataArray(size);
    }

    public ReadScreenUtil.ReadScreenRecipientData createRecipientData(Parcel pcl) {
        return new ReadScreenUtil.ReadScreenRecipientData(pcl);
    }

    public ReadScreenUtil.ReadScreenRecipientData[] createRecipientDataArray(int size) {
        return new ReadScreenUtil.ReadScreenRecipientData[size];
    }
}

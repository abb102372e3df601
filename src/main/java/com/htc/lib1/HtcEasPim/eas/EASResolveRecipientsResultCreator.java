/*
 * Provides the CREATOR for EASResolveRecipientsResult. It routes createFromParcel to the result's
 * Parcel constructor and newArray to an array allocation, both through typed helper methods.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

final class EASResolveRecipientsResultCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel in) {
        return createResult(in);
    }

    public Object[] newArray(int size) {
        return newResultArray(size);
    }

    public EASResolveRecipientsResult createResult(Parcel in) {
        return new EASResolveRecipientsResult(in);
    }

    public EASResolveRecipientsResult[] newResultArray(int size) {
        return new EASResolveRecipientsResult[size];
    }
}

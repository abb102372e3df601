/*
 * Acts as the CREATOR for EASResolveRecipientsResponse. createFromParcel reaches the response's
 * Parcel constructor through createResponse, and newArray returns a null-filled array of the given
 * size.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

final class EASResolveRecipientsResponseCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel in) {
        return createResponse(in);
    }

    public Object[] newArray(int size) {
        return newResponseArray(size);
    }

    public EASResolveRecipientsResponse createResponse(Parcel in) {
        return new EASResolveRecipientsResponse(in);
    }

    public EASResolveRecipientsResponse[] newResponseArray(int size) {
        return new EASResolveRecipientsResponse[size];
    }
}

/*
 * Supplies the CREATOR for EASResolveRecipientsRecipientElement. The raw Parcelable.Creator
 * methods delegate to typed versions, which either invoke the element's package-private Parcel
 * constructor or allocate a null-filled array of the requested size.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

final class EASResolveRecipientsRecipientElementCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel in) {
        return createRecipientElement(in);
    }

    public Object[] newArray(int size) {
        return newRecipientElementArray(size);
    }

    public EASResolveRecipientsRecipientElement createRecipientElement(Parcel in) {
        return new EASResolveRecipientsRecipientElement(in);
    }

    public EASResolveRecipientsRecipientElement[] newRecipientElementArray(int size) {
        return new EASResolveRecipientsRecipientElement[size];
    }
}

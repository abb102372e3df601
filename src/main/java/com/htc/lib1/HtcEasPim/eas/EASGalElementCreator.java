/*
 * Rebuilds EASGalElement objects from a Parcel for the Parcelable mechanism. The untyped Creator
 * methods forward to typed helpers that call the element's Parcel constructor.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

final class EASGalElementCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel in) {
        return createElement(in);
    }

    public Object[] newArray(int size) {
        return newElementArray(size);
    }

    public EASGalElement createElement(Parcel in) {
        return new EASGalElement(in);
    }

    public EASGalElement[] newElementArray(int size) {
        return new EASGalElement[size];
    }
}

/*
 * Serves as the CREATOR for EASGalSearchResult. createFromParcel and newArray forward to typed
 * methods that call the package-private Parcel constructor or allocate a null-filled array.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

final class EASGalSearchResultCreator implements Parcelable.Creator {

    public Object createFromParcel(Parcel in) {
        return createSearchResult(in);
    }

    public Object[] newArray(int size) {
        return newSearchResultArray(size);
    }

    public EASGalSearchResult createSearchResult(Parcel in) {
        return new EASGalSearchResult(in);
    }

    public EASGalSearchResult[] newSearchResultArray(int size) {
        return new EASGalSearchResult[size];
    }
}

/*
 * Rebuilds EASGalSearchResult objects from a Parcel through the class's Parcel constructor and
 * allocates EASGalSearchResult arrays. The untyped Creator methods pass straight through to the
 * typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASGalSearchResultCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASGalSearchResult readFromParcel(Parcel in){
	    return new EASGalSearchResult(in);
    }
    public EASGalSearchResult[] createArray(int size){
	    return new EASGalSearchResult[size];
    }
}

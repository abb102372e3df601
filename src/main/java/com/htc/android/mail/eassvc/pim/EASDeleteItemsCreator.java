/*
 * Rebuilds EASDeleteItems objects from a Parcel through the class's Parcel constructor and
 * allocates EASDeleteItems arrays. The untyped Creator methods pass straight through to the typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASDeleteItemsCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
	    return readFromParcel(in);
    }
    @Override
    public Object[] newArray(int size){
	    return createArray(size); 
    }
    public EASDeleteItems readFromParcel(Parcel in){
	    return new EASDeleteItems(in);
    }
    public EASDeleteItems[] createArray(int size){
	    return new EASDeleteItems[size];
    }
}

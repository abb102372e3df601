/*
 * Rebuilds EASAccountInfo objects from a Parcel through the class's Parcel constructor and
 * allocates EASAccountInfo arrays. The untyped Creator methods pass straight through to the typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASAccountInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASAccountInfo readFromParcel(Parcel in){
	    return new EASAccountInfo(in);
    }
    public EASAccountInfo[] createArray(int size){
	    return new EASAccountInfo[size];
    }
}

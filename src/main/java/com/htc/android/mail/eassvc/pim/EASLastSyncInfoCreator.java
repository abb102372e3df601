/*
 * Rebuilds EASLastSyncInfo objects from a Parcel through the class's Parcel constructor and
 * allocates EASLastSyncInfo arrays. The untyped Creator methods pass straight through to the typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASLastSyncInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASLastSyncInfo readFromParcel(Parcel in){
	    return new EASLastSyncInfo(in);
    }
    public EASLastSyncInfo[] createArray(int size){
	    return new EASLastSyncInfo[size];
    }
}

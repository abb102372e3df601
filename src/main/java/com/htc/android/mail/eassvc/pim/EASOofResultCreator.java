/*
 * Rebuilds EASOofResult objects from a Parcel through the class's Parcel constructor and allocates
 * EASOofResult arrays. The untyped Creator methods pass straight through to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASOofResultCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASOofResult readFromParcel(Parcel in){
	    return new EASOofResult(in);
    }
    public EASOofResult[] createArray(int size){
	    return new EASOofResult[size];
    }
}

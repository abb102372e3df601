/*
 * Rebuilds EASOofMessage objects from a Parcel through the class's Parcel constructor and
 * allocates EASOofMessage arrays. The untyped Creator methods pass straight through to the typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASOofMessageCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASOofMessage readFromParcel(Parcel in){
	    return new EASOofMessage(in);
    }
    public EASOofMessage[] createArray(int size){
	    return new EASOofMessage[size];
    }
}

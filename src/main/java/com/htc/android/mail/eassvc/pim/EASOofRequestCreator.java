/*
 * Rebuilds EASOofRequest objects from a Parcel through the class's Parcel constructor and
 * allocates EASOofRequest arrays. The untyped Creator methods pass straight through to the typed
 * helpers, which return the concrete type.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASOofRequestCreator implements Parcelable.Creator {  
    @Override
    public Object createFromParcel(Parcel in) {  
	    return readFromParcel(in);  
    }  
    @Override
    public Object[] newArray(int size) { 
	    return createArray(size); 
    }  
    public EASOofRequest readFromParcel(Parcel in) {  
	    return new EASOofRequest(in);  
    }  
    public EASOofRequest[] createArray(int size) {
	    return new EASOofRequest[size];  
    }  
}

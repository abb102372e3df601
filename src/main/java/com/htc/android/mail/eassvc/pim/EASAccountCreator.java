/*
 * Rebuilds EASAccount objects from a Parcel through EASAccount's Parcel constructor and allocates
 * EASAccount arrays. The untyped Creator methods simply forward to these typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASAccountCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel (Parcel in){
	    return readFromParcel(in);
    }
    @Override
    public Object [] newArray(int size){
	    return createArray(size); 
    }
    public EASAccount readFromParcel(Parcel in){
	    return new EASAccount(in);
    }
    public EASAccount[] createArray(int size){
	    return new EASAccount[size];
    }
};

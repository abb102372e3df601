/*
 * Rebuilds EASMailAttachment objects from a Parcel through the class's Parcel constructor and
 * allocates EASMailAttachment arrays. The untyped Creator methods pass straight through to the
 * typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMailAttachmentCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel in) {
	    return readFromParcel(in);
    }
    @Override
    public Object[] newArray(int size) {
	    return createArray(size); 
    }
    public EASMailAttachment readFromParcel(Parcel in) {
	    return new EASMailAttachment(in);
    }
    public EASMailAttachment[] createArray(int size){
	    return new EASMailAttachment[size];
    }
}

/*
 * Rebuilds EASMailSearchElement objects from a Parcel through the class's Parcel constructor and
 * allocates EASMailSearchElement arrays. The untyped Creator methods forward to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMailSearchElementCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object [] newArray(int size) {
		return createArray(size); 
	}
	public EASMailSearchElement readFromParcel(Parcel in){
		return new EASMailSearchElement(in);
	}
	public EASMailSearchElement[] createArray(int size) {
		return new EASMailSearchElement[size];
	}
};

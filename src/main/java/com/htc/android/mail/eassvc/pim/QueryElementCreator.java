/*
 * Rebuilds the nested EASMailSearchElement.QueryElement objects from a Parcel through their Parcel
 * constructor and allocates arrays of them. The untyped Creator methods forward to these typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class QueryElementCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object [] newArray(int size) {
		return createArray(size); 
	}
	public EASMailSearchElement.QueryElement readFromParcel(Parcel in){
		return new EASMailSearchElement.QueryElement(in);
	}
	public EASMailSearchElement.QueryElement[] createArray(int size) {
		return new EASMailSearchElement.QueryElement[size];
	}
};

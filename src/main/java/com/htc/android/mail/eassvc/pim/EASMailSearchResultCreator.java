/*
 * Rebuilds EASMailSearchResult objects from a Parcel through the class's Parcel constructor and
 * allocates EASMailSearchResult arrays. The untyped Creator methods forward to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMailSearchResultCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}
	public EASMailSearchResult readFromParcel(Parcel in) {
		return new EASMailSearchResult(in);
	}
	public EASMailSearchResult[] createArray(int size){
		return new EASMailSearchResult[size];
	}
}

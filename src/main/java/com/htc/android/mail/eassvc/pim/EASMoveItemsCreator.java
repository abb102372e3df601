/*
 * Rebuilds EASMoveItems objects from a Parcel through the class's Parcel constructor and allocates
 * EASMoveItems arrays. The untyped Creator methods forward to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMoveItemsCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object[] newArray(int size) {
		return createArray(size); 
	}
	public EASMoveItems readFromParcel(Parcel in){
		return new EASMoveItems(in);
	}
	public EASMoveItems[] createArray(int size){
		return new EASMoveItems[size];
	}
};

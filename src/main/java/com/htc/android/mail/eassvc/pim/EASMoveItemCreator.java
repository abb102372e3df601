/*
 * Rebuilds the nested EASMoveItems.EASMoveItem objects from a Parcel through their Parcel
 * constructor and allocates arrays of them. The untyped Creator methods forward to the typed
 * helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMoveItemCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel (Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object [] newArray(int size) {
		return createArray(size); 
	}
	public EASMoveItems.EASMoveItem readFromParcel(Parcel in) {
		return new EASMoveItems.EASMoveItem(in);
	}
	public EASMoveItems.EASMoveItem[] createArray(int size) {
		return new EASMoveItems.EASMoveItem[size];
	}
};

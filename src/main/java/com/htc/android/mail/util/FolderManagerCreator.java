/*
 * Parcelable creator that rebuilds a FolderManager from a parcel and allocates FolderManager
 * arrays; the untyped interface methods forward to the typed helpers.
 */
package com.htc.android.mail.util;

import android.os.Parcel;
import android.os.Parcelable;

final class FolderManagerCreator implements Parcelable.Creator{
	public FolderManager fromParcel(Parcel parcel){
		return new FolderManager(parcel);
	}
	
	public FolderManager[] newFolderManagerArray(int size){
		return new FolderManager[size];
	}

	@Override
	public Object createFromParcel(Parcel source) {
		return fromParcel(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newFolderManagerArray(size);
	}
}

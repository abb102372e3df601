package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MobileNetwork$Menu from a parcel through its (Object) constructor.
 */
class MenuCreator implements Parcelable.Creator<MobileNetwork$Menu> {
	@Override
	public MobileNetwork$Menu createFromParcel(Parcel source) {
		return new MobileNetwork$Menu(source);
	}

	@Override
	public MobileNetwork$Menu[] newArray(int size) {
		// Returns an array of nulls, one slot per element; the framework fills each slot from the
		// parcel.
		return new MobileNetwork$Menu[size];
	}
}

package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MobileNetwork$Setting from a parcel through its (Object) constructor.
 */
class SettingCreator implements Parcelable.Creator<MobileNetwork$Setting> {
	@Override
	public MobileNetwork$Setting createFromParcel(Parcel source) {
		return new MobileNetwork$Setting(source);
	}

	@Override
	public MobileNetwork$Setting[] newArray(int size) {
		// The size is the element count read from the parcel; a size of zero gives an empty array.
		return new MobileNetwork$Setting[size];
	}
}

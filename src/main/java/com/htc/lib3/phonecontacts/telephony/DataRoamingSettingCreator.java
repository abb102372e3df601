/*
 * Parcelable creator that rebuilds MobileNetwork$DataRoamingSetting values and allocates arrays of
 * them.
 */
package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MobileNetwork$DataRoamingSetting from a parcel through its (Object) constructor.
 */
class DataRoamingSettingCreator implements Parcelable.Creator<MobileNetwork$DataRoamingSetting> {
	@Override
	public MobileNetwork$DataRoamingSetting createFromParcel(Parcel source) {
		return new MobileNetwork$DataRoamingSetting(source);
	}

	@Override
	public MobileNetwork$DataRoamingSetting[] newArray(int size) {
		// A fresh array of the asked size, every slot null.
		return new MobileNetwork$DataRoamingSetting[size];
	}
}

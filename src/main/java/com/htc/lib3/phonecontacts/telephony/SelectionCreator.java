package com.htc.lib3.phonecontacts.telephony;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a MobileNetwork$Selection from a parcel through its (Object) constructor.
 */
class SelectionCreator implements Parcelable.Creator<MobileNetwork$Selection> {
	@Override
	public MobileNetwork$Selection createFromParcel(Parcel source) {
		// Each call reads this object's values from the parcel's current position and leaves the
		// position after them.
		return new MobileNetwork$Selection(source);
	}

	@Override
	public MobileNetwork$Selection[] newArray(int size) {
		return new MobileNetwork$Selection[size];
	}
}

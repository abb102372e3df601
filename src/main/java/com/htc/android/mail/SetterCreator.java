/*
 * Parcelable creator for Account.Setter. It rebuilds a Setter through its Parcel constructor and
 * creates arrays of the requested size, whose elements start as null. The untyped interface
 * methods delegate to the typed ones.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

final class SetterCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(final Parcel source) {
		return createSetter(source);
	}

	@Override
	public Object[] newArray(final int size) {
		return newSetterArray(size);
	}

	public Account.Setter createSetter(final Parcel source) {
		return new Account.Setter(source);
	}

	public Account.Setter[] newSetterArray(final int size) {
		return new Account.Setter[size];
	}
}

package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable creator of AccountPool: a copy read from a parcel is a remote pool. */
final class AccountPoolCreator implements Parcelable.Creator<AccountPool> {
	@Override
	public AccountPool createFromParcel(Parcel in) {
		// Reads through AccountPool's parcel constructor, so its read order must match the order
		// the pool was written in.
		return new AccountPool(in);
	}

	@Override
	public AccountPool[] newArray(int size) {
		return new AccountPool[size];
	}
}

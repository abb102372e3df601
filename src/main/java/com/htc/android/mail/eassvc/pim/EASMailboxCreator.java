/*
 * Rebuilds EASMailbox objects from a Parcel through the class's Parcel constructor and allocates
 * EASMailbox arrays. The untyped Creator methods forward to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMailboxCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}
	public EASMailbox readFromParcel(Parcel in) {
		return new EASMailbox(in);
	}
	public EASMailbox[] createArray(int size){
		return new EASMailbox[size];
	}
}

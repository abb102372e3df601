/*
 * Rebuilds EASMailSendItem objects from a Parcel through the class's Parcel constructor and
 * allocates EASMailSendItem arrays. The untyped Creator methods forward to the typed helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class EASMailSendItemCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}
	public EASMailSendItem readFromParcel(Parcel in) {
		return new EASMailSendItem(in);
	}
	public EASMailSendItem[] createArray(int size) {
		return new EASMailSendItem[size];
	}
}

/*
 * Rebuilds ExchangeAccount objects from a Parcel through its package-private Parcel constructor
 * and allocates ExchangeAccount arrays. ExchangeAccount.CREATOR is an instance of this class.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

final class ExchangeAccountCreator implements Parcelable.Creator {
	
	@Override
	public Object createFromParcel(Parcel in) {
		return readFromParcel(in);
	}
	
	@Override
	public Object[] newArray(int size) {
		return createArray(size); 
	}
	
	public ExchangeAccount readFromParcel(Parcel in) {
		return new ExchangeAccount(in);
	}
	
	public ExchangeAccount[] createArray(int size){
		return new ExchangeAccount[size];
	}
	
}

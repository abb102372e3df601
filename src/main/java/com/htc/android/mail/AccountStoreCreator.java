package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Typed as Object so it can serve as a raw Parcelable creator; the items it makes are always
 * AccountPool.AccountStore.
 */
final class AccountStoreCreator implements Parcelable.Creator<Object> {
    @Override
    public Object createFromParcel(Parcel in) {
        return createAccountStore(in);
    }

    @Override
    public Object[] newArray(int size) {
        // Elements start null, as Parcelable.Creator.newArray expects.
        return newAccountStoreArray(size);
    }

    public AccountPool.AccountStore createAccountStore(Parcel in) {
        return new AccountPool.AccountStore(in);
    }

    public AccountPool.AccountStore[] newAccountStoreArray(int size) {
        return new AccountPool.AccountStore[size];
    }
}

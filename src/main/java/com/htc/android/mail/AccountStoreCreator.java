/*
 * Builds AccountPool.AccountStore objects from a Parcel for Android's Parcelable machinery.
 * createFromParcel and newArray hand off to the public helpers, which call the Parcel constructor
 * and allocate a typed array of the requested size.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of AccountPool.AccountStore.
 */
final class AccountStoreCreator implements Parcelable.Creator<AccountPool.AccountStore> {
    @Override
    public AccountPool.AccountStore createFromParcel(Parcel in) {
        return createAccountStore(in);
    }

    @Override
    public AccountPool.AccountStore[] newArray(int size) {
        return newAccountStoreArray(size);
    }

    public AccountPool.AccountStore createAccountStore(Parcel in) {
        return new AccountPool.AccountStore(in);
    }

    public AccountPool.AccountStore[] newAccountStoreArray(int size) {
        return new AccountPool.AccountStore[size];
    }
}

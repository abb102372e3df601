/*
 * Parcelable creator that rebuilds AccountPool.Setter objects through their Parcel constructor and
 * supplies typed Setter arrays, with the raw interface methods delegating to the typed ones.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

final class SetterCreator2 implements Parcelable.Creator {

    public AccountPool.Setter newSetter(Parcel in) {
        return new AccountPool.Setter(in);
    }

    public AccountPool.Setter[] newSetterArray(int size) {
        return new AccountPool.Setter[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return newSetter(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newSetterArray(size);
    }
}

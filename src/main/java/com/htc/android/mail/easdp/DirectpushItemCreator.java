/*
 * Builds DirectpushItem objects from a Parcel and allocates typed arrays for the Parcelable
 * framework, with each overridden method delegating to its public helper.
 */
package com.htc.android.mail.easdp;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.easdp.Common.DirectpushItem;

final class DirectpushItemCreator implements Parcelable.Creator<DirectpushItem> {
    DirectpushItemCreator() {}
    
    @Override
    public DirectpushItem createFromParcel(Parcel source) {
        return createItem(source);
    }

    @Override
    public DirectpushItem[] newArray(int size) {
        return newItemArray(size);
    }
    
    public DirectpushItem createItem(Parcel source) {
        return new DirectpushItem(source);
    }
    
    public DirectpushItem[] newItemArray(int size) {
        return new DirectpushItem[size];
    }
}

/*
 * Holds a batch of deletions (lists of item, folder and collection ids, plus a change time, a name
 * and a delete-all flag) and carries it across process boundaries as a Parcelable. writeToParcel
 * flattens the fields in a fixed order, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EASDeleteItems implements Parcelable {
    /**
     * The lists are created when the fields are initialized, so both constructors start with
     * empty, non-null lists that callers can add to directly.
     */
    public ArrayList<String> itemIds = new ArrayList<String>();
    public ArrayList<String> folderIds = new ArrayList<String>();
    public ArrayList<String> collectionIds = new ArrayList<String>();
    public long changeTime = 0;
    public String name = "";
    public boolean deleteAll = false;

    public EASDeleteItems () {
        itemIds.clear();
        folderIds.clear();
        collectionIds.clear();
        changeTime = 0;
        name = "";
        deleteAll = false;
    }

    public static final Parcelable.Creator<EASDeleteItems> CREATOR =
        new EASDeleteItemsCreator();

    /**
     * Reads each list as a count followed by that many strings, then the long, the name and the
     * flag, matching writeToParcel field by field. Reading in any other order would shift every
     * later value.
     */
    EASDeleteItems(Parcel parcel) {
        int size = 0;

        /* itemIds */
        size = parcel.readInt();
        for(int j = 0; j < size; j++) {
            itemIds.add(parcel.readString());
        }
        /* folderIds */
        size = parcel.readInt();
        for(int j = 0; j < size; j++) {
            folderIds.add(parcel.readString());
        }
        /* collectionIds */
        size = parcel.readInt();
        for(int j = 0; j < size; j++) {
            collectionIds.add(parcel.readString());
        }
        /* changeTime */
        changeTime = parcel.readLong();
        /* name */
        name = parcel.readString();
        /* deleteAll */
        int iDeleteAll = parcel.readInt();
        // The flag travels as an int. Any nonzero value reads as true, although writeToParcel
        // writes only 1 or 0.
        deleteAll = (iDeleteAll != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int size = 0;

        /* itemIds */
        if (itemIds != null) {
            size = itemIds.size();
            parcel.writeInt(size);
            for(int i = 0; i < size; i++) {
                parcel.writeString(itemIds.get(i));
            }
        }
        /* folderIds */
        if (folderIds != null) {
            size = folderIds.size();
            parcel.writeInt(size);
            for(int i = 0; i < size; i++) {
                parcel.writeString(folderIds.get(i));
            }
        }
        /* collectionIds */
        if (collectionIds != null) {
            size = collectionIds.size();
            parcel.writeInt(size);
            for(int i = 0; i < size; i++) {
                parcel.writeString(collectionIds.get(i));
            }
        }
        /* changeTime */
        parcel.writeLong(changeTime);
        /* name */
        parcel.writeString(name);
        /* deleteAll */
        int iDeleteAll = (deleteAll ? 1 : 0);
        parcel.writeInt(iDeleteAll);
    }
}

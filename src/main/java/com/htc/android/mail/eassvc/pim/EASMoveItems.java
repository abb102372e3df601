/*
 * Batches mails for one server move and carries them as a Parcel. Each EASMoveItem pairs a local
 * message id with its server id and its source and destination collections. The outer object
 * writes its items as a typed list, and each item uses its own fixed-order layout.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Mails to move on the server with one MoveItems command.
 */
public class EASMoveItems implements Parcelable {
    public static final Parcelable.Creator<EASMoveItems> CREATOR = new EASMoveItemsCreator();

    /**
     * Both constructors start with this non-null list, and the Parcel constructor fills this same
     * instance.
     */
    public ArrayList<EASMoveItem> items = new ArrayList<EASMoveItem>();

    /**
     * One mail: its local id, its server id and the source and destination collection ids.
     */
    public static class EASMoveItem implements Parcelable {
        public static final Parcelable.Creator<EASMoveItem> CREATOR = new EASMoveItemCreator();

        public long messageId;
        public String serverId;
        public String srcCollectionId;
        public String dstCollectionId;

        public EASMoveItem() {
        }

        /**
         * Reads the fields in writeToParcel's order: one long, then three strings.
         */
        EASMoveItem(Parcel in) {
            messageId = in.readLong();
            serverId = in.readString();
            srcCollectionId = in.readString();
            dstCollectionId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(messageId);
            out.writeString(serverId);
            out.writeString(srcCollectionId);
            out.writeString(dstCollectionId);
        }
    }

    public EASMoveItems() {
    }

    EASMoveItems(Parcel in) {
        in.readTypedList(items, EASMoveItem.CREATOR);
    }

    /**
     * Treats a null list like an empty one, so a caller gets true rather than a
     * NullPointerException if items was set to null.
     */
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the item count, then each item. A null list is written as -1.
        out.writeTypedList(items);
    }
}

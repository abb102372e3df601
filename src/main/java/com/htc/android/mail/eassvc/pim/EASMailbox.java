/*
 * Parcel form of one folder record: local id, server and parent ids, name, type, sync key,
 * lookback, interval and flags, written and read in one fixed order.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One mail folder of an Exchange account as the service hands it to the app.
 */
public class EASMailbox implements Parcelable {
    public static final Parcelable.Creator<EASMailbox> CREATOR = new EASMailboxCreator();

    public long id;
    public String serverId;
    public String parentId;
    public String displayName;
    public int type;
    public String syncKey;
    public int syncLookback;
    public int syncInterval;
    public int flags;

    public EASMailbox() {
    }

    /**
     * Must read in exactly writeToParcel's order. If two int fields were swapped, nothing would
     * fail; the values would just land in the wrong fields.
     */
    EASMailbox(Parcel in) {
        id = in.readLong();
        serverId = in.readString();
        parentId = in.readString();
        displayName = in.readString();
        type = in.readInt();
        syncKey = in.readString();
        syncLookback = in.readInt();
        syncInterval = in.readInt();
        flags = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int f) {
        out.writeLong(id);
        out.writeString(serverId);
        out.writeString(parentId);
        out.writeString(displayName);
        out.writeInt(type);
        out.writeString(syncKey);
        out.writeInt(syncLookback);
        out.writeInt(syncInterval);
        out.writeInt(flags);
    }
}

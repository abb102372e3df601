package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of the last sync of one source: its type, status (1 = failed), error and HTTP codes and
 * when it ran.
 */
public class EASLastSyncInfo implements Parcelable {
    public static final Parcelable.Creator<EASLastSyncInfo> CREATOR = new EASLastSyncInfoCreator();

    public int syncType;
    public int status;
    public int errorCode;
    public int httpCode;
    public long lastSyncTime;
    public int result;

    public EASLastSyncInfo() {
    }

    /**
     * The other fields start at 0, the same state reset() leaves.
     */
    public EASLastSyncInfo(int syncType) {
        this.syncType = syncType;
    }

    /** Forgets the last outcome (the type stays). */
    public void reset() {
        status = 0;
        errorCode = 0;
        httpCode = 0;
        lastSyncTime = 0L;
        result = 0;
    }

    /**
     * Same field order as writeToParcel; the two must change together.
     */
    EASLastSyncInfo(Parcel in) {
        syncType = in.readInt();
        status = in.readInt();
        errorCode = in.readInt();
        httpCode = in.readInt();
        // lastSyncTime is the only long; reading it as an int would shift every field after it.
        lastSyncTime = in.readLong();
        result = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(syncType);
        out.writeInt(status);
        out.writeInt(errorCode);
        out.writeInt(httpCode);
        out.writeLong(lastSyncTime);
        out.writeInt(result);
    }
}

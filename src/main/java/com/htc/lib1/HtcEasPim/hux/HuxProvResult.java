package com.htc.lib1.HtcEasPim.hux;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome of a hux provisioning call as it crosses to other apps: the HTTP status, the
 * server's error code and its message.
 */
public class HuxProvResult implements Parcelable {
    /**
     * The platform finds this public static CREATOR field by name to rebuild results from a
     * parcel.
     */
    public static final Parcelable.Creator CREATOR = new HuxProvResultCreator();

    public int status;
    public int errorCode;
    public String message;

    /**
     * The read order must match writeToParcel: status, errorCode, message.
     */
    HuxProvResult(Parcel in) {
        status = in.readInt();
        errorCode = in.readInt();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeInt(errorCode);
        out.writeString(message);
    }
}

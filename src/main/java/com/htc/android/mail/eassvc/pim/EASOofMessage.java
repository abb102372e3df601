/*
 * Parcel form of one out-of-office reply, carried as an entry in EASOofRequest's messages list.
 * Its four fields go in one fixed order.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One out-of-office reply: messageType 1 internal, 2 known external, 3 unknown external.
 */
public class EASOofMessage implements Parcelable {
    public static final Parcelable.Creator<EASOofMessage> CREATOR = new EASOofMessageCreator();

    public int messageType;
    public int enabled;
    public String body;
    public String bodyType;

    public EASOofMessage() {
    }

    /**
     * Reads messageType, enabled, body and bodyType back in writeToParcel's order; null strings
     * stay null.
     */
    EASOofMessage(Parcel in) {
        messageType = in.readInt();
        enabled = in.readInt();
        body = in.readString();
        bodyType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(messageType);
        out.writeInt(enabled);
        out.writeString(body);
        out.writeString(bodyType);
    }
}

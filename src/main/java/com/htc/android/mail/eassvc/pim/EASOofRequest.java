/*
 * Parcel form of the out-of-office settings. The state and the time window come first, then the
 * reply messages as a typed list of EASOofMessage. EASOofResult reads this layout through
 * super(in) and then reads its own status, so the two classes must stay in step.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Out-of-office settings to send with Settings/Oof/Set. oofState 0 off, 1 on, 2 on between
 * startTime and endTime (UTC, EAS date format).
 */
public class EASOofRequest implements Parcelable {
    public static final Parcelable.Creator<EASOofRequest> CREATOR = new EASOofRequestCreator();

    public int oofState;
    public String startTime;
    public String endTime;
    public ArrayList<EASOofMessage> messages = new ArrayList<EASOofMessage>();

    public EASOofRequest() {
    }

    /**
     * Package-private so EASOofResult can chain to it. Reads in writeToParcel's order, and the
     * message list is filled in place.
     */
    EASOofRequest(Parcel in) {
        oofState = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        in.readTypedList(messages, EASOofMessage.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(oofState);
        out.writeString(startTime);
        out.writeString(endTime);
        out.writeTypedList(messages);
    }
}

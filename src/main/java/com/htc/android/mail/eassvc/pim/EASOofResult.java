/*
 * Adds the server's status to the out-of-office settings. Its Parcel form is the EASOofRequest
 * layout followed by one int.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Out-of-office settings read with Settings/Oof/Get, with the server's status.
 */
public class EASOofResult extends EASOofRequest {
    public static final Parcelable.Creator<EASOofResult> CREATOR = new EASOofResultCreator();

    public int status;

    public EASOofResult() {
    }

    EASOofResult(Parcel in) {
        // super reads the shared fields first, so status comes last, matching writeToParcel.
        super(in);
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(status);
    }
}

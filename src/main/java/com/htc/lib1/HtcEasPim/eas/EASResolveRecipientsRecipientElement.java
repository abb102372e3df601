/*
 * Carries one recipient as a type, display name, email address, availability and certificate, and
 * flattens it to a Parcel as int, string, string, int, string. The Parcel constructor reads the
 * fields back in exactly that order, so adding or reordering a field means changing both sides
 * together. The fields are public, so callers can bypass the setters.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

public class EASResolveRecipientsRecipientElement implements Parcelable {

    public int type;
    public String displayName;
    public String emailAddress;
    public int availability;
    public String certificate;

    /**
     * The no-argument constructor leaves the ints at 0 and the strings null. Parcel's writeString
     * accepts null and readString returns it, so null strings survive a round trip.
     */
    public EASResolveRecipientsRecipientElement() {}
    
    public void setType(int value) {
        type = value;
    }

    public int getType() {
        return type;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setEmailAddress(String value) {
        emailAddress = value;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setAvailability(int value) {
        availability = value;
    }

    public int getAvailability() {
        return availability;
    }

    public void setCertificate(String value) {
        certificate = value;
    }

    public String getCertificate() {
        return certificate;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(displayName);
        out.writeString(emailAddress);
        out.writeInt(availability);
        out.writeString(certificate);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EASResolveRecipientsRecipientElement> CREATOR = new EASResolveRecipientsRecipientElementCreator();

    EASResolveRecipientsRecipientElement(Parcel in) {
        type = in.readInt();
        displayName = in.readString();
        emailAddress = in.readString();
        availability = in.readInt();
        certificate =  in.readString();       
    }
}

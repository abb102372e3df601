/*
 * Groups the recipients for one address with a status and a recipient count. It writes them to a
 * Parcel as address, status, count, list size, then each element. The Parcel constructor reads
 * them in the same order. writeParcelable records each element's class, so readParcelable can
 * rebuild it with the given class loader.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EASResolveRecipientsResponse implements Parcelable {

    public String address;
    public int status;
    /**
     * recipientCount is stored apart from recipients.size(), and nothing here keeps the two in
     * agreement. Both values travel in the Parcel independently.
     */
    public int recipientCount;
    protected ArrayList<EASResolveRecipientsRecipientElement> recipients;

    public EASResolveRecipientsResponse() {}

    public void setAddress(String value) {
        address = value;
    }

    public String getAddress() {
        return address;
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }

    public void setRecipientCount(int value) {
        recipientCount = value;
    }

    public int getRecipientCount() {
        return recipientCount;
    }

    public void setRecipients(ArrayList<EASResolveRecipientsRecipientElement> value) {
        recipients = value;
    }

    public ArrayList<EASResolveRecipientsRecipientElement> getRecipients() {
        return recipients;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        out.writeInt(status);
        out.writeInt(recipientCount);
        // A null list and an empty list both write size 0. The reader then leaves recipients null,
        // so an empty list does not come back as empty after a round trip.
        if(recipients != null && recipients.size() > 0){
            int size = recipients.size();
            out.writeInt(size);
            for(int i = 0; i < size; i++){
                out.writeParcelable(recipients.get(i), flags);
            }
        } else {
            out.writeInt(0);
        }
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EASResolveRecipientsResponse> CREATOR = new EASResolveRecipientsResponseCreator();

    EASResolveRecipientsResponse(Parcel in) {
        address = in.readString();
        status = in.readInt();
        recipientCount = in.readInt();
        int size = in.readInt();
        if (size > 0) {
            recipients = new ArrayList<EASResolveRecipientsRecipientElement>(size);
            for (int i = 0; i < size; i++) {
                recipients.add((EASResolveRecipientsRecipientElement) (in.readParcelable(EASResolveRecipientsRecipientElement.class.getClassLoader())));
            } 
        }
    }
}

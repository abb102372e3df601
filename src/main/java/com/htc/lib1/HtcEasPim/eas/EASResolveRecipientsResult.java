/*
 * Wraps a resolve-recipients reply made of an overall status, a count and a list of
 * EASResolveRecipientsResponse, each with its own recipient list. Writing emits status, count and
 * list size, then each response through writeParcelable, which nests the response's own Parcel
 * layout. The Parcel constructor mirrors that order.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EASResolveRecipientsResult implements Parcelable {

    protected int status;
    protected int count;
    protected ArrayList<EASResolveRecipientsResponse> responses;

    /**
     * A fresh result has status -1, count 0 and a null response list.
     */
    public EASResolveRecipientsResult() {
        status = -1;
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }

    public void setCount(int value) {
        count = value;
    }

    public int getCount() {
        return count;
    }

    public void setResponses(ArrayList<EASResolveRecipientsResponse> value) {
        responses = value;
    }

    public ArrayList<EASResolveRecipientsResponse> getResponses() {
        return responses;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeInt(count);
        // A null list and an empty list both write size 0, which the reader turns back into a null
        // list.
        if (responses != null && responses.size() > 0) {
            int size = responses.size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeParcelable(responses.get(i), flags);
            }
        } else {
            out.writeInt(0);
        }
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EASResolveRecipientsResult> CREATOR = new EASResolveRecipientsResultCreator();

    EASResolveRecipientsResult(Parcel in) {
        status = in.readInt();
        count = in.readInt();
        int size = in.readInt();
        if (size > 0) {
            responses = new ArrayList<EASResolveRecipientsResponse>(size);
            for (int i = 0; i < size; i++) {
                // Each response is read with its own class's loader so readParcelable can locate
                // the response CREATOR.
                responses.add((EASResolveRecipientsResponse) (in.readParcelable(EASResolveRecipientsResponse.class.getClassLoader())));
            }
        }
    }
}

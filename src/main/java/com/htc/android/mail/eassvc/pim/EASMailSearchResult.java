/*
 * Carries a mailbox search outcome back by Parcel. The status, range and total are written as four
 * ints, then each match goes as a Bundle in a typed list. The reader restores them in the same
 * order.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Result of a mailbox search: the Search status, the returned range, the total number of matches
 * and one bundle per match ("longId", "collectionId", "subject", "from", "to", "dateReceived",
 * "read").
 */
public class EASMailSearchResult implements Parcelable {
    public static final Parcelable.Creator<EASMailSearchResult> CREATOR = new EASMailSearchResultCreator();

    public int status;
    /**
     * A value of -1 in rangeStart, rangeEnd or total means no value was filled in; status starts
     * at 0 instead.
     */
    public int rangeStart = -1;
    public int rangeEnd = -1;
    public int total = -1;
    public ArrayList<Bundle> elements = new ArrayList<Bundle>();

    public EASMailSearchResult() {
    }

    EASMailSearchResult(Parcel in) {
        status = in.readInt();
        rangeStart = in.readInt();
        rangeEnd = in.readInt();
        total = in.readInt();
        // Each match is rebuilt through Bundle.CREATOR, in the order the matches were written.
        in.readTypedList(elements, Bundle.CREATOR);
    }

    public int getStatus() {
        return status;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes show in this result.
     */
    public ArrayList<Bundle> getElements() {
        return elements;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeInt(rangeStart);
        out.writeInt(rangeEnd);
        out.writeInt(total);
        out.writeTypedList(elements);
    }
}

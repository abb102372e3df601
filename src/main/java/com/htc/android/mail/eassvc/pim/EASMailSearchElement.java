/*
 * Describes one mailbox search request that travels by Parcel: the account, the result window
 * rangeStart through rangeEnd, and a list of conditions. Each condition is a QueryElement with its
 * own fixed-order Parcel layout, and the conditions are nested as a typed list inside the outer
 * layout. Each layout must match its own constructor.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A mailbox search for the Search command: the account, the queries (joined with And) and the
 * range of results wanted.
 */
public class EASMailSearchElement implements Parcelable {
    public static final Parcelable.Creator<EASMailSearchElement> CREATOR = new EASMailSearchElementCreator();

    public long accountId = -1L;
    /**
     * With these defaults the request asks for the first 100 results, positions 0 through 99
     * inclusive.
     */
    public int rangeStart = 0;
    public int rangeEnd = 99;
    /**
     * Both constructors start with this non-null list, so readTypedList in the Parcel constructor
     * always has a list to fill.
     */
    public ArrayList<QueryElement> queryList = new ArrayList<QueryElement>();

    /**
     * One condition: queryCondition 1 is a free text search; timeFilter 1 adds
     * GreaterThan(DateReceived, dateGreaterThan); a collection id limits the search to a folder.
     */
    public static class QueryElement implements Parcelable {
        public static final Parcelable.Creator<QueryElement> CREATOR = new QueryElementCreator();

        public int queryCondition;
        public String FreeText;
        public int timeFilter;
        public String dateGreaterThan;
        public String collectionId;

        public QueryElement() {
        }

        /**
         * Reads the fields in the order writeToParcel writes them. The three string fields come
         * back null if null was written.
         */
        QueryElement(Parcel in) {
            queryCondition = in.readInt();
            FreeText = in.readString();
            timeFilter = in.readInt();
            dateGreaterThan = in.readString();
            collectionId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(queryCondition);
            out.writeString(FreeText);
            out.writeInt(timeFilter);
            out.writeString(dateGreaterThan);
            out.writeString(collectionId);
        }
    }

    public EASMailSearchElement() {
    }

    EASMailSearchElement(Parcel in) {
        accountId = in.readLong();
        rangeStart = in.readInt();
        rangeEnd = in.readInt();
        // Rebuilds each condition through QueryElement.CREATOR, in the order the conditions were
        // written.
        in.readTypedList(queryList, QueryElement.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(accountId);
        out.writeInt(rangeStart);
        out.writeInt(rangeEnd);
        // writeTypedList writes the element count first, then each QueryElement through its own
        // writeToParcel.
        out.writeTypedList(queryList);
    }
}

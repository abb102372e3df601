/*
 * Carries the outcome of a global address list search (a status, the returned range, a total count
 * and the matching elements) as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.lib1.HtcEasPim.eas.EASGalElement;

import java.util.ArrayList;

public class EASGalSearchResult implements Parcelable {
    public static final Parcelable.Creator<EASGalSearchResult> CREATOR = new EASGalSearchResultCreator();

    public int status = 0;
    
    /**
     * The range bounds and the total stay at -1 unless they are set before writing.
     */
    public int rangeStart = -1;
    public int rangeEnd = -1;
    public int total = -1;
    public ArrayList<EASGalElement> elements;

    public EASGalSearchResult() {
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
        // When elements is null or empty a count of zero is written, since the reader always
        // reads one.
        if (elements != null && elements.size() > 0) {
            int size = elements.size();
            out.writeInt(size);   
            
            for (int i=0; i<size; i++) {
                out.writeParcelable(elements.get(i), flags);
            }
        } else {
            out.writeInt(0);
        }
    }

    EASGalSearchResult(Parcel in) {
        status = in.readInt();

        rangeStart = in.readInt();
        rangeEnd = in.readInt();
        total = in.readInt();
        int size = in.readInt();
        // A count of zero leaves elements null, so an empty list that is written out comes back as
        // null, and readers must check for null.
        if (size > 0) {
            elements = new ArrayList<EASGalElement>(size);
            for (int i=0; i<size; i++) {
                // Each element is read with EASGalElement's class loader so that the parcel can
                // rebuild that type.
                elements.add((EASGalElement) in.readParcelable(EASGalElement.class.getClassLoader()));
            }
        }
    }

}

/*
 * Holds a search outcome made of a status, a range, a total and a list of EASGalElement, and
 * copies it through a Parcel. writeToParcel writes four ints, then a count, then each element. The
 * package-private Parcel constructor reads them back in the same order, so the two must change
 * together.
 */
package com.htc.lib1.HtcEasPim.eas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EASGalSearchResult implements Parcelable {

    protected int status;
    protected int rangeEnd;
    protected int rangeStart;
    protected int total;
    protected ArrayList<EASGalElement> elements;

    /**
     * A new result has status 0, -1 in total and both range fields, and a null element list.
     */
    public EASGalSearchResult() {
        status = 0;
        total = -1;
        rangeStart = -1;
        rangeEnd = -1;
    }

    public void setStatus(int value) {
        status = value;
    }

    public int getStatus() {
        return status;
    }
    
    public void setRangeEnd(int value) {
        rangeEnd = value;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeStart(int value) {
        rangeStart = value;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public void setTotal(int value) {
        total = value;
    }

    public int getTotal() {
        return total;
    }
    
    public void setElements(ArrayList<EASGalElement> value) {
        elements = value;
    }

    public ArrayList<EASGalElement> getElements() {
        return elements;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeInt(rangeEnd);
        out.writeInt(rangeStart);
        out.writeInt(total);
        // A null list and an empty list both write a count of 0. The reader then leaves elements
        // null, so an empty list comes back as null after a round trip.
        if(elements != null && elements.size() > 0){
            int size = elements.size();
            out.writeInt(size);
            for(int i = 0; i < size; i++){
                out.writeParcelable(elements.get(i), flags);
            }
        } else {
            out.writeInt(0);
        }
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<EASGalSearchResult> CREATOR = new EASGalSearchResultCreator();

    /**
     * Reads rangeEnd before rangeStart, matching the order writeToParcel uses.
     */
    EASGalSearchResult(Parcel in) {
        status = in.readInt();
        rangeEnd = in.readInt();
        rangeStart = in.readInt();
        total = in.readInt();
        int size = in.readInt();
        if(size > 0){
            elements = new ArrayList<EASGalElement>(size);
            for(int i = 0; i < size; i++){
                // Each element is read with EASGalElement's class loader so readParcelable can
                // find its CREATOR.
                elements.add( (EASGalElement)in.readParcelable(EASGalElement.class.getClassLoader()) );
            }
        }
    }
}

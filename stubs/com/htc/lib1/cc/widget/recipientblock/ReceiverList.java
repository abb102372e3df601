// Stand-in for the device maker's recipient record (com.htc.lib1.cc.widget.recipientblock.ReceiverList): one recipient
// of a compose field, Parcelable, under the shrunk field names its callers use.
package com.htc.lib1.cc.widget.recipientblock;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiverList implements Parcelable {

    /** Contact id; negative when the address matches no contact. */
    public long b = -1;
    /** Data id of the address in the contacts provider; -1 when unknown. */
    public long c = -1;
    /** Kind of the address (4 marks one that can't be saved to the contacts). */
    public int d;
    /** E-mail address. */
    public String e;
    /** Shown name: the contact name, or the address when there is none. */
    public String f;
    /** Whether f holds a name rather than the address. */
    public boolean i;
    /** Whether the recipient may be saved to the contacts. */
    public boolean j = true;
    /** Photo id of the contact; 0 when none. */
    public long m;

    public ReceiverList() {
    }

    protected ReceiverList(Parcel in) {
        b = in.readLong();
        c = in.readLong();
        d = in.readInt();
        e = in.readString();
        f = in.readString();
        i = in.readInt() != 0;
        j = in.readInt() != 0;
        m = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(b);
        out.writeLong(c);
        out.writeInt(d);
        out.writeString(e);
        out.writeString(f);
        out.writeInt(i ? 1 : 0);
        out.writeInt(j ? 1 : 0);
        out.writeLong(m);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReceiverList> CREATOR = new Parcelable.Creator<ReceiverList>() {
        @Override
        public ReceiverList createFromParcel(Parcel in) {
            return new ReceiverList(in);
        }

        @Override
        public ReceiverList[] newArray(int size) {
            return new ReceiverList[size];
        }
    };
}

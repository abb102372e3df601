// Stand-in for the device maker's recipient record (com.htc.lib1.cc.widget.recipientblock.ReceiverList): one recipient
// of a compose field, Parcelable, under the shrunk field names its callers use.
package com.htc.lib1.cc.widget.recipientblock;

import android.os.Parcel;
import android.os.Parcelable;

public class ReceiverList implements Parcelable {

    /** Key of the entry, unique within a compose screen (a time or a contact group id). */
    public long a;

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
    /** Field of the entry: 0 To, 1 Cc, 2 Bcc. */
    public int g;
    /** Whether f holds a name rather than the address. */
    public boolean i;
    /** Whether the recipient may be saved to the contacts. */
    public boolean j = true;
    /** Photo id of the contact; 0 when none. */
    public long m;

    public ReceiverList() {
    }

    public ReceiverList(long key, String name, String address, long dataId, long contactId) {
        a = key;
        f = name != null ? name : address;
        i = name != null;
        e = address;
        c = dataId;
        b = contactId;
    }

    protected ReceiverList(Parcel in) {
        a = in.readLong();
        g = in.readInt();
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
        out.writeLong(a);
        out.writeInt(g);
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

/*
 * Rebuilds Mailbox objects from a Parcel through the Mailbox(Parcel) constructor and allocates
 * Mailbox arrays; the untyped Creator methods forward to the typed ones.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

final class MailboxCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createMailbox(source);
    }

    public Mailbox createMailbox(Parcel source) {
        return new Mailbox(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newMailboxArray(size);
    }

    public Mailbox[] newMailboxArray(int size) {
        return new Mailbox[size];
    }
}

/*
 * Rebuilds Mailboxs objects from a Parcel through the Mailboxs(Parcel) constructor and allocates
 * Mailboxs arrays, with the untyped Parcelable.Creator methods forwarding to the typed ones.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mailboxs Parcel creator
 */
final class MailboxsCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return createMailboxs(source);
    }

    public Mailboxs createMailboxs(Parcel source) {
        return new Mailboxs(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newMailboxsArray(size);
    }

    public Mailboxs[] newMailboxsArray(int size) {
        return new Mailboxs[size];
    }
}

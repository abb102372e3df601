/*
 * Rebuilds MailMessage objects from a Parcel: an empty message is made, then filled by its own
 * readFromParcel.
 */
package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/** Makes MailMessage from a Parcel (its CREATOR). */
final class MailMessageCreator implements Parcelable.Creator<MailMessage> {

    @Override
    public MailMessage createFromParcel(Parcel source) {
        MailMessage message = new MailMessage();
        message.readFromParcel(source);
        return message;
    }

    @Override
    public MailMessage[] newArray(int size) {
        // Every slot of the new array starts as null.
        return new MailMessage[size];
    }
}

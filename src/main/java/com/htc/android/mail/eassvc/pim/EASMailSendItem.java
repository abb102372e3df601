/*
 * Lets a mail to send cross process boundaries. The header and body fields live in MailSendItem,
 * and this subclass only adds Parcel support, writing and reading nine strings in one fixed order.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.android.mail.eassvc.mail.MailSendItem;

/**
 * The header and body fields of a mail to send, as a Parcelable.
 */
public class EASMailSendItem extends MailSendItem implements Parcelable {
    public static final Parcelable.Creator<EASMailSendItem> CREATOR = new EASMailSendItemCreator();

    public EASMailSendItem() {
    }

    /**
     * Assigns the inherited fields directly, following writeToParcel's order. A field written as
     * null comes back null, because readString returns null for it.
     */
    EASMailSendItem(Parcel in) {
        mFrom = in.readString();
        mTo = in.readString();
        mCc = in.readString();
        mSubject = in.readString();
        mMIME_Version = in.readString();
        mContentType = in.readString();
        mContent_Transfer_Encoding = in.readString();
        mX_MimeOLE = in.readString();
        mBody = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFrom);
        out.writeString(mTo);
        out.writeString(mCc);
        out.writeString(mSubject);
        out.writeString(mMIME_Version);
        out.writeString(mContentType);
        out.writeString(mContent_Transfer_Encoding);
        out.writeString(mX_MimeOLE);
        out.writeString(mBody);
    }
}

/*
 * Describes one mail attachment: its download state, size, encoding, file path, content and MIME
 * types, and optional raw bytes. It moves through a Parcel in a fixed field order. isFileExist
 * checks the stored path on disk, and equalsAttachment compares two attachments field by field
 * using the two private helpers.
 */
package com.htc.android.mail.eassvc.pim;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class EASMailAttachment implements Parcelable {
    public boolean downloaded;
    public int size;
    public int encoding;
    public String filePath;
    public String contentType;
    public String contentId;
    public String mimeType;
    public long length;
    public byte[] content;

    public EASMailAttachment() {
    }

    public static final Parcelable.Creator<EASMailAttachment> CREATOR =
        new EASMailAttachmentCreator();

    EASMailAttachment(Parcel parcel) {
        // Only 1 reads as downloaded. writeToParcel writes -1 for false, which also reads back as
        // false.
        downloaded = parcel.readInt() == 1;
        size = parcel.readInt();
        encoding = parcel.readInt();
        filePath = parcel.readString();
        contentType = parcel.readString();
        contentId = parcel.readString();
        mimeType = parcel.readString();
        length = parcel.readLong();
        // createByteArray returns null when null was written, so a null content survives a round
        // trip as null.
        content = parcel.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloaded?1:-1);
        dest.writeInt(size);
        dest.writeInt(encoding);
        dest.writeString(filePath);
        dest.writeString(contentType);
        dest.writeString(contentId);
        dest.writeString(mimeType);
        dest.writeLong(length);
        dest.writeByteArray(content);
    }

    /**
     * Returns true only when filePath is non-empty and names a file that exists and can be read.
     * An exception from the file checks, such as a SecurityException, is logged and gives false.
     */
    public boolean isFileExist() {
        if (!TextUtils.isEmpty(this.filePath)) {
            try {
                File f = new File(this.filePath);
                if (f.exists() && f.canRead()) {
                    return true;
                }
            } catch (Exception e) {
                Log.i("EASMailAttachment", "isFileExist error: "+e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Two null strings count as a match. Content is compared by length only: the bytes {1,2} and
     * {3,4} count as equal, while null and an empty array do not.
     */
    public boolean equalsAttachment(EASMailAttachment att) {
        if (att == null)
            return false;

        return (size == att.size 
                && downloaded == att.downloaded
                && encoding == att.encoding 
                && length == att.length
                && isSameString(filePath, att.filePath)
                && isSameString(contentType, att.contentType)
                && isSameString(contentId, att.contentId)
                && isSameString(mimeType, att.mimeType)
                && isSameByteLength(content, att.content));
    }

    private boolean isSameString(String s1, String s2) {
        if (s1 != null)
            return s1.equals(s2);
        if (s2 != null)
            return s2.equals(s1);
        return true;
    }

    private boolean isSameByteLength(byte[] b1, byte[] b2) {
        if (b1 == null && b2 == null)
            return true;
        if (b1 == null || b2 == null)
            return false;
        if (b1.length == b2.length)
            return true;
        return false;
    }
}

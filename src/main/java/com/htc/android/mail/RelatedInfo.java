package com.htc.android.mail;

import android.os.Parcel;
import android.os.Parcelable;

/** An inline image of a mail being composed: its Content-ID, file, part and type. */
public class RelatedInfo implements Parcelable {

    public static final Parcelable.Creator<RelatedInfo> CREATOR = new RelatedInfoCreator();

    private final String cid;
    private final String filePath;
    private final String fileName;
    private final long partId;
    private final String mimeType;

    /**
     * Fields are fixed at construction; nulls are kept as given.
     */
    public RelatedInfo(String cid, String filePath, String fileName, long partId, String mimeType) {
        this.cid = cid;
        this.filePath = filePath;
        this.fileName = fileName;
        this.partId = partId;
        this.mimeType = mimeType;
    }

    /**
     * Reads in the order writeToParcel writes: cid, path, name, part id, type. Changing one side
     * alone shifts every later field.
     */
    RelatedInfo(Parcel in) {
        cid = in.readString();
        filePath = in.readString();
        fileName = in.readString();
        partId = in.readLong();
        mimeType = in.readString();
    }

    public String getCid() {
        return cid;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    /** The stored part, or -1 for an image added while composing. */
    public long getPartId() {
        return partId;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** The compose helper's names: the file's URI or path, its name, its part (or URI) id. */
    public String getUri() {
        // getUri, getSubject and getUriId return the same fields as getFilePath, getFileName and
        // getPartId.
        return filePath;
    }

    public String getSubject() {
        return fileName;
    }

    public long getUriId() {
        return partId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeLong(partId);
        dest.writeString(mimeType);
    }
}

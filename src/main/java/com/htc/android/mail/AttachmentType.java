package com.htc.android.mail;

/**
 * Kinds of mail parts. The TYPE_* values (and CONTENT_TYPE_DEFAULT, EML, LOCAL_FILE) are what
 * the _contenttype column of the parts table holds; MIXED to UNKNOWN are the kinds of multipart
 * containers; TEMP to FILE say where StorageControl puts a file (RELATED: the related folder).
 */
public final class AttachmentType {
    /** A body part, not an attachment. */
    public static final int CONTENT_TYPE_DEFAULT = 0;
    /**
     * A named part the user can open or save; DEFAULT has the same value, so a part of no stated
     * kind counts as an attachment.
     */
    public static final int TYPE_ATTACHMENT = 1;
    /** An inline image referred to by Content-ID from the HTML body. */
    public static final int TYPE_RELATED = 2;
    /**
     * TYPE_INLINE and TYPE_RELATED are one value, so a query that leaves out 2 leaves out both.
     */
    public static final int TYPE_INLINE = TYPE_RELATED;
    /** An attached mail (message/rfc822). */
    public static final int EML = 4;
    public static final int MESSAGE = EML;
    /** A file of the phone attached to a mail being sent. */
    public static final int LOCAL_FILE = 5;
    public static final int DEFAULT = TYPE_ATTACHMENT;

    /**
     * The container kinds reuse 0 to 4, so a value only has a meaning together with the group it
     * came from.
     */
    public static final int UNKNOWN = 0;
    public static final int MIXED = 1;
    public static final int RELATED = 2;
    public static final int ALTERNATIVE = 3;
    public static final int OTHER = 4;

    /**
     * Storage places start at 10, apart from both groups above.
     */
    public static final int TEMP = 10;
    public static final int IMAGE = 11;
    public static final int VOICE_MAIL = 12;
    public static final int DOWNLOAD = 13;
    public static final int FILE = 14;

    private AttachmentType() {
    }
}

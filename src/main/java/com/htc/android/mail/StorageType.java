package com.htc.android.mail;

/**
 * How a part of a mail is stored: the _contenttype of its row, which is also the kind
 * StorageControl files it under (see AttachmentType).
 */
public final class StorageType {
    /**
     * ATTACHMENT, PHONE_STORAGE and TEMP share TYPE_ATTACHMENT, so their rows cannot be told apart
     * by _contenttype alone.
     */
    public static final int ATTACHMENT = AttachmentType.TYPE_ATTACHMENT;
    /** An inline image (Content-ID) kept in the related folder. */
    public static final int INLINE = AttachmentType.TYPE_RELATED;
    /**
     * The same value as INLINE, so an embedded part is filed in the related folder.
     */
    public static final int EMBEDDED = AttachmentType.TYPE_RELATED;
    /** An attachment saved to the phone's storage. */
    public static final int PHONE_STORAGE = AttachmentType.TYPE_ATTACHMENT;
    /** A file attached on the compose screen: an attachment of the mail. */
    public static final int TEMP = AttachmentType.TYPE_ATTACHMENT;

    /**
     * The class only holds constants and is never made.
     */
    private StorageType() {
    }
}

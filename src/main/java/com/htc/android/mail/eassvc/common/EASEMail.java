package com.htc.android.mail.eassvc.common;

/**
 * A mail of the older mail processing path (EASMailProcessing).
 */
public class EASEMail {
    public String serverId;
    public String collectionId;

    /** An attachment of a new mail. */
    public static class AttachInfo {
        public String fileName;
        public String fileReference;
        /**
         * Starts at 0 until set.
         */
        public long size;
    }
}

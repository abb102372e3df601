package com.htc.android.mail.eassvc.account;

/**
 * Folder changes of a FolderSync response.
 */
public class FolderSync {
    /** One folder the server added, changed or deleted. */
    public static class FolderEntry {
        public String sourceId;
        public String parentId;
        public String displayName;
        /** The FolderHierarchy type, as text. */
        public String folderType;
    }
}

// Stand-in for the device maker's contact-folder record (com.htc.opensense.lib.contact.ContactFolderInfo): the sync
// state of one Exchange contact folder, kept serialized in the contacts provider's sync state.
package com.htc.opensense.lib.contact;

import java.io.Serializable;

public class ContactFolderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public long folderId;
    public String sourceId;
    public String parentId;
    public String displayName;
    public String syncKey;
    public int folderType;
    public boolean defaultCollection;
    public boolean enabled;
    public boolean deleted;
    public String accountName;
    public String accountType;
    public long lastSyncTime;
    public int lastSyncResult;
    public int lastSyncErrorCode;

    public ContactFolderInfo() {
    }
}

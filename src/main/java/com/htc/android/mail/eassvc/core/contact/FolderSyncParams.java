package com.htc.android.mail.eassvc.core.contact;

import com.htc.android.mail.eassvc.core.EasCommand;

/**
 * Parameters of FolderSyncRequest: the folder sync key ("0" for the first sync).
 */
public class FolderSyncParams extends ContactRecord {
    /**
     * Unlike the base fields this is not final, so it can be replaced after construction.
     */
    String syncKey;

    public FolderSyncParams(long accountId, double version, String syncKey) {
        super(accountId, EasCommand.CMD_Folder_Sync, version);
        this.syncKey = syncKey;
    }
}

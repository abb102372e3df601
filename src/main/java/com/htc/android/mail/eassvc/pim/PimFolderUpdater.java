package com.htc.android.mail.eassvc.pim;

/**
 * Sets which mail folders of an Exchange account sync.
 */
public interface PimFolderUpdater {
    /**
     * Folders are given by their server ids, not by local ids.
     */
    void updateSyncFolders(long accountId, String[] serverIds);
}

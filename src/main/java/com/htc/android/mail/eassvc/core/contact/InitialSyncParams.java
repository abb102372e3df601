/*
 * Carries the folder type and collection id that InitialSyncRequest needs for a first sync, on top
 * of the account id, command and time zone passed to the base constructor.
 */
package com.htc.android.mail.eassvc.core.contact;

import com.htc.android.mail.eassvc.core.EasCommand;

public class InitialSyncParams extends ContactRecord {
    public int folderType;
    public String collectionId;

    public InitialSyncParams(long acctUID, EasCommand command, double timeZone, int type, String collectionId) {
        super(acctUID, command, timeZone);
        this.folderType = type;
        this.collectionId = collectionId;
    }

}

/*
 * Holds the inputs for a GetItemEstimate request. GetItemEstimateRequest reads these
 * package-private fields directly, and the base constructor receives the account id, command and
 * time zone.
 */
package com.htc.android.mail.eassvc.core.contact;

import com.htc.android.mail.eassvc.core.EasCommand;

public class GetItemEstimateParams extends ContactRecord {
    int folderClass;
    int filterType;
    String collectionId;
    String syncKey;

    public GetItemEstimateParams(long acctUID, EasCommand command, double timeZone, int folderClass,
            int filterType, String collecdtionId, String syncKey) {
        super(acctUID, command, timeZone);

        this.folderClass = folderClass;
        this.filterType = filterType;
        this.collectionId = collecdtionId;
        this.syncKey = syncKey;
    }
}

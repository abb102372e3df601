package com.htc.android.mail.eassvc.adapter;

import android.os.Bundle;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EasPimService;

/**
 * The contacts sync adapter of Exchange accounts: it hands the sync to the service.
 */
public class ContactsSyncAdapterService extends BaseSyncAdapterService {
    public ContactsSyncAdapterService() {
        super("htc_ContactsSyncAdapterService");
        // Contacts adapters tag their sync source as 1 for cancel requests.
        this.syncSourceType = (byte) 1;
    }

    /**
     * Subclasses with their own tag keep the contacts source type 1.
     */
    public ContactsSyncAdapterService(String tag) {
        super(tag);
        this.syncSourceType = (byte) 1;
    }

    @Override
    public boolean doSync(long accountId, Bundle extras, EasPimService service) throws RemoteException {
        // A RemoteException from the service is passed on to the caller.
        return service.syncContactsWith(accountId, extras);
    }
}

/*
 * Tasks sync adapter service that tags cancellations with source type 4 and passes each sync
 * straight to the service's task sync.
 */
package com.htc.android.mail.eassvc.adapter;

import android.os.Bundle;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EasPimService;

public class TasksSyncAdapterService extends BaseSyncAdapterService {
    public TasksSyncAdapterService() {
        super("htc_TasksSyncAdapterService");
        this.syncSourceType = (byte) 4;
    }

    /**
     * Lets subclasses set their own log tag while the source type stays 4.
     */
    public TasksSyncAdapterService(String tag) {
        super(tag);
        this.syncSourceType = (byte) 4;
    }

    @Override
    public boolean doSync(long accountId, Bundle extras, EasPimService service) throws RemoteException {
        // Tasks sync always passes true as the second argument to syncTasksWith.
        return service.syncTasksWith(accountId, true, extras);
    }
}

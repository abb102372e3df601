/*
 * Mail sync adapter service that picks one of three service calls from the sync extras: a single
 * mailbox, a list of mailboxes, or the whole account.
 */
package com.htc.android.mail.eassvc.adapter;

import android.os.Bundle;
import android.os.RemoteException;

import com.htc.android.mail.eassvc.pim.EasPimService;

import java.util.ArrayList;

public class MailSyncAdapterService extends BaseSyncAdapterService {
    public MailSyncAdapterService() {
        super("htc_MailSyncAdapterService");
        this.syncSourceType = (byte) 3;
    }

    public MailSyncAdapterService(String tag) {
        super(tag);
        this.syncSourceType = (byte) 3;
    }

    @Override
    public boolean doSync(long accountId, Bundle extras, EasPimService service) throws RemoteException {
        boolean result;
        // getInt returns 0 when the priority extra is absent, so only an explicit -99 selects this
        // single-mailbox path.
        if (extras.getInt("parameter.priority") == -99) {
            result = service.syncMailbox(accountId, extras.getString("parameter.collection_id"), extras);
        } else if (extras.getString("eas_dp.parameter.collection_id_list0") != null) {
            ArrayList<String> folderList = new ArrayList<>();
            // Reads list0, list1 and so on until the first missing index; for example list0 and
            // list1 set with list2 absent gives two folders, and keys after a gap are ignored.
            for (int i = 0; extras.getString("eas_dp.parameter.collection_id_list" + i) != null; i++) {
                folderList.add(extras.getString("eas_dp.parameter.collection_id_list" + i));
            }
            result = service.syncMailboxes(accountId, folderList.toArray(new String[0]), extras);
        } else {
            // With neither a list nor a single collection id, the sync falls back to syncMailWith
            // for the whole account.
            if (extras.getString("parameter.collection_id", null) != null) {
                result = service.syncMailbox(accountId, extras.getString("parameter.collection_id"), extras);
            } else {
                result = service.syncMailWith(accountId, extras);
            }
        }
        return result;
    }
}

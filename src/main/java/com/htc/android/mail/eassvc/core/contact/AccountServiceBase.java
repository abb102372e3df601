package com.htc.android.mail.eassvc.core.contact;

import com.htc.android.mail.eassvc.account.EasContact;
import com.htc.android.mail.eassvc.core.ContactSyncSource;
import com.htc.android.mail.eassvc.core.EasCommand;
import com.htc.opensense.lib.contact.ContactFolderInfo;

import java.util.ArrayList;

/**
 * Input for ContactSyncWbxmlOutputCreator: the contacts source (client), the folder to sync (null:
 * every folder of the source), the local adds, changes and deletes (each a contact with its
 * collection and server id), whether to ask for the server's changes, the conflict policy (0 the
 * client wins) and the path prefix of the request dump.
 */
public class AccountServiceBase extends ContactRecord {
    final ContactSyncSource client;
    final ContactFolderInfo folder;
    final ArrayList<EasContact> adds;
    final ArrayList<EasContact> changes;
    final ArrayList<EasContact> deletes;
    final boolean getChanges;
    final int conflictPolicy;
    final String dataPath;

    public AccountServiceBase(ContactSyncSource client, ContactFolderInfo folder, ArrayList<EasContact> adds,
            ArrayList<EasContact> changes, ArrayList<EasContact> deletes, boolean getChanges, int conflictPolicy, String dataPath) {
        // client must not be null, because its account is read here before any field is set.
        super(client.getAccount().accountId, EasCommand.CMD_Contact_Sync, client.getAccount().timeZoneOffset);
        this.client = client;
        this.folder = folder;
        // The three lists are kept by reference, not copied, so later changes by the caller show
        // up in this object.
        this.adds = adds;
        this.changes = changes;
        this.deletes = deletes;
        this.getChanges = getChanges;
        this.conflictPolicy = conflictPolicy;
        this.dataPath = dataPath;
    }
}

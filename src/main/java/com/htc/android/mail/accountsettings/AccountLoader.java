/*
 * Resolves which account the settings screen edits, fills the fragment's account fields, and then
 * wakes the fragment's handler. It reads the service, the host intent and the context from the
 * fragment. It writes accountId, account, htcSenseVersion, arguments and, for category 1,
 * receiveFlags. It then sends message 1, which SettingsMessageHandler answers by building the
 * preferences and registering the receiver. Any exception is printed and swallowed, so no message
 * 1 is sent.
 */
package com.htc.android.mail.accountsettings;

import android.accounts.Account;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;

import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.eassvc.util.EasLog;

class AccountLoader implements Runnable
{
    /**
     * The fragment is reached only through this connection, as owner.fragment.
     */
    final ContactServiceConnection owner;

    AccountLoader(ContactServiceConnection contactserviceconnection)
    {
        owner = contactserviceconnection;
    }

    @Override
    public void run()
    {
        try
        {
            if(owner.fragment.service == null)
            {
                    // This branch finishes the activity but does not return, so the steps below
                    // still run: arguments becomes an empty Bundle and message 1 is still sent.
                    EasLog.error(owner.fragment.tag, "Error, cannot get service");
                    owner.fragment.getActivity().finish();
            }
            else
            {
                Account account = (Account)owner.fragment.host.getIntent2().getParcelableExtra("account");
                if(DebugFlags.debugLog)
                    EasLog.info(owner.fragment.tag, (new StringBuilder()).append("onServiceConnected() account=").append(account).toString());
                if(account == null)
                    owner.fragment.accountId = ContentUris.parseId(owner.fragment.host.getIntent2().getData());
                else
                    owner.fragment.accountId = owner.fragment.service.getAccountId(account.name);
                // A failed lookup finishes the activity and returns before message 1, so the
                // preferences are never built.
                owner.fragment.account = AccountPool.accountLookup.getAccount(owner.fragment.context, owner.fragment.accountId);
                if(owner.fragment.account == null)
                {
                    EasLog.error(owner.fragment.tag, "Error: account is null");
                    owner.fragment.getActivity().finish();
                    return;
                }
                // The binder's getServerProtocol and getProvisionDoc (EasPimService's names are scrambled).
                owner.fragment.htcSenseVersion = owner.fragment.service.getServerProtocol(owner.fragment.accountId);
                owner.fragment.arguments = owner.fragment.service.getProvisionDoc(owner.fragment.accountId);
            }
            // After this point arguments is never null, so readers such as OpenFolderSyncListener
            // can call getString on it.
            if(owner.fragment.arguments == null)
                owner.fragment.arguments = new Bundle();
            if(owner.fragment.category == 1)
            {
                owner.fragment.receiveFlags = owner.fragment.new ReceiveFlags();
                // The column order fixes the indexes read below: _id sits at 0 and is unused, and
                // 1 to 3 map to the three flags.
                String s[] = {
                    "_id", "_replyWithText", "_alwaysBccMyself", "_downloadMessageWhenScroll"
                };
                Cursor cursor = null;
                try
                {
                    cursor = owner.fragment.queryByAccountId(owner.fragment.accountId, s);
                    // With no matching row, each flag keeps the value it got from new
                    // ReceiveFlags.
                    if(cursor.moveToFirst())
                    {
                        owner.fragment.receiveFlags.replyWithText = cursor.getInt(1);
                        owner.fragment.receiveFlags.alwaysBcc = cursor.getInt(2);
                        owner.fragment.receiveFlags.autoDownload = cursor.getInt(3);
                    }
                }
                finally
                {
                    // The cursor is closed here even when a getInt call throws.
                    if(cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }
            // The message is sent only after every field is set, so the handler sees a complete
            // state.
            owner.fragment.messageHandler.sendEmptyMessage(1);
        }
        catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
}

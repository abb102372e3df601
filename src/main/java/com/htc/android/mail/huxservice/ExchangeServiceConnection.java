/*
 * Bound-service callback that fetches Exchange account info and starts the profile upload. On
 * connect it stores the service interface on the owner and takes the first account returned for
 * type 4. It then queries that account's EAS info and either runs PostProfileTask with it or posts
 * result 19. The binding is used once: an unbind is posted to the UI thread after each connect.
 */
package com.htc.android.mail.huxservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.android.mail.Account;
import com.htc.android.mail.AccountPool;
import com.htc.android.mail.DebugFlags;
import com.htc.android.mail.Logger;
import com.htc.android.mail.eassvc.pim.EASAccountInfo;
import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

class ExchangeServiceConnection implements ServiceConnection {
    final HuxSetAccountBase owner;
    ExchangeServiceConnection(HuxSetAccountBase owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        EASAccountInfo accountInfo=null;
        if (DebugFlags.debugLog) Logger.d("HuxSetAccountBase","onServiceConnected");
        owner.easPimService=EasPimService.Stub.asInterface(service);
        try {
            Account[] acc=AccountPool.AccountLookup.getInstance(owner.context).getAccounts(owner.context, 4);
            owner.account = acc[0];
            if (owner.easPimService != null) {
                accountInfo = owner.easPimService.getExchangeAccountInfo(owner.account.getAccountId());
            }
            if (accountInfo != null) {
                (owner.new PostProfileTask()).execute(accountInfo);
            } else {
                if (DebugFlags.debugLog) Logger.d("HuxSetAccountBase","Cannot get EASAccountInfo duing mExchangeServerConnection");
                // This branch also covers a null service interface, because accountInfo stays null
                // then.
                owner.handler.postResult(19, null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Runs even after a RemoteException, so the unbind is always scheduled.
            owner.runOnUiThread(new UnbindServiceRunnable(this));
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (DebugFlags.debugLog) EasLog.d("HuxSetAccountBase","onServiceConnected");
        // Cleared so that later code sees the lost connection.
        owner.easPimService=null;
    }
}

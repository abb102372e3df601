/*
 * Hands the same DirectoryBinder, created with the service instance, to every client that binds.
 * context is filled in on first bind and refers to the service itself.
 */
package com.htc.android.mail.mailservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class DirectoryAccountService extends Service {
    Context context;
    private final AccountServiceInterface.AccountServiceStub binder = new DirectoryBinder(this);
    @Override
    public IBinder onBind(Intent intent) {
        if(context == null){
            context = DirectoryAccountService.this;
        }
        return binder;
    }

}

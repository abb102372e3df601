/*
 * ServiceConnection that publishes the bound EasPimService into ServiceBinder's static fields,
 * opening serviceReady on connect and clearing the service reference on disconnect.
 */
package com.htc.android.mail.eassvc.adapter;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

final class EasServiceConnection implements ServiceConnection {
    EasServiceConnection() {
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        EasLog.log("EASServiceBinder", "onServiceConnected");
        ServiceBinder.service = EasPimService.EasPimServiceStub.asInterface(service);
        ServiceBinder.serviceReady.open();
        ServiceBinder.connected = true;
    }

    public void onServiceDisconnected(ComponentName name) {
        EasLog.log("EASServiceBinder", "onServiceDisconnected");
        // Only the reference is cleared; serviceReady stays open and connected stays true.
        ServiceBinder.service = null;
    }
}

package com.htc.android.mail.eassvc.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;

import com.htc.android.mail.eassvc.pim.EasPimService;
import com.htc.android.mail.eassvc.util.EasLog;

/**
 * The binding of the sync adapters to the Exchange service, shared by all adapter services of
 * the process: the first bind connects, the last unbind disconnects.
 */
final class ServiceBinder {
    static volatile EasPimService service;
    static final ConditionVariable serviceReady = new ConditionVariable(false);
    static volatile boolean connected;
    private static final EasServiceConnection connection = new EasServiceConnection();
    private static int users;

    private ServiceBinder() {
    }

    static synchronized void bind(Context context) {
        users++;
        // The service is bound again while it is still null, even for a later user, so that a
        // caller with no connection yet triggers a new bind.
        if (users == 1 || service == null) {
            Intent intent = new Intent();
            intent.setClassName(context, "com.htc.android.mail.eassvc.EASAppSvc");
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                EasLog.error("EASServiceBinder", "bind failed");
            }
        }
    }

    static synchronized void unbind(Context context) {
        // Unbinding happens only once the service has connected. When the count reaches 0 before
        // connecting, no unbindService call is made.
        if (users > 0 && --users == 0 && connected) {
            context.unbindService(connection);
            connected = false;
            service = null;
            // Closing the condition makes later getService calls wait for a new connection instead
            // of returning at once.
            serviceReady.close();
        }
    }

    /** The service, waiting up to 10 s for the binding; null when it did not come. */
    static EasPimService getService() {
        // This wait is outside the class lock, so bind and unbind are not held up. After the 10000
        // ms timeout the result may be null.
        serviceReady.block(10000L);
        return service;
    }
}

package com.htc.android.mail.mailservice;

import android.os.RemoteException;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

/**
 * Runs the bound task of a ServiceProxy2 on a background thread, then marks it finished, wakes
 * the thread blocked in waitForTask and unbinds from the service.
 */
class ProxyTaskRunner implements Runnable {
    final ServiceProxy2 proxy;

    ProxyTaskRunner(ServiceProxy2 proxy) {
        this.proxy = proxy;
    }

    void execute() {
        new Thread(this, "ProxyTaskRunner").start();
    }

    @Override
    public void run() {
        try {
            proxy.task.execute();
        } catch (RemoteException e) {
            if (MailSettings.debugLog) {
                Logger.verbose("DirectoryServiceProxy", "RemoteException thrown running task: " + proxy.taskName);
            }
        } finally {
            // finished is set and the notify sent under the connection's lock. A waiter that
            // checks finished under that lock therefore can't miss the wake-up.
            synchronized (proxy.connection) {
                proxy.finished = true;
                proxy.connection.notify();
            }
            // This sits in finally, so it runs after the waiter is woken, even when the task
            // threw.
            proxy.context.unbindService(proxy.connection);
        }
    }
}

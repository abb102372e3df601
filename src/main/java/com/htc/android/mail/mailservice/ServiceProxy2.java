package com.htc.android.mail.mailservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Debug;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.htc.android.mail.Logger;
import com.htc.android.mail.MailSettings;

/**
 * Provides a mechanism to bind to a service and execute a single operation on it.
 */
public abstract class ServiceProxy2 {
    /**
     * The time to wait for the task, in seconds.
     */
    private int timeoutSeconds = 45;
    /**
     * This lets us know if it's been bound.
     */
    private boolean bound = false;
    /**
     * The context used to bind.
     */
    final Context context;
    /**
     * The intent used to connect to a service.
     */
    protected final Intent intent;
    /**
     * This is the service connection.
     */
    final ServiceConnection connection = new ServiceConnectionImpl();

    /**
     * The current task.
     */
    Task task;

    /**
     * Flag indicating if the task finished.
     */
    boolean finished = false;

    /**
     * Provides a human-readable description of the task we're running.
     */
    String taskName = " unnamed";

    /**
     * The time when the bind was requested.
     */
    long startTime;

    /**
     * Creates a new instance of a <code>ServiceProxy2</code> for talking to the
     * service. The timeout is four times as long while a debugger is connected.
     * @param context the context used to bind
     * @param intent a valid intent, see {@link #buildIntent(Context, String)}
     */
    public ServiceProxy2(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
        // With a debugger attached, the timeout goes from 45 to 180 seconds.
        if (Debug.isDebuggerConnected()) {
            timeoutSeconds <<= 2;
        }
    }

    /**
     * Build an intent to be used to bind to a service of this package.
     * @param context unused
     * @param authority appended to the action name
     * @return a valid intent
     */
    public static Intent buildIntent(final Context context, final String authority) {
        Intent intent = new Intent("com.htc.android.mail." + authority);
        intent.setPackage("com.htc.android.mail");
        return intent;
    }

    /**
     * Implement this method with a call into the client class proxy and whatever data
     * needs to be retrieved on the service.
     */
    protected interface Task {
        /**
         * Runs the task against the bound service.
         * @throws RemoteException if the call to the service fails
         */
        public void execute() throws RemoteException;
    }

    /**
     * Binds to the service using the provided intent; the intent should be in the form
     * returned by {@link ServiceProxy2#buildIntent(Context, String)}.
     * @param task the task to execute once bound to the service
     * @param taskName a human readable description of task, used for logging and debugging
     * @return true if the intent can be resolved and the binding attempt initiated; it is possible
     * for this call to return successfully but the bind attempt to fail, in which case
     * {@link ServiceConnection#onServiceConnected(ComponentName, IBinder)} will not be called.
     * @throws IllegalStateException if called a second time
     */
    protected boolean bindTask(final Task task, final String taskName) {
        // A proxy can bind only once. A second call throws even if the first bind failed.
        if (bound) {
            throw new IllegalStateException("Cannot call setTask twice on the same ServiceProxy.");
        }
        bound = true;
        this.taskName = taskName;
        this.task = task;
        startTime = System.currentTimeMillis();
        if (MailSettings.debugLog) {
            Logger.verbose("DirectoryServiceProxy", "Bind requested for task " + this.taskName);
        }
        // A true result only means the bind was started. The task runs later, in
        // onServiceConnected.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Override this method to get the {@link android.os.IBinder} for the connected service.
     * It is called before the task executes.
     * @param service the binder of the connected service
     */
    public abstract void onServiceBound(IBinder service);

    /**
     * Blocks the current thread until the connection object is notified or the timeout
     * expires.
     * @throws IllegalStateException if called on the main thread
     */
    protected void waitForTask() {
        // Blocking the main thread would also block the service connection callback, which runs
        // there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("This cannot be called on the main thread.");
        }
        // The lock on connection is required for wait.
        synchronized (connection) {
            long now = System.currentTimeMillis();
            try {
                if (MailSettings.debugLog) {
                    Logger.verbose("DirectoryServiceProxy", "Waiting for task " + taskName + " to complete...");
                }
                // With 45 seconds this waits up to 45000 ms. The wait ends once finished is set,
                // the timeout expires or the thread is interrupted.
                long deadline = now + timeoutSeconds * 1000L;
                while (!finished) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    connection.wait(remaining);
                }
            } catch (InterruptedException ignored) {
            }
            if (MailSettings.debugLog) {
                Logger.verbose("DirectoryServiceProxy", "Wait for " + taskName + (finished ? " finished in " : " timed out in ")
                 + (System.currentTimeMillis() - now) + "ms");
            }
        }
    }

    /**
     * Hands the binder to the subclass and starts the task in the background once connected.
     */
    @SuppressWarnings("synthetic-access")
	private class ServiceConnectionImpl implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            if (MailSettings.debugLog) {
                Logger.verbose("DirectoryServiceProxy", "Connected: " + name.getShortClassName() + " at "
                 + (System.currentTimeMillis() - startTime) + "ms");
            }
            // The subclass gets the binder before the task starts, so the task can use it.
            onServiceBound(service);
            // The task runs in the background, so the connection callback thread is not blocked.
            ProxyTaskRunner async = new ProxyTaskRunner(ServiceProxy2.this);
            async.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            if (MailSettings.debugLog) {
                Logger.warn("DirectoryServiceProxy", "Disconnected: " + name.getShortClassName() + " at "
                        + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
    };
}

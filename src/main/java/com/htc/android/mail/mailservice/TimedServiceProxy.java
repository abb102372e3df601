package com.htc.android.mail.mailservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.android.mail.MailSettings;

/**
 * Provides the common functionality needed to implement a wrapper around a service.
 * Specifically, provides {@link #bindWithName(com.htc.android.mail.mailservice.TimedServiceProxy.Task, String)} to connect
 * to a service, and {@link #onServiceBound(IBinder)} to specifically
 * retrieve the service within the subclasses. A {@link ConditionVariable} is used to
 * wait with a timeout.
 */
public abstract class TimedServiceProxy {
    /**
     * The application context.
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
     * The time to wait for the task, in seconds.
     */
    private int timeoutSeconds = 600;

    /**
     * Runs the task; started on a separate thread.
     */
    private Runnable taskRunnable = new TaskRunnable();

    /**
     * Provides a human-readable description of the task we're running.
     */
    private String taskName = " unnamed";

    /**
     * The current task.
     */
    private Task task;

    /**
     * Opened once the task has ended; {@link #waitForCompletion()} blocks on it.
     */
    ConditionVariable condition;

    /**
     * The time when the bind was requested.
     */
    private long startTime;

    /**
     * Flag indicating if the task has ended.
     */
    boolean finished = false;

    /**
     * Handler created when the service connects; used to post the end of the task.
     */
    private Handler uiHandler;

    /**
     * Runnable that unbinds from the service and opens the condition.
     */
    private Runnable endTaskRunnable = new EndTaskRunnable(this);

    /**
     * Used from within Log statements to indicate the proper category.
     */
    private final String tag;

    /**
     * Creates a new instance of a <code>ServiceProxy</code> for talking to the
     * service, using a default timeout of 10 minutes (four times as long while a debugger
     * is connected).
     * @param packageContext a context; its application context is used
     * @param intent the intent used to bind to the service
     */
    public TimedServiceProxy(final Context packageContext, final Intent intent) {
        // The application context is kept, so the proxy does not hold on to a shorter-lived
        // context.
        this.context = packageContext.getApplicationContext();
        this.intent = intent;
        tag = getClass().getSimpleName();
        // With a debugger attached, the default timeout goes from 600 to 2400 seconds.
        if (Debug.isDebuggerConnected()) {
            timeoutSeconds <<= 2;
        }
    }

    /**
     * Ends the task: unbinds from the service, marks {@link #finished} as true and opens
     * the condition, through the handler if there is one.
     */
    @SuppressWarnings("synthetic-access")
    public void endTask() {
        // When the handler exists, the end of the task is posted to the thread that created it in
        // onServiceConnected.
        if (uiHandler != null) {
            uiHandler.post(endTaskRunnable);
        } else {
            if (MailSettings.debugLog) {
                 Log.d(tag, "endTask mUIHandler is null");
            }
            // Without a handler, the end of the task runs right away on the calling thread.
            endTaskRunnable.run();
        }
    }

    /**
     * Runs the task on a new thread, waits for it, and then ends the task.
     */
    @SuppressWarnings("synthetic-access")
    private void disconnect() {
        // The task runs on its own thread, and this thread waits for it with join.
        Thread th = new Thread(taskRunnable);
        th.start();
        try {
            // If the join is interrupted, endTask still runs even though the task may still be
            // executing.
            th.join();
        } catch (InterruptedException ignored) {
        }
        // Ending the task opens the condition, which releases waitForCompletion.
        endTask();
    }

    /**
     * Binds to the service using the provided intent.
     * @param task the task to execute once connected
     * @param someTaskName a human readable description of task
     * @return true if the intent can be resolved and the binding attempt initiated; it is possible
     * for this call to return successfully but the bind attempt to fail, in which case
     * {@link android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)} will
     * not be called.
     */
    public boolean bindWithName(final Task task, final String someTaskName) {
        taskName = someTaskName;
        // A new closed condition is made for each bind, so an earlier open does not release the
        // new wait.
        condition = new ConditionVariable(false);
        return bindTask(task);
    }

    /**
     * Binds to the service using the provided intent, with the given timeout.
     * @param task the task to execute once connected
     * @param someTaskName a human readable description of task
     * @param timeoutSec the timeout in seconds
     * @return true if the intent can be resolved and the binding attempt initiated; it is possible
     * for this call to return successfully but the bind attempt to fail, in which case
     * {@link android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)}
     * will not be called.
     */
    public boolean bindWithNameAndTimeout(final Task task, final String someTaskName, final int timeoutSec) {
        taskName = someTaskName;
        condition = new ConditionVariable(false);
        // The given timeout replaces the default, including any debugger scaling done in the
        // constructor.
        timeoutSeconds = timeoutSec;
        return bindTask(task);
    }

    /**
     * Binds to the service using the provided intent.
     * @param task the task to execute once connected
     * @return true if the intent can be resolved and the binding attempt initiated; it is possible
     * for this call to return successfully but the bind attempt to fail, in which case
     * {@link android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)} will
     * not be called.
     * @throws IllegalStateException if the task has already ended
     */
    public boolean bindTask(final Task task) {
        // Once a task has ended, this proxy cannot be reused for another bind.
        if (finished) {
            throw new IllegalStateException();
        }
        this.task = task;
        startTime = System.currentTimeMillis();
        // The same connection object is used for bind and unbind, so unbindService in
        // EndTaskRunnable matches this bind.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Waits until the task has ended or the timeout expires.
     */
    public void waitForCompletion() {
        System.currentTimeMillis();
        // condition is only set in bindWithName and bindWithNameAndTimeout, so calling this after
        // bindTask alone throws NullPointerException. Waits at most 600000 ms by default, and
        // returns after the timeout even if the task has not finished.
        condition.block(timeoutSeconds * 1000L);
    }

    /**
     * Represents the task to be run after the connection has been opened
     * using the proxy.
     */
    public interface Task {
        /**
         * @throws RemoteException if the call fails
         */
        void execute() throws RemoteException;
    }

    /**
     * Executes the proxy task using {@link TimedServiceProxy.Task#execute()}, ignoring
     * a {@link RemoteException}.
     */
    private class TaskRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // A RemoteException is dropped, and the task still ends normally afterwards.
                task.execute();
            } catch (RemoteException ignored) {
            }
        }
    }

    /**
     * Hands the binder to the subclass and runs the task on a new thread once connected.
     */
    @SuppressWarnings("synthetic-access")
    private class ServiceConnectionImpl implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            onServiceBound(service);
            // The handler is bound to the looper of the thread that calls onServiceConnected, and
            // it is created only once.
            if (uiHandler == null) {
                uiHandler = new Handler();
            }
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            })).start();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    }

    /**
     * Override this method to get the {@link android.os.IBinder} for the connected service.
     * It is called before the task executes.
     * @param service the binder of the connected service
     */
    public abstract void onServiceBound(IBinder service);
}

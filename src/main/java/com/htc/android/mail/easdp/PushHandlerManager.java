/*
 * Keeps one DirectPushHandler per account id, and each handler runs on its own HandlerThread.
 * prepareHandler creates a handler lazily, unless the manager has been released.
 * releasePushHandler removes and stops one handler. release() stops them all and makes
 * prepareHandler return null until init() clears the flag. Every read or write of the map
 * synchronizes on the map itself. Stopping a handler drops its queued messages, stops push and
 * then quits its looper.
 */
package com.htc.android.mail.easdp;

import android.content.Context;
import android.os.HandlerThread;

import com.htc.android.mail.easdp.EASDirectpush.DirectPushHandler;
import com.htc.android.mail.eassvc.pim.ExchangeAccount;
import com.htc.android.mail.eassvc.util.EasLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class PushHandlerManager {
    /**
     * It is written outside the map lock but read inside it by prepareHandler, so volatile makes
     * the new value visible there.
     */
    private volatile boolean released = false;

    /**
     * Instance field initializers run before this body, including the handlers map declared
     * further down, so init() here works on an empty map.
     */
    public PushHandlerManager() {
        if (Common.DEBUG) EasLog.info("PushHandlerManager", "PushHandlerManager: constructor");
        init();
    }

    public void init() {
        EasLog.info("PushHandlerManager", "init");
        // The flag is cleared first and leftover handlers are then stopped, so a manager reused
        // after release() starts with an empty map.
        setReleased(false);
        releaseAllHandlers();
    }

    public void release() {
        EasLog.info("PushHandlerManager", "release");
        // The flag is set before releaseAllHandlers takes the lock. A prepareHandler that gets the
        // lock afterwards sees true and adds nothing. One that got the lock first has its new
        // handler cleared and stopped here.
        setReleased(true);
        releaseAllHandlers();
    }

    private void setReleased(boolean set) {
        EasLog.info("PushHandlerManager", "setReleased: "+set);
        this.released = set;
    }

    private boolean isReleased() {
        return released;
    }

    /**
     * The values are copied before clear(), so every handler dropped from the map is also
     * stopped here.
     */
    private void releaseAllHandlers() {
        synchronized (handlers) {
            Collection<DirectPushHandler> c = new ArrayList<DirectPushHandler>(handlers.values());
            handlers.clear();
            if (c != null && !c.isEmpty()) {
                for(DirectPushHandler dph : c) {
                    EasLog.info("PushHandlerManager", dph.getAccountId(), "releaseHandlerList");
                    stopPushHandler(dph);
                }
            }
        }
    }

    public void releasePushHandler(long accountId) {
        EasLog.info("PushHandlerManager", accountId, "> releasePushHandler");
        // The handler is removed under the lock and stopped outside it. A second call for the same
        // id gets null and does nothing.
        DirectPushHandler handler = removeHandler(accountId);
        if (handler != null) {
            stopPushHandler(handler);
        }
        EasLog.info("PushHandlerManager", accountId, "< releasePushHandler");
    }

    private void stopPushHandler(DirectPushHandler handler) {
        long accountId = handler.getAccountId();
        EasLog.info("PushHandlerManager", accountId, "> stopPushHandler");
        // Queued messages are dropped before stopPush, so nothing left in the queue runs
        // afterwards. Quitting the looper ends the HandlerThread started in createPushHandler.
        handler.removeAllMessages();
        handler.stopPush();
        handler.getLooper().quit();
        EasLog.info("PushHandlerManager", accountId, "< stopPushHandler");
    }

    private DirectPushHandler removeHandler(long accountId) {
        synchronized (handlers) {
            return handlers.remove(accountId);
        }
    }

    public boolean isEmpty() {
        synchronized (handlers) {
            return handlers.isEmpty();
        }
    }

    public int size() {
        synchronized (handlers) {
            return handlers.size();
        }
    }

    /* map of < accountId , DirectPushHandler> */
    private final Hashtable<Long, DirectPushHandler> handlers = new Hashtable<Long, DirectPushHandler>();

    /**
     * Returns the existing handler for the account, a new one, or null once released. The check
     * and the put share one lock, so two calls for account 7 get the same instance.
     */
    public DirectPushHandler prepareHandler(EASDirectpush directPush, Context context, ExchangeAccount ea) {
        synchronized (handlers) {
            DirectPushHandler handler = null;
            if (isReleased()) {
                EasLog.error("PushHandlerManager", "prepareHandler: already released. Skip!");
            } else {
                handler = getHandler(ea.accountId);
                if (handler == null) {
                    EasLog.info("PushHandlerManager", ea, "prepareHandler: create new one");
                    handler = createPushHandler(directPush, context, ea);
                    handlers.put(ea.accountId, handler);
                } else {
                    EasLog.info("PushHandlerManager", ea, "prepareHandler: already exists");
                }
            }
            return handler;
        }
    }

    public DirectPushHandler getHandler(long accountId) {
        synchronized (handlers) {
            return handlers.get(accountId);
        }
    }

    private DirectPushHandler createPushHandler(EASDirectpush directPush, Context context, ExchangeAccount ea) {
        if(Common.DEBUG) EasLog.info("PushHandlerManager", ea, "createPushHandler");
        // The account id is appended to the thread name, so account 7 gives "EASDPRThread7".
        HandlerThread hanlderThread = new HandlerThread("EASDPRThread" + ea.accountId);
        hanlderThread.start();
        // getLooper() waits until the started thread has its looper. The handler is an inner
        // instance bound to directPush.
        DirectPushHandler dpHandler = directPush.new DirectPushHandler(context, hanlderThread.getLooper(), ea);
        return dpHandler;
    }

}

package com.htc.android.mail;

import android.content.Context;

import com.htc.android.mail.server.ServerPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Uniform RequestController Manager for all account.
 */
public class RequestControllerPool {
    private static RequestControllerPool mRequestControllerPool = null;
    private Map<Long,AbsRequestController> mRequestControllerMap = Collections.synchronizedMap(new HashMap<Long,AbsRequestController>());

    private RequestControllerPool() {
    }

    public static RequestControllerPool getInstance() {
        // Double-checked lazy creation; the field is not volatile, so publication relies on the
        // lock only for the inner check.
        if (null == mRequestControllerPool) {
            synchronized (RequestControllerPool.class) {
                if (null == mRequestControllerPool) {
                    mRequestControllerPool = new RequestControllerPool();
                }
            }
        }
        return mRequestControllerPool;
    }

    /**
     * Get the RequestController by accountId.
     * @param context The context used to create RequestController
     * @param accountId The account's id
     * @return The RequestController for this accountId, created and pooled if it didn't exist yet.
     */
    public AbsRequestController getRequestController(Context context,long accountId) {
        AbsRequestController controller = null;
        // Both lookup and creation happen under the class lock, so two callers asking for the same
        // account always get one shared controller; the synchronized map alone would not stop a
        // double create.
        synchronized(RequestControllerPool.class) {
            //get from map
            controller = mRequestControllerMap.get(accountId);
            if (controller == null) {
                // Long.MAX_VALUE is reserved as the unified inbox id and gets a
                // CombinedRequestController instead of a per-account one.
                if (accountId == Long.MAX_VALUE) {
                    // for unified inbox
                    controller = new CombinedRequestController(context, accountId);
                } else {
                    controller = new RequestController(context, accountId);
                }
                mRequestControllerMap.put(accountId, controller);
            }
        }
        return controller;
    }

    public void removeRequestController(long accountId) {
        // Same lock as getRequestController, so removal and creation for an account never
        // interleave.
        synchronized (RequestControllerPool.class) {

            // remove RequestController from map
            AbsRequestController controller = mRequestControllerMap.get(accountId);
            // The controller is taken out of the map before it is stopped, so a concurrent get
            // creates a fresh one rather than returning the stopping instance.
            mRequestControllerMap.remove(accountId);
            // remove account from AccountPool
            AccountPool accountpool = AccountPool.getInstance();
            accountpool.removeAccount(accountId);
            if (controller != null) {
                controller.stopRequestController();
            }

            // remove server from ServerPool
            ServerPool serverpool = ServerPool.getInstance();
            serverpool.removeServer(accountId);
        }
    }
}

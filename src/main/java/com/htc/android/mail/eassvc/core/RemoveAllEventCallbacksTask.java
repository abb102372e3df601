/*
 * Empties the owning RequestController's eventCallbacks collection when run, holding that
 * collection's lock during the clear.
 */
package com.htc.android.mail.eassvc.core;

import com.htc.android.mail.eassvc.util.EasLog;

class RemoveAllEventCallbacksTask implements Runnable
{
    final RequestController controller;

    RemoveAllEventCallbacksTask(RequestController requestController)
    {
        controller = requestController;
    }

    @Override
    public void run()
    {
        try
        {
            // Locking the collection itself keeps the clear from interleaving with other code that
            // synchronizes on it.
            synchronized (this.controller.eventCallbacks)
            {
                if(EasLog.DEBUG) EasLog.debug("EASRequestController", "removeAllEventCallback");
               this.controller.eventCallbacks.clear();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

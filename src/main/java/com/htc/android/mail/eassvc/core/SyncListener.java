package com.htc.android.mail.eassvc.core;

/** 
 * <p>
 * SyncListener interface.
 * </p>
 *
 */
public interface SyncListener {
    /**
     * <p>startSync.</p>
     */
   void startSync();
   
   /**
    * Called when the sync process has finished.
    *
    * @param status a int.
    */
   void endSync(int status); 
}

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

   /** An item was added locally from the server. */
   void onItemAdded(long id);

   /** An item was changed locally from the server. */
   void onItemChanged(long id, int flag);
}

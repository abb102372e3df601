/*
 * Defers clearing the owner's frequent list for its account address and type, as read when run.
 */
package com.htc.android.mail.util;

class OwnerRefreshRunnable implements Runnable {
	final EmailAddressAdapter owner;
	
    OwnerRefreshRunnable( EmailAddressAdapter o ){
    	owner = o;
    }
    @Override
    public void run() {
    	owner.handleClearFrequentList( owner.accountAddress, owner.accountType );
    }
}

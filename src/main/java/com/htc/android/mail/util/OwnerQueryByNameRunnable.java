/*
 * Defers a call to the owner's handleMinusFrequency with the given text and the owner's account
 * address and type, as read when run.
 */
package com.htc.android.mail.util;

class OwnerQueryByNameRunnable implements Runnable {
	final String text;
	final EmailAddressAdapter owner;

	 OwnerQueryByNameRunnable(EmailAddressAdapter o, String t){
		owner = o;
		text = t;
	}
	@Override
	public void run() {
		owner.handleMinusFrequency(owner.accountAddress, owner.accountType, text);
	}

}

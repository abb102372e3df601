/*
 * Defers a call to the owner's handlePlusFrequency, passing the owner's account address and type,
 * read when run, with the two strings and value captured at construction.
 */
package com.htc.android.mail.util;

class OwnerQueryRunnable implements Runnable {
	final String text1;
	final String text2;
	final long value;
	final EmailAddressAdapter owner;
	OwnerQueryRunnable(EmailAddressAdapter o, String text1, String text2, long value){
		this.owner = o;
		this.text1 = text1;
        this.text2 = text2;
        this.value = value;
	}

	@Override
	public void run() {
		owner.handlePlusFrequency(owner.accountAddress, owner.accountType, text1, text2, value);
	}

}

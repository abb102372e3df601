/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.htc.android.mail;

public class VCardException extends Exception {
	
	public VCardException() {
		super();
	}

	public VCardException(String string) {
		super(string);
	}
	
}

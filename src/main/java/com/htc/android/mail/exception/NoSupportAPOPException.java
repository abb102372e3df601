/*
 * A checked exception extending Exception, offering only a no-argument and a message constructor.
 */
package com.htc.android.mail.exception;

public class NoSupportAPOPException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSupportAPOPException() {
        super();
    }

    public NoSupportAPOPException(String message) {
        super(message);
    }
}

/*
 * A checked exception extending Exception, carrying just an optional message and nothing more.
 */
package com.htc.android.mail.exception;

public class NoSupportAuthException extends Exception {

    private static final long serialVersionUID = 1L;
    public NoSupportAuthException() {
        super();
    }

    public NoSupportAuthException(String message) {
        super(message);
    }
}

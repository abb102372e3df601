/*
 * A checked exception extending Exception with a no-argument and a message constructor only.
 */
package com.htc.android.mail.exception;

public class NoTLSSupportException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoTLSSupportException() {
        super();
    }

    public NoTLSSupportException(String message) {
        super(message);
    }

}

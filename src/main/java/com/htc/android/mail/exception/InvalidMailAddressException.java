/*
 * A checked exception extending Exception directly, with no-argument and message constructors and
 * no extra state.
 */
package com.htc.android.mail.exception;

public class InvalidMailAddressException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidMailAddressException() {
        super();
    }

    public InvalidMailAddressException(String message) {
        super(message);
    }

}

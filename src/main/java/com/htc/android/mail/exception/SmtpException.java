/*
 * A checked exception that AolSpamException extends; it adds only the two constructors.
 */
package com.htc.android.mail.exception;

public class SmtpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SmtpException() {
        super();
    }

    public SmtpException(String message) {
        super(message);
    }

}

/*
 * A checked subtype of SmtpException with no-argument and message constructors, adding no state.
 */
package com.htc.android.mail.exception;

public class AolSpamException extends SmtpException {

    private static final long serialVersionUID = 1L;

    public AolSpamException() {
        super();
    }

    public AolSpamException(String message) {
        super(message);
    }

}

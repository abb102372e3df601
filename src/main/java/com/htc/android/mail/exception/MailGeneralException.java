/*
 * Checked exception with an optional message; it sits outside BaseMailException, so it has no
 * error code.
 */
package com.htc.android.mail.exception;

public class MailGeneralException extends Exception {

    public MailGeneralException() {
        super();
    }

    public MailGeneralException(String detailMessage) {
        super(detailMessage);
    }
}

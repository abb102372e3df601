/*
 * Plain checked exception with an optional message and no error code or name.
 */
package com.htc.android.mail.exception;

public class MailParseException extends Exception {

    public MailParseException() {
        super();
    }

    public MailParseException(String detailMessage) {
        super(detailMessage);
    }
}

/*
 * Mail exception with error code 0x0400, the same value MailOutOfDateException returns, named
 * after its class.
 */
package com.htc.android.mail.exception;

public class MailException extends BaseMailException {

    public MailException() {
        super();
    }

    public MailException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public int getErrorCode() {
        return 0x0400; 
    }

    @Override
    public String getErrorName() {
        return "MailException";
    }
}

/*
 * Mail exception with error code 0x0400, the same as MailException, and no message constructor.
 */
package com.htc.android.mail.exception;

public class MailOutOfDateException extends BaseMailException {

    @Override
    public int getErrorCode() {
        return 0x0400; 
    }

    @Override
    public String getErrorName() {
        return "MailOutOfDateException";
    }
}

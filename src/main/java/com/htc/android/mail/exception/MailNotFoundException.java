/*
 * Mail exception with error code 0x0100; only the implicit constructor exists, so it carries no
 * message.
 */
package com.htc.android.mail.exception;

public class MailNotFoundException extends BaseMailException {

    @Override
    public int getErrorCode() {
        return 0x0100; 
    }

    @Override
    public String getErrorName() {
        return "MailNotFoundException";
    }
}

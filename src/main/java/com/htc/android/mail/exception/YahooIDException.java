/*
 * Mail exception with error code 0x0106, the same as AuthorizationException, and no constructor
 * that takes a message.
 */
package com.htc.android.mail.exception;

public class YahooIDException extends BaseMailException {

    public YahooIDException() {
        super();
    }

    @Override
    public int getErrorCode() {
        return 0x0106; 
    }

    @Override
    public String getErrorName() {
        return "YahooIDException";
    }
}

/*
 * Mail exception that reports error code 0x0106, the same code as YahooIDException, and uses its
 * class name as the error name.
 */
package com.htc.android.mail.exception;

public class AuthorizationException extends BaseMailException {

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public int getErrorCode() {
        return 0x0106; 
    }

    @Override
    public String getErrorName() {
        return "AuthorizationException";
    }
}

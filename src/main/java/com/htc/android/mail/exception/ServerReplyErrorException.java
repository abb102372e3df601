/*
 * Mail exception with error code 0x0402, created with or without a message, and named after its
 * class.
 */
package com.htc.android.mail.exception;

public class ServerReplyErrorException extends BaseMailException {

    public ServerReplyErrorException() {
        super();
    }

    public ServerReplyErrorException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public int getErrorCode() {
        return 0x0402; 
    }

    @Override
    public String getErrorName() {
        return "ServerReplyErrorException";
    }
}

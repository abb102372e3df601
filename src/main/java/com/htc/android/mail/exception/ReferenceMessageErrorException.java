/*
 * Mail exception with error code 0x0406, named after its class, and created with or without a
 * detail message.
 */
package com.htc.android.mail.exception;

public class ReferenceMessageErrorException extends BaseMailException {

    public ReferenceMessageErrorException() {
        super();
    }

    public ReferenceMessageErrorException(String detailMessage) {
        super(detailMessage);
    }


    @Override
    public int getErrorCode() {
        return 0x0406; 
    }

    @Override
    public String getErrorName() {
        return "ReferenceMessageErrorException";
    }
}

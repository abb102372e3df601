/*
 * Abstract base for mail exceptions. Each subclass supplies a numeric error code and a name, and
 * getMessage trims surrounding whitespace but returns null or empty messages unchanged.
 */
package com.htc.android.mail.exception;

import android.text.TextUtils;

public abstract class BaseMailException extends Exception {

    public BaseMailException() {
        super();
    }

    public BaseMailException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        return !TextUtils.isEmpty(msg) ? msg.trim() : msg;
    }
    
    public abstract int getErrorCode();

    public abstract String getErrorName();

}

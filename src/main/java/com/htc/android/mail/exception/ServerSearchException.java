/*
 * Mail exception whose error code depends on its flags: 0x0601 when bit value 2 is set, otherwise
 * 0x0600. For example, flags 3 gives 0x0601 and flags 1 gives 0x0600.
 */
package com.htc.android.mail.exception;

public class ServerSearchException extends BaseMailException {
    
    private final int flags;

    public ServerSearchException(String detailMessage, int flags) {
        super(detailMessage);
        this.flags = flags;
    }


    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    @Override
    public int getErrorCode() {
        return hasFlag(2) ? 0x0601 : 0x0600; 
    }

    @Override
    public String getErrorName() {
        return "ServerSearchException";
    }
}

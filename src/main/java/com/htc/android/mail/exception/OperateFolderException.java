/*
 * Mail exception with error code 0x010A. Its constructor requires a folder id and a message, and
 * the id cannot change after construction.
 */
package com.htc.android.mail.exception;

public class OperateFolderException extends BaseMailException {

    private final long folderId;

    public OperateFolderException(long folderId, String detailMessage) {
        super(detailMessage);
        this.folderId = folderId;
    }

    @Override
    public int getErrorCode() {
        return 0x010A; 
    }

    @Override
    public String getErrorName() {
        return "OperateFolderException";
    }
}

/*
 * Mail exception with error code 0x0404 that also carries a mailbox id, which can be set later
 * through setMailBoxId.
 */
package com.htc.android.mail.exception;

public class MailBoxNotFoundException extends BaseMailException {

    /**
     * Stays 0 when the no-argument constructor is used and setMailBoxId is never called.
     */
    private long mailBoxId;

    public MailBoxNotFoundException() {
        super();
    }

    public MailBoxNotFoundException(long mailBoxId, String detailMessage) {
        super(detailMessage);
        setMailBoxId(mailBoxId);
    }

    public void setMailBoxId(long mailBoxId) {
        this.mailBoxId = mailBoxId;
    }

    public long getMailBoxId() {
        return mailBoxId;
    }

    @Override
    public int getErrorCode() {
        return 0x0404; 
    }

    @Override
    public String getErrorName() {
        return "MailBoxNotFoundException";
    }
}

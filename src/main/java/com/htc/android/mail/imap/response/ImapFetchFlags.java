package com.htc.android.mail.imap.response;

/**
 * Holds whether a fetched item is an attachment and whether it is visible; only visibility can be
 * read back.
 */
public class ImapFetchFlags {
    private boolean attachment;
    private boolean visible;

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}

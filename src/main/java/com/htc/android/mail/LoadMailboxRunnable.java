/*
 * Runnable that stores in the fragment's isVisible field whether AttachmentDownloadServer reports
 * itself active for the fragment's accountId2.
 */
package com.htc.android.mail;

import com.htc.android.mail.server.AttachmentDownloadServer;

class LoadMailboxRunnable implements Runnable {
    final MailListFragment owner;
    LoadMailboxRunnable(MailListFragment fragment) {
        owner = fragment;
    }
    @Override
    public void run() {
        owner.isVisible = AttachmentDownloadServer.isActive(
                owner.appContext, owner.accountId2);
    }
};

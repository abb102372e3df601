/*
 * Runnable whose run hands its fixed overlay holder back to recycleOverlay on the list view given
 * at construction.
 */
package com.htc.android.mail.read;

/**
 * Updates the header of the given message item.
 *
 *
 */
class ListItemSyncRunnable implements Runnable {
    
    final MailThreadListView listView;
    final MailThreadListView.OverlayHolder listItem;
    
    ListItemSyncRunnable(MailThreadListView mailThreadListView, MailThreadListView.OverlayHolder holder) {
        this.listView = mailThreadListView;
        this.listItem = holder;
    }
    
    @Override
    public void run() {
        this.listView.recycleOverlay(this.listItem);
    }
}

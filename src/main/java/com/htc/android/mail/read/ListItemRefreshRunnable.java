/*
 * Runnable that, when run, passes the overlay holder it was built with to the list view's
 * recycleOverlay.
 */
package com.htc.android.mail.read;

/**
 * Updates the header of the given message item.
 *
 *
 */
class ListItemRefreshRunnable implements Runnable {
    
    final MailThreadListView listView;
    final MailThreadListView.OverlayHolder listItem;
    
    ListItemRefreshRunnable(MailThreadListView listView, MailThreadListView.OverlayHolder holder) {
        this.listView = listView;
        this.listItem = holder;
    }
    
    @Override
    public void run() {
        this.listView.recycleOverlay(this.listItem);
    }

}

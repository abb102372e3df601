/*
 * Closes a matrix cursor handed over by the main activity, skipping it when null or already
 * closed. It then destroys the message-id and group-state stores held statically by
 * ReadScreenUtil.
 */
package com.htc.android.mail;

import android.database.MatrixCursor;

import com.htc.android.mail.util.ReadScreenUtil;

class CursorCloseRunnable implements Runnable {
	    final MultipleActivitiesMain outer;
		final MatrixCursor aCursor;

    CursorCloseRunnable(MultipleActivitiesMain multipleActivitiesMain, MatrixCursor aCursor) {
        this.outer = multipleActivitiesMain;
		this.aCursor = aCursor;
    }

    @Override
    public void run() {
        if (aCursor != null && !aCursor.isClosed()) {
            aCursor.close();
        }
        // These run whether or not a cursor was supplied, so the static stores are cleared even
        // when aCursor is null.
        ReadScreenUtil.messageIds.destroy();
        ReadScreenUtil.groupsState.destroy();
    }
}

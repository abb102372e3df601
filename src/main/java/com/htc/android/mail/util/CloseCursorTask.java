/*
 * Closes a cursor on whatever thread runs it while holding the adapter's monitor. It skips a null
 * or already closed cursor, and logs any failure when debug logging is on.
 */
package com.htc.android.mail.util;

import android.database.Cursor;

import com.htc.android.mail.Logger;

class CloseCursorTask implements Runnable {

    final EmailAddressAdapter owner;

    final Cursor cursor;

    CloseCursorTask(EmailAddressAdapter owner, Cursor cursor) {
        this.owner = owner;
        this.cursor = cursor;
    }

    public void run() {
        // Locking on the adapter makes the close wait for, and block, any other code synchronized
        // on the same adapter instance.
        synchronized (owner) {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                if (EmailAddressAdapter.debug) Logger.error ("EmailAddressAdapter", "catch excepiton", e);
            }
        }
    }
}
